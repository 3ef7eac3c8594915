package com.valdanex.EHealthpay.e_health.view;

import android.os.Bundle;

import com.valdanex.EHealthpay.network.ApiConfig;

public class CreditFragment extends WebViewFragment {
    private String creditUrl = String.format(ApiConfig.getPathPairUrl(), "member", "credit/");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Credit mode loads with the login cookies
        super.setUrl(creditUrl);
        super.setMode("credit");
        super.onCreate(savedInstanceState);
    }
}
