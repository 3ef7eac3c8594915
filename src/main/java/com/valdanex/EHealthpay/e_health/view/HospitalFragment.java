package com.valdanex.EHealthpay.e_health.view;

import android.os.Bundle;

import com.valdanex.EHealthpay.network.ApiConfig;

public class HospitalFragment extends WebViewFragment {
    private String hospitalUrl = String.format(ApiConfig.getActionUrlTemplate(), "hospital", "list");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setUrl(hospitalUrl);
        super.setMode("hospital");
        super.setLoggedIn(true);
        super.onCreate(savedInstanceState);
    }
}
