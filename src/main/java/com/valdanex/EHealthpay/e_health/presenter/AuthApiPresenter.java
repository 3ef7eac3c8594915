/*
 * Sends two encrypted requests through the API service inherited from ApiRequester and passes each
 * asynchronous Retrofit result to a view callback. fetchCookies wraps the cookie string in a
 * WebCookiesVO, turns it into JSON with Gson, AES-encrypts the JSON and sends the ciphertext; on
 * success it hands the response's Set-Cookie header to the AddressView. logout encrypts a
 * CheckVerified built from approval and uid into a request body and reports to the DetailView. On
 * every branch of both callbacks the view is told the outcome first and hideProgress runs after
 * it.
 */
package com.valdanex.EHealthpay.e_health.presenter;

import android.content.Context;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.model.WebCookiesVO;
import com.valdanex.EHealthpay.main.model.CheckVerified;
import com.valdanex.EHealthpay.network.ApiRequester;
import com.valdanex.EHealthpay.network.ResultViews.AddressView;
import com.valdanex.EHealthpay.network.ResultViews.DetailView;
import com.valdanex.EHealthpay.network.model.ApiResponse;
import com.valdanex.EHealthpay.utils.AesCrypto;
import com.google.gson.GsonBuilder;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each constructor fills only one of the two views. fetchCookies needs the AddressView form and
 * logout the DetailView form; the other field stays null.
 */
public class AuthApiPresenter extends ApiRequester {

    private AddressView cookieView;
    private DetailView logoutView;
    /**
     * Kept so the callbacks can read localized string resources for their failure messages.
     */
    private Context context;

    public AuthApiPresenter(Context context, AddressView view) {
        super(context, view);
        this.cookieView = view;
        this.context = context;
    }

    public AuthApiPresenter(Context context, DetailView view) {
        super(context, view);
        this.logoutView = view;
        this.context = context;
    }

    /**
     * Exceptions from building or encrypting the payload propagate to the caller before any
     * request is enqueued, so no callback fires in that case.
     */
    public void fetchCookies(String cookies) throws Exception {
        WebCookiesVO cookiesVO = new WebCookiesVO(cookies);
        // The whole JSON document is encrypted as one string, so the server receives only the
        // ciphertext.
        String jsonString = new GsonBuilder().setLenient().create().toJson(cookiesVO);
        String encryptedStr = AesCrypto.encrypt(jsonString);

        Call<ApiResponse> call = getApiService().getCookies(encryptedStr);
        // enqueue returns at once; the result arrives later on onResponse or onFailure, so callers
        // must wait for the view callbacks rather than for this method.
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse response_body = response.body();
                // The status is compared as the string "200"; any other value goes to the failure
                // branch with the server's own message.
                if (response_body.getStatus_code().equals("200")) {
                    String result = readSetCookie(response);
                    // Success needs both status "200" and a non-empty Set-Cookie header; a 200
                    // reply without the header is reported with the ehealth_cookies_null message
                    // instead.
                    if (!result.isEmpty()) {
                        cookieView.onCookiesReceived(response_body.getMsg(), result);
                        hideProgress();
                    } else {
                        cookieView.onCookiesFailed(context.getResources().getString(R.string.ehealth_cookies_null));
                        hideProgress();
                    }
                } else {
                    cookieView.onCookiesFailed(response_body.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Matching is on the exact class name, so a subclass of these exceptions falls
                // through to t.toString(); a timeout gets time_out and an unknown host gets
                // NetWork_break.
                if (t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    cookieView.onCookiesFailed(context.getResources().getString(R.string.time_out));
                } else if (t.getClass().getName().equals("java.net.UnknownHostException")) {
                    cookieView.onCookiesFailed(context.getResources().getString(R.string.NetWork_break));
                } else
                    cookieView.onCookiesFailed(t.toString());
                hideProgress();
            }
        });
    }

    /**
     * Sends the approval and uid as an encrypted body through logout.
     */
    public void logout(String approval, String uid) throws Exception {

        CheckVerified verifiedVO = new CheckVerified(approval, uid);
        RequestBody rb = AesCrypto.encryptToRequestBody(verifiedVO);
        Call<ApiResponse> call = getApiService().logout(rb);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse response_body = response.body();
                // Unlike fetchCookies, no header is checked here: status "200" alone counts as a
                // successful logout.
                if (response_body.getStatus_code().equals("200")) {
                    logoutView.onLoggedOut(response_body.getMsg());
                    hideProgress();
                } else {
                    logoutView.onLogoutFailed(response_body.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Same exact class-name mapping as in fetchCookies, reported through
                // onLogoutFailed.
                if (t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    logoutView.onLogoutFailed(context.getResources().getString(R.string.time_out));
                } else if (t.getClass().getName().equals("java.net.UnknownHostException")) {
                    logoutView.onLogoutFailed(context.getResources().getString(R.string.NetWork_break));
                } else
                    logoutView.onLogoutFailed(t.toString());
                hideProgress();
            }
        });
    }

    private String readSetCookie(Response<ApiResponse> response) {
        // OkHttp's Headers.get returns the last value when the header repeats; null and empty both
        // collapse to "" below, so callers only test isEmpty.
        String setCookie = response.headers().get("Set-Cookie");
        if (setCookie != null && !setCookie.isEmpty()) {
            return setCookie;
        } else
            return "";
    }
}
