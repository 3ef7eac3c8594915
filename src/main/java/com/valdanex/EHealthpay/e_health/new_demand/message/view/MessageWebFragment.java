package com.valdanex.EHealthpay.e_health.new_demand.message.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.view.WebViewFragment;
import com.valdanex.EHealthpay.network.ApiConfig;

/**
 * 訊息中心: the news and message lists. In edit mode the page reports selections through
 * MessageJsBridge.
 */
public class MessageWebFragment extends WebViewFragment {
    // Neither URL contains the other, so callers can tell them apart with contains
    public static final String NEWS_URL = String.format(ApiConfig.getActionUrlTemplate(), "notify", "news");
    public static final String MESSAGE_URL = String.format(ApiConfig.getActionUrlTemplate(), "notify", "msg");

    private volatile String selectedElement = "";
    private ElementSelectListener selectListener;

    /** The host is told whether a list page (NEWS_URL or MESSAGE_URL) is shown. */
    public interface PageLoadingListener {
        void setBackEnabled(boolean enabled);
    }

    public interface ElementSelectListener {
        void onElementSelected(String element);
    }

    /** Called by the page's script, on a background thread. */
    public class MessageJsBridge {
        // Answer to callJsDataAction: the elements the action applies to
        @JavascriptInterface
        public void setSelectedElement(String element) {
            selectedElement = element;
        }

        // An element tapped in edit mode; the listener runs on the UI thread
        @JavascriptInterface
        public void selectElement(final String element) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (selectListener != null) {
                        selectListener.onElementSelected(element);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setMode("message");
        super.setLoggedIn(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initWebSettings() {
        super.initWebSettings();
        webView.addJavascriptInterface(new MessageJsBridge(), "messageView");
        webView.setWebViewClient(new MessageWebViewClient());
    }

    public void setStartUrl(String url) {
        super.setUrl(url);
    }

    /** Calls the page's function `name` with on; selections arrive at listener. */
    public void setEditMode(String name, boolean on, ElementSelectListener listener) {
        selectListener = listener;
        webView.evaluateJavascript(name + "(" + on + ")", null);
    }

    /** Asks the page to apply action ("update" / "delete") to the selection of type ("news" / "msg"). */
    public void callJsDataAction(String action, String type) {
        webView.evaluateJavascript("dataAction('" + action + "','" + type + "')", null);
    }

    public String getSelectedElement() {
        return selectedElement;
    }

    /** Items for leaving edit mode: mode 1 (news) mark read; mode 2 (messages) mark read, delete. */
    public void showActionDialog(int mode, DialogInterface.OnClickListener listener) {
        String[] items = mode == 2
                ? new String[]{getString(R.string.message_read), getString(R.string.message_delete)}
                : new String[]{getString(R.string.message_read)};
        new AlertDialog.Builder(activity).setItems(items, listener).show();
    }

    class MessageWebViewClient extends PageWebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!isHidden() && activity instanceof PageLoadingListener) {
                ((PageLoadingListener) activity).setBackEnabled(url.equals(NEWS_URL) || url.equals(MESSAGE_URL));
            }
        }
    }
}
