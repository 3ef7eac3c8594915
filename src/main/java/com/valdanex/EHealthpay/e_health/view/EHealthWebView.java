/*
 * Sets up the fragment's web view for health pages: JavaScript and pinch zoom with hidden zoom
 * buttons, hardware layers, a wide viewport fitted to the screen and no file access, then attaches
 * the shared chrome client and a WebPageClient.
 */
package com.valdanex.EHealthpay.e_health.view;

import android.view.View;

/**
 * 醫療webview
 */
public class EHealthWebView extends WebViewFragment {

    @Override
    protected void initWebSettings() {
        //js是否有效
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置可以支持缩放
        webView.getSettings().setSupportZoom(true);
        // 設置出現缩放工具
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //如果頁面比WebView大，則調整
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        //防止IO/文件隱患
        webView.getSettings().setAllowFileAccess(false);

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebPageClient(this));
    }
}
