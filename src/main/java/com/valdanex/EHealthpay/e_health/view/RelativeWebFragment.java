/*
 * Shows the member friend page: onCreate fills the path-pair template with "member" and "friend",
 * then sets mode "relative" and logged-in before the parent's onCreate.
 */
package com.valdanex.EHealthpay.e_health.view;

import android.os.Bundle;

import com.valdanex.EHealthpay.network.ApiConfig;

public class RelativeWebFragment extends WebViewFragment{
    private String startUrl = String.format(ApiConfig.getPathPairUrl(), "member", "friend");
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.setUrl(startUrl);
        super.setMode("relative");
        super.setLoggedIn(true);
        super.onCreate(savedInstanceState);
    }
}
