/*
 * Sends two encrypted notification requests through the shared ApiService and reports each reply
 * asynchronously through Retrofit's enqueue. getUnReadNotify turns an UnReadNotifyVO into JSON
 * with Gson and encrypts the string, while resetNotifyState hands its ResetNotifyStateVO to
 * AesCrypto.encryptToRequestBody. Both map failures the same way: a timeout or an unknown host
 * becomes a resource string, and anything else becomes the throwable's text. Every path that
 * reports to a callback also calls hideProgress.
 */
package com.valdanex.EHealthpay.e_health.new_demand.message.view;

import android.content.Context;
import android.util.Log;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.model.ResetNotifyStateVO;
import com.valdanex.EHealthpay.e_health.model.UnReadNotifyVO;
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
 * Each constructor sets only one callback. getUnReadNotify reports through the SubmitView one,
 * and resetNotifyState through the NotifyView one, so each method needs the matching constructor.
 */
public class MessageNotifyApi extends ApiRequester {
    /**
     * Used only to read the error strings from resources.
     */
    private Context context;
    private ResultViews.NotifyView resultCallback;
    private ResultViews.SubmitView viewCallback;

    /**
     * Leaves resultCallback null.
     */
    public MessageNotifyApi(Context context, ResultViews.SubmitView viewCallback) {
        super(context, viewCallback);
        this.viewCallback = viewCallback;
        this.context = context;
    }
    public void getUnReadNotify(String key, String uid) throws Exception {
        UnReadNotifyVO getUnReadNotify = new UnReadNotifyVO(key, uid);
        // The lenient Gson builds the JSON string that is then encrypted.
        String payload = new GsonBuilder().setLenient().create().toJson(getUnReadNotify);
        payload = AesCrypto.encrypt(payload);
        Call<ApiResponse> call = ApiRequester.getApiService().getUnReadNotify(payload);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // The exact class name is compared, so a subclass of either exception falls
                // through to the t.toString() branch.
                if(t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    viewCallback.onUnReadFailed(context.getResources().getString(R.string.time_out));
                } else if(t.getClass().getName().equals("java.net.UnknownHostException")) {
                    viewCallback.onUnReadFailed(context.getResources().getString(R.string.NetWork_break));
                } else {
                    viewCallback.onUnReadFailed(t.toString());
                }
                hideProgress();
            }

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse data = response.body();
                // A non-2xx reply reaches onFailure instead. A null body, as a reply with no
                // content gives, calls no callback.
                if(data != null) {
                    // The status is compared as the string "200", not as a number.
                    if(data.getStatus_code().equals("200")) {
                        // On success, the count from getUn_read is passed to onUnReadCount.
                        viewCallback.onUnReadCount(data.getUn_read());
                        hideProgress();
                    } else {
                        viewCallback.onUnReadFailed(data.getMsg());
                        Log.d("Notify Api", "fail"+ data.getMsg());
                        hideProgress();
                    }
                }
            }
        });
    }

    public void resetNotifyState(String key, String type, String uid, String element, String action) throws Exception {
        ResetNotifyStateVO unReadNotify = new ResetNotifyStateVO(key, type, uid, element, action);
        Log.e("element",element);
        // Unlike getUnReadNotify, encryption here builds the RequestBody directly from the
        // object.
        RequestBody body = AesCrypto.encryptToRequestBody(unReadNotify);
        Call<ApiResponse> call = ApiRequester.getApiService().resetNotifyState(body);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.d("ReSetState Api", "called api fail");
                // Same failure mapping as getUnReadNotify, but reported to resultCallback.
                if(t.getClass().getName().equals("java.net.SocketTimeoutException")) {
                    resultCallback.onNotifyStateFailed(context.getResources().getString(R.string.time_out));
                } else if(t.getClass().getName().equals("java.net.UnknownHostException")) {
                    resultCallback.onNotifyStateFailed(context.getResources().getString(R.string.NetWork_break));
                } else {
                    resultCallback.onNotifyStateFailed(t.toString());
                }
                hideProgress();
            }

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                Log.d("ReSetState Api", "called api");
                ApiResponse data = response.body();
                // With no body, neither a callback nor hideProgress runs, so a caller waiting for
                // a reply, such as MessageActivity with its progressDialog, is never told.
                if(data == null) {
                    return;
                }
                // Any status other than "200" goes to onNotifyStateFailed with the server message.
                if(data.getStatus_code().equals("200")) {
                    resultCallback.onNotifyStateReset(data.getMsg());
                    Log.d("ReSetState Api", "succc" + data.getMsg());
                    hideProgress();
                } else {
                    resultCallback.onNotifyStateFailed(data.getMsg());
                    Log.d("ReSetState Api", "fail" + data.getMsg());
                    hideProgress();
                }
            }
        });
    }

    /**
     * Leaves viewCallback null.
     */
    public MessageNotifyApi(Context context, ResultViews.NotifyView resultCallback) {
        super(context, resultCallback);
        this.resultCallback = resultCallback;
        this.context = context;
    }



}
