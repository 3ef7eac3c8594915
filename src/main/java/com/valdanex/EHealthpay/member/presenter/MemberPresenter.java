/*
 * Sends the member requests of sign-up (add member, resend SMS code, check SMS code) through the
 * API service inherited from ApiRequester, and reports each outcome to a view callback. Each
 * method builds a value object from its arguments, encrypts it with AesCrypto and enqueues an
 * asynchronous call. Each response callback reads status_code from the body: "200" goes to the
 * view's success method, anything else goes to its failure method with the body's msg. Transport
 * failures become a timeout string, a no-network string or the throwable's text, and every path
 * ends with hideProgress.
 */
package com.valdanex.EHealthpay.member.presenter;

import android.content.Context;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.member.model.AddMemberVO;
import com.valdanex.EHealthpay.member.model.CheckResendVO;
import com.valdanex.EHealthpay.member.model.ResendSmsVO;
import com.valdanex.EHealthpay.network.ApiRequester;
import com.valdanex.EHealthpay.network.ResultViews;
import com.valdanex.EHealthpay.network.model.ApiResponse;
import com.valdanex.EHealthpay.utils.AesCrypto;
import com.google.gson.GsonBuilder;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each constructor fills only one view field and leaves the other null. Build with a GroupView to
 * call addMember, and with a JsonView to call resendSmsCode or checkResendCode.
 */
public class MemberPresenter extends ApiRequester {
    private ResultViews.GroupView registerView ;
    private ResultViews.JsonView smsView;
    /**
     * Kept to look up the timeout and no-network strings when a call fails.
     */
    private Context context;

    public MemberPresenter(Context context, ResultViews.GroupView registerView) {
        super(context, registerView);
        this.registerView = registerView;
        this.context = context;
    }

    public MemberPresenter(Context context, ResultViews.JsonView smsView) {
        super(context, smsView);
        this.smsView = smsView;
        this.context = context;
    }

    //新增會員
    public void addMember(String approval,String account,String pwd) throws Exception {
       // The whole value object is encrypted into the request body; an encryption error is thrown
       // to the caller as the declared Exception before any call is enqueued.
       RequestBody requestBody = AesCrypto.encryptToRequestBody(
                new AddMemberVO(approval,account,pwd)
        );
        // enqueue returns at once, so the caller gets no result here; the outcome reaches it only
        // later through registerView.
        getApiService().addMember(requestBody).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse body = response.body();

                // status_code is compared as text, so only exactly "200" counts as success; "201"
                // or " 200" take the failure branch with the body's msg.
                if(body.getStatus_code().equals("200")){
                    // The activity uses the uid and code passed here to open the SMS verification
                    // step.
                    registerView.onMemberAdded(body.getUid(),body.getMsg(),body.getCode());
                    hideProgress();
                }
                else {
                    registerView.onAddMemberFailed(body.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                //判斷逾時或連ap失敗
                if(t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    registerView.onAddMemberFailed(context.getResources().getString(R.string.time_out));
                }
                else if(t.getClass().getName().equals("java.net.UnknownHostException")) {
                    registerView.onAddMemberFailed(context.getResources().getString(R.string.NetWork_break));
                }else {
                    // Any other transport error is shown as the throwable's class name and
                    // message.
                    registerView.onAddMemberFailed(t.toString());
                }
                hideProgress();
            }
        });

    }

    //重發簡訊驗證
    public void resendSmsCode(String approval,String uid,String account) throws Exception {
        // Same encryption path as addMember, with ResendSmsVO carrying the uid and account.
        RequestBody requestBody = AesCrypto.encryptToRequestBody(
                new ResendSmsVO(approval,uid,account)
        );
        // Results go to smsView, which is set only on an instance built with a JsonView.
        getApiService().getSmsResend(requestBody).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse body = response.body();

                if(body.getStatus_code().equals("200")){
                    // Success hands method, msg and code to the view. Failures, including non-200
                    // bodies, all go to onSmsResendFailed.
                    smsView.onSmsResent(body.getMethod(),body.getMsg(),body.getCode());
                    hideProgress();
                }
                else {
                    smsView.onSmsResendFailed(body.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                //判斷逾時或連ap失敗
                if(t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    smsView.onSmsResendFailed(context.getResources().getString(R.string.time_out));
                }
                else if(t.getClass().getName().equals("java.net.UnknownHostException")) {
                    smsView.onSmsResendFailed(context.getResources().getString(R.string.NetWork_break));
                }else {
                    smsView.onSmsResendFailed(t.toString());
                }
                hideProgress();
            }
        });

    }
    //檢查簡訊驗證碼
    public void checkResendCode(String approval,String uid,String sms_code) throws Exception {
        // Unlike the other two requests, this one passes the ciphertext of a JSON string as a
        // plain parameter, not as a RequestBody.
        CheckResendVO checkResendVO = new CheckResendVO(approval,uid,sms_code);
        // serializeNulls is not set, so a null field such as sms_code is left out of the JSON
        // entirely.
        String json = new GsonBuilder().setLenient().create().toJson(checkResendVO);
        // An encryption failure throws here, before the call is made, and reaches the caller
        // through the declared Exception.
        String encryptedParam = AesCrypto.encrypt(json);
        getApiService().checkResend(encryptedParam).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse body = response.body();

                if(body.getStatus_code().equals("200")){
                    // A verified code yields the uid and msg. Every other outcome reaches
                    // onSmsCodeCheckFailed as a single message.
                    smsView.onSmsCodeChecked(body.getUid(),body.getMsg());
                    hideProgress();
                }
                else {
                    smsView.onSmsCodeCheckFailed(body.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                //判斷逾時或連ap失敗
                if(t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    smsView.onSmsCodeCheckFailed(context.getResources().getString(R.string.time_out));
                }
                else if(t.getClass().getName().equals("java.net.UnknownHostException")) {
                    smsView.onSmsCodeCheckFailed(context.getResources().getString(R.string.NetWork_break));
                }else {
                    smsView.onSmsCodeCheckFailed(t.toString());
                }
                // Progress is hidden on every outcome, as in the response branches.
                hideProgress();
            }
        });

    }
}
