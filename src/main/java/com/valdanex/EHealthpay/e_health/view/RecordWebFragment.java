/*
 * Shows the payment record page: onCreate formats the action template with "payment" and "record",
 * then passes that URL, the "record" mode and the logged-in flag to the parent before its
 * onCreate.
 */
package com.valdanex.EHealthpay.e_health.view;

import android.os.Bundle;
import android.util.Log;

import com.valdanex.EHealthpay.network.ApiConfig;

public class RecordWebFragment extends WebViewFragment {
    private String startUrl = String.format(ApiConfig.getActionUrlTemplate(), "payment", "record");
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.e("record", startUrl);
        super.setUrl(startUrl);
        super.setMode("record");
        super.setLoggedIn(true);

        super.onCreate(savedInstanceState);


    }
}
