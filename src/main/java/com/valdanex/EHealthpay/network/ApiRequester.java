package com.valdanex.EHealthpay.network;

import android.app.ProgressDialog;
import android.content.Context;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.network.model.ApiResponse;
import com.valdanex.EHealthpay.network.model.AuthVO;
import com.valdanex.EHealthpay.utils.AesCrypto;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * presenter 的共同基底：共用的 API 服務、進度對話框，以及每個動作前先取得授權碼的 requestAuth。
 */
public class ApiRequester {
    private static ApiService apiService;
    private static String serviceRoot;

    private Context context;
    private ResultViews.BaseView view;
    private ProgressDialog progressDialog;

    public ApiRequester(Context context, ResultViews.BaseView view) {
        this.context = context;
        this.view = view;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.progress));
        progressDialog.setCancelable(false);
    }

    // 伺服器根網址改變時重建。非 2xx 的 HTTP 回覆沒有 JSON，當作失敗交給 onFailure
    public static synchronized ApiService getApiService() {
        String root = ApiConfig.getRootUrl();
        if (apiService == null || !root.equals(serviceRoot)) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                okhttp3.Response response = chain.proceed(chain.request());
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code() + " " + response.message());
                }
                return response;
            }).build();
            apiService = new Retrofit.Builder()
                    .baseUrl(root)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
            serviceRoot = root;
        }
        return apiService;
    }

    public void hideProgress() {
        progressDialog.dismiss();
    }

    /**
     * 向伺服器取得授權碼（同 AccountPresenter.fetchAuth），成功時以 action 與授權碼呼叫 onApproved。
     */
    public void requestAuth(final String action) throws Exception {
        String username = MainApplication.instance.getAccount();
        AuthVO authVO = new AuthVO(ApiConfig.getCurrentTimestamp(), ApiConfig.createSignature(), username);
        String json = AesCrypto.encrypt(new GsonBuilder().setLenient().create().toJson(authVO));
        Call<ApiResponse> call = getApiService().getAuth(username, json);
        // 請求建立後才顯示進度框：建立時丟出例外不會留下進度框
        progressDialog.show();
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();
                if (apiResponse.getStatus_code().equals("200")) {
                    // 成功時進度框留著，由後續的請求關閉
                    try {
                        view.onApproved(action, apiResponse.getApproval());
                    } catch (Exception e) {
                        e.printStackTrace();
                        hideProgress();
                    }
                } else {
                    view.onFailed(apiResponse.getStatus_code(), apiResponse.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                String name = t.getClass().getName();
                if (name.equals("java.net.SocketTimeoutException")) {
                    view.onFailed(name, context.getResources().getString(R.string.time_out));
                } else if (name.equals("java.net.UnknownHostException")) {
                    view.onFailed(name, context.getResources().getString(R.string.NetWork_break));
                } else {
                    view.onFailed(name, t.toString());
                }
                hideProgress();
            }
        });
    }
}
