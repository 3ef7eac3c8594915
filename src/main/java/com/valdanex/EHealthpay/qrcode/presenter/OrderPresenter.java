/*
 * Requests an order from the API. submitOrder encrypts an OrderGetVO into a request body and
 * enqueues the getOrder call asynchronously. The result is routed to the PairView: onOrderCreated
 * when the status code is "200", and onOrderFailed otherwise or on a network error. hideProgress
 * is called on every path that reaches a callback.
 */
package com.valdanex.EHealthpay.qrcode.presenter;

import android.content.Context;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.network.ApiRequester;
import com.valdanex.EHealthpay.network.ResultViews;
import com.valdanex.EHealthpay.network.model.ApiResponse;
import com.valdanex.EHealthpay.qrcode.model.OrderGetVO;
import com.valdanex.EHealthpay.utils.AesCrypto;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderPresenter extends ApiRequester {

    private ResultViews.PairView view;
    private Context context;

    public OrderPresenter(Context context, ResultViews.PairView view) {
        super(context, view);
        this.view = view;
        this.context = context;
    }

    /**
     * An exception from encryption escapes before any call is enqueued, so no callback runs and
     * hideProgress is not reached.
     */
    public void submitOrder(String approval, String uid, String hospital) throws Exception {
        RequestBody body = AesCrypto.encryptToRequestBody(new OrderGetVO(approval, uid, hospital));

        Call<ApiResponse> call = getApiService().getOrder(body);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Reached for any HTTP reply; success is decided only by the status code inside
                // the body.
                ApiResponse apiResponse = response.body();

                // The status code is compared as a string; any value other than "200" is shown
                // through onOrderFailed.
                if(apiResponse.getStatus_code().equals("200")) {
                    view.onOrderCreated(apiResponse.getMsg(),apiResponse.getOrder());
                    hideProgress();
                }else  {
                    view.onOrderFailed(apiResponse.getMsg());
                    hideProgress();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Exceptions are matched by exact class name, so a subclass of either type falls
                // through to the generic message.
                if(t.getClass().getName().equals("java.net.SocketTimeoutException")){ //超时错误
                    view.onOrderFailed(context.getResources().getString(R.string.time_out));
                }else if (t.getClass().getName().equals("java.net.UnknownHostException")){ //网络中断错误
                    view.onOrderFailed(context.getResources().getString(R.string.NetWork_break));
                }else {
                    // Any other failure shows the throwable's toString text.
                    view.onOrderFailed(t.toString());
                }
                hideProgress();
            }
        });
    }
}
