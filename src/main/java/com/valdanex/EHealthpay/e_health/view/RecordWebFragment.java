package com.valdanex.EHealthpay.e_health.view;

import android.os.Bundle;
import android.util.Log;

import com.valdanex.EHealthpay.network.ApiConfig;

public class RecordWebFragment extends WebViewFragment {
    private String url4 = String.format(ApiConfig.getActionUrlTemplate(), "payment", "record");
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.e("record", url4);
        super.setUrl(url4);
        super.setMode("record");
        super.setLoggedIn(true);

        super.onCreate(savedInstanceState);


    }
}
