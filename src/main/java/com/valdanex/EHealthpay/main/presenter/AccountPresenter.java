/*
 * Presenter that sends account requests to the API service and turns each answer into a callback
 * on the attached view. Requests are either serialized with Gson and encrypted into a string by
 * AesCrypto.encrypt, or passed whole to AesCrypto.encryptToRequestBody, then enqueued. A response
 * counts as success only when status_code is the string "200"; transport failures are sorted into
 * time-out, network-down or raw exception text. Progress is hidden on every path except a
 * successful login or fetchAuth, which leave it shown. forgetPassword passes its Set-Cookie string
 * to onSmsCodeSent.
 */
package com.valdanex.EHealthpay.main.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.main.model.CheckVerified;
import com.valdanex.EHealthpay.main.model.ForgetPasswordVO;
import com.valdanex.EHealthpay.main.model.ResetPasswordVO;
import com.valdanex.EHealthpay.main.model.UpdPasswordVO;
import com.valdanex.EHealthpay.member.model.AddMemberVO;
import com.valdanex.EHealthpay.network.ApiConfig;
import com.valdanex.EHealthpay.network.ApiRequester;
import com.valdanex.EHealthpay.network.ResultViews;
import com.valdanex.EHealthpay.network.model.ApiResponse;
import com.valdanex.EHealthpay.network.model.AuthVO;
import com.valdanex.EHealthpay.utils.AesCrypto;
import com.google.gson.GsonBuilder;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The constructor used decides which callback field is non-null. checkVerified, login and
 * fetchAuth report to view, so they need the MergeView form. forgetPassword, resetPassword and
 * updatePassword report to listener, so they need the FormView form.
 */
public class AccountPresenter extends ApiRequester {

    /**
     * Used only to read the time_out, NetWork_break and login_forget_no_cookies strings for the
     * failure callbacks.
     */
    private Context context;
    private ResultViews.MergeView view;
    private ResultViews.FormView listener;

    public AccountPresenter(Context context, ResultViews.FormView listener) {
        super(context, listener);
        this.context = context;
        this.listener = listener;
    }

    public AccountPresenter(Context context, ResultViews.MergeView listener) {
        super(context, listener);
        this.context = context;
        this.view = listener;
    }

    /**
     * OkHttp's Headers.get returns only the last Set-Cookie value when several are sent. A missing
     * or empty header gives "", which login and forgetPassword treat as a failure.
     */
    private String readSetCookie(Response<ApiResponse> response) {
        if (response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
            return response.headers().get("Set-Cookie");
        } else {
            return "";
        }

    }

    /**
     * Builds its body by hand: lenient Gson turns CheckVerified into JSON, and AesCrypto.encrypt
     * makes it the string argument the service method takes. Unlike login, no Set-Cookie header is
     * required.
     */
    public void checkVerified(final String approval, final String uid) throws Exception {
        CheckVerified checkVerified = new CheckVerified(approval, uid);
        String raw = new GsonBuilder().setLenient().create().toJson(checkVerified);
        String json = AesCrypto.encrypt(raw);
        // getApiService is static on ApiRequester, so the call does not depend on which
        // constructor built this presenter.
        Call<ApiResponse> call = ApiRequester.getApiService().checkVerified(json);
        // enqueue returns at once; onResponse or onFailure runs later, by default on Android's
        // main thread under Retrofit, so the view callbacks can touch the UI.
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, final Response<ApiResponse> response) {
                 final ApiResponse apiResponse = response.body();  //收到完整封裝後回應的東東
                // The status is compared as the string "200", and hasVerified as the string
                // "true". Any other hasVerified goes to onNotVerified.
                if (apiResponse.getStatus_code().equals("200")) {
                    if (apiResponse.getHasVerified().equals("true")) {
                        // uid comes from the method argument, not from the response, and goes to
                        // both the verified and the not-verified callback.
                        view.onVerified(apiResponse.getHasVerified(), apiResponse.getMsg(), uid);
                        hideProgress();
                    } else {
                        view.onNotVerified(apiResponse.getHasVerified(), apiResponse.getMsg(), uid);
                        hideProgress();
                    }
                } else {
                    // A non-200 status reuses onLoginFailed, so the view gets server errors and
                    // network errors through the same callback.
                    view.onLoginFailed(apiResponse.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

                // Matching is by exact class name, so a subclass of either exception falls through
                // to the raw t.toString() text. Example: a SocketTimeoutException reports
                // R.string.time_out, and an UnknownHostException reports R.string.NetWork_break.
                if (t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    view.onLoginFailed(context.getResources().getString(R.string.time_out));
                } else if (t.getClass().getName().equals("java.net.UnknownHostException")) {
                    view.onLoginFailed(context.getResources().getString(R.string.NetWork_break));
                } else {
                    view.onLoginFailed(t.toString());
                }
                hideProgress();
            }
        });
    }

    /**
     * The AddMemberVO is encrypted through encryptToRequestBody, and a login counts only if the
     * answer also carries a Set-Cookie header.
     */
    public void login(String username, String password, String approval) throws Exception {
        AddMemberVO addMemberVO = new AddMemberVO(username, password, approval);
        RequestBody requestBody = AesCrypto.encryptToRequestBody(addMemberVO);

        // getLogin is sent without a cookie; the session cookie comes only from its answer.
        Call<ApiResponse> call = ApiRequester.getApiService().getLogin(requestBody);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();  //收到完整封裝後回應的東東
                String cookies = readSetCookie(response);           //Cookie = Session 一個網站可以修改名稱
                // The cookie test runs before the status test, so even a 200 answer without
                // Set-Cookie ends in login_forget_no_cookies.
                if (TextUtils.isEmpty(cookies)) {
                    view.onLoginFailed(context.getResources().getString(R.string.login_forget_no_cookies));
                    hideProgress();
                    return;
                }
                if (apiResponse.getStatus_code().equals("200")) {    //判斷請求成功
                    // On success progress is not hidden here. The cookie string goes to
                    // onLoggedIn along with uid and the credit card grant.
                    view.onLoggedIn(apiResponse.getUid(), apiResponse.getMsg(), cookies, apiResponse.getGrant_creditcard());
                } else {
                    view.onLoginFailed(apiResponse.getMsg());
                    hideProgress();
                }
            }
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

                // Same class-name matching as in checkVerified.
                if (t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    view.onLoginFailed(context.getResources().getString(R.string.time_out));
                } else if (t.getClass().getName().equals("java.net.UnknownHostException")) {
                    view.onLoginFailed(context.getResources().getString(R.string.NetWork_break));
                } else {
                    view.onLoginFailed(t.toString());
                }
                hideProgress();
            }
        });
    }

    //手機驗證碼，忘記密碼
    public void forgetPassword(String approval, String email) throws Exception {
        // The email argument becomes the account field of ForgetPasswordVO.
        ForgetPasswordVO forgetMemberVO = new ForgetPasswordVO(approval, email);

        RequestBody requestBody = AesCrypto.encryptToRequestBody(forgetMemberVO);
        Call<ApiResponse> call = ApiRequester.getApiService().forgetPassword(requestBody);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();
                String cookies = readSetCookie(response);
                // As in login, a missing cookie fails the request before status_code is read.
                if (TextUtils.isEmpty(cookies)) {
                    listener.onForgetPasswordFailed(context.getResources().getString(R.string.login_forget_no_cookies));
                    hideProgress();
                    return;
                }
                if (apiResponse.getStatus_code().equals("200")) {
                    // The cookie string reaches the view together with method, msg and code;
                    // resetPassword needs it later as its cookies argument.
                    listener.onSmsCodeSent(apiResponse.getMethod(), apiResponse.getMsg(), apiResponse.getCode(), cookies);
                    hideProgress();
                } else {
                    listener.onForgetPasswordFailed(apiResponse.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

                // Same class-name matching as in checkVerified, reported through
                // onForgetPasswordFailed.
                if (t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    listener.onForgetPasswordFailed(context.getResources().getString(R.string.time_out));
                } else if (t.getClass().getName().equals("java.net.UnknownHostException")) {
                    listener.onForgetPasswordFailed(context.getResources().getString(R.string.NetWork_break));
                } else {
                    listener.onForgetPasswordFailed(t.toString());
                }
                hideProgress();
            }
        });
    }

    //重設密碼
    public void resetPassword(String approval, String sms_code, String pwd, String cookies) throws Exception {
        // No Set-Cookie is read from this answer; status_code alone picks onPasswordReset or
        // onResetPasswordFailed.
        ResetPasswordVO resetPasswordVO = new ResetPasswordVO(approval, sms_code, pwd);
        RequestBody requestBody = AesCrypto.encryptToRequestBody(resetPasswordVO);
        // The cookie from forgetPassword is passed beside the encrypted body.
        Call<ApiResponse> call = ApiRequester.getApiService().resetPassword(requestBody, cookies);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();
                if (apiResponse.getStatus_code().equals("200")) {
                    listener.onPasswordReset(apiResponse.getMsg());
                    hideProgress();
                } else {
                    listener.onResetPasswordFailed(apiResponse.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

                // Same class-name matching as in checkVerified, reported through
                // onResetPasswordFailed.
                if (t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    listener.onResetPasswordFailed(context.getResources().getString(R.string.time_out));
                } else if (t.getClass().getName().equals("java.net.UnknownHostException")) {
                    listener.onResetPasswordFailed(context.getResources().getString(R.string.NetWork_break));
                } else {
                    listener.onResetPasswordFailed(t.toString());
                }
                hideProgress();
            }
        });
    }

    // token刷新，經由auth->entry
    public void fetchAuth(final String username, final String method) throws Exception {
        // Timestamp and signature are taken fresh from ApiConfig on every call, and username
        // travels both as its own argument and inside the encrypted AuthVO.
        String timestamp = ApiConfig.getCurrentTimestamp();
        String signature = ApiConfig.createSignature();
        AuthVO authVO = new AuthVO(timestamp, signature, username);
        // Serialized with lenient Gson and encrypted to a string, as in checkVerified, rather than
        // through encryptToRequestBody.
        String data = new GsonBuilder().setLenient().create().toJson(authVO);

        String json = AesCrypto.encrypt(data);
        Call<ApiResponse> call = ApiRequester.getApiService().getAuth(username, json);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                ApiResponse apiResponse = response.body();
                if (apiResponse.getStatus_code().equals("200")) {
                    // The approval from the response goes to the view with username and the
                    // unchanged method argument; progress stays shown.
                    view.onAuthReceived(username, apiResponse.getApproval(), method);

                } else {
                    view.onAuthFailed(username, apiResponse.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

                // username goes with every failure message; the class-name matching is the same as
                // in checkVerified.
                if (t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    view.onAuthFailed(username, context.getResources().getString(R.string.time_out));
                } else if (t.getClass().getName().equals("java.net.UnknownHostException")) {
                    view.onAuthFailed(username, context.getResources().getString(R.string.NetWork_break));
                } else {
                    view.onAuthFailed(username, t.toString());
                }
                hideProgress();
            }
        });
    }

    //撈要修改的userVO
    public void updatePassword(String approval, String uid, String pwd, String old_pwd) throws Exception {
        // Success goes to onPasswordUpdated. Error statuses and network failures both go to
        // onUpdatePasswordFailed.
        UpdPasswordVO updPasswordVO = new UpdPasswordVO(approval, uid, pwd, old_pwd);
        // Both pwd and old_pwd travel only inside the encrypted body.
        RequestBody requestBody = AesCrypto.encryptToRequestBody(updPasswordVO);

        Call<ApiResponse> call = ApiRequester.getApiService().updatePassword(requestBody);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();
                if (apiResponse.getStatus_code().equals("200")) {
                    listener.onPasswordUpdated(apiResponse.getMsg());
                    hideProgress();
                } else {
                    listener.onUpdatePasswordFailed(apiResponse.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

                // Same class-name matching as in checkVerified, reported through
                // onUpdatePasswordFailed.
                if (t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    listener.onUpdatePasswordFailed(context.getResources().getString(R.string.time_out));
                } else if (t.getClass().getName().equals("java.net.UnknownHostException")) {
                    listener.onUpdatePasswordFailed(context.getResources().getString(R.string.NetWork_break));
                } else {
                    listener.onUpdatePasswordFailed(t.toString());
                }
                hideProgress();
            }
        });
    }
}
