/*
 * Runnable posted 100 ms after a page finishes; it sets the web view back to 100 percent initial
 * scale and switches the wide viewport off.
 */
package com.valdanex.EHealthpay.e_health.view;

import android.webkit.WebView;

class ScaleResetTask implements Runnable {
    final WebPageClient owner;
    final WebView view;

    ScaleResetTask(WebPageClient webPageClient, WebView webView) {
        this.owner = webPageClient;
        this.view = webView;
    }

    @Override
    public void run() {
        this.view.setInitialScale(100);
        this.view.getSettings().setUseWideViewPort(false);
    }
}
