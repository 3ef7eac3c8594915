/*
 * After each load the client injects a style giving the body scrollbars, sets a 200 percent
 * initial scale and posts ScaleResetTask, which drops the scale to 100 percent 100 ms later; each
 * page start turns the wide viewport back on.
 */
package com.valdanex.EHealthpay.e_health.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

class WebPageClient extends WebViewFragment.PageWebViewClient {
    final EHealthWebView host;

    WebPageClient(EHealthWebView ehealthWebView) {
        // PageWebViewClient is an inner class of WebViewFragment, so the fragment instance must
        // qualify the super call.
        ehealthWebView.super();
        this.host = ehealthWebView;
    }

    @Override
    public void onPageFinished(WebView webVIew, String s) {
        super.onPageFinished(webVIew, s);
        webVIew.loadUrl("javascript:(function() { var node = document.createElement('style');node.innerHTML = 'body { overflow: scroll }';document.body.appendChild(node);})()");
        Log.e("State", "onPageFinished");
        webVIew.setInitialScale(200);
        new Handler().postDelayed(new ScaleResetTask(this, webVIew), 100);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        //如果頁面比WebView大，則調整
        host.webView.getSettings().setUseWideViewPort(true);
    }

}
