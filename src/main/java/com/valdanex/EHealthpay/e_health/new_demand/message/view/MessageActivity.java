/*
 * Shows notification pages in a MessageWebFragment and lets the user mark selected items as read
 * or delete them on the server. onCreate marks the window secure, builds the toolbar, and adds the
 * fragment with a start page chosen by the get_ad extra. It then creates notifyApi and the
 * progress dialog. Tapping the message icon flips edit mode. Leaving edit mode shows an action
 * dialog, whose choice sets action, runs the page's JavaScript action and, after a delay, requests
 * approval. The fields type, element and action are written by the icon, dialog and selection
 * listeners and read in onApproved.
 */
package com.valdanex.EHealthpay.e_health.new_demand.message.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.main.view.BaseActivity;
import com.valdanex.EHealthpay.network.ResultViews;

public class MessageActivity extends BaseActivity implements MessageWebFragment.PageLoadingListener {
    /**
     * Start page used when the intent has no true get_ad extra.
     */
    private String defaultUrl = MessageWebFragment.NEWS_URL;
    private String fragmentTag = "message";
    /**
     * Written only by detectType, as "news" or "msg". It stays "" until the icon has been tapped
     * on one of those pages.
     */
    private String type = "";
    /**
     * Written by the selection listener and by the delayed read after a dialog choice, then sent
     * to resetNotifyState.
     */
    private String element = "";
    /**
     * Reset to "update" on every dialog choice.
     */
    private String action = "update";
    private boolean editMode = false;
    private MessageWebFragment webFragment;
    private WebView webView;

    private Toolbar toolbar;
    private TextView titleView;

    private ImageButton messageIconButton;
    private TextView messageCountView;

    private MessageNotifyApi notifyApi;
    private ProgressDialog progressDialog;
    /**
     * Runs the delayed element read. onDestroy removes its pending callbacks.
     */
    private Handler handler = new Handler();

    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            action = "update"; // 設為已讀

            // Example: type "msg" with which 1 gives "delete", while type "news" with which 1
            // stays "update".
            if (type.equals("msg") && which == 1) { // 訊息 刪除
                action = "delete";
            }

            if (webFragment != null) {
                Log.d("ReSetStateApi:E", "calljs");
                webFragment.callJsDataAction(action, type);
                // The dialog cannot be cancelled by the user. It is dismissed when the request
                // ends, or when it cannot be sent.
                progressDialog.show();
                // The selected element is read 2000 ms after callJsDataAction, and only then is
                // approval requested.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        element = webFragment.getSelectedElement();
                        Log.d("ReSetStateApi:E",element);
                        refreshVerification();
                    }
                }, 2000);

            }
        }
    };

    private ResultViews.NotifyView notifyCallback = new ResultViews.NotifyView() {
        @Override public void onNotifyStateReset(String message) {
            progressDialog.dismiss();
            Log.d("ReSetStateApi:E",message);
        }

        @Override public void onApproved(String requestedAction, String approval) throws Exception {
            Log.d("ReSetState Api", "Succe Auth");
            Log.d("ReSetState Api:element", element);
            // requestedAction is not checked, so any approval sends resetNotifyState with the
            // current values of type, element and action.
            notifyApi.resetNotifyState(approval, type, MainApplication.instance.getUid(), element, action);
        }

        @Override public void onNotifyStateFailed(String message) {
            progressDialog.dismiss();
            Log.d("ReSetState Api", "fail");
        }

        @Override public void onFailed(String code, String message) {
            progressDialog.dismiss();
            Log.d("ReSetState Api", "fail Auth");
        }
    };

    /**
     * Closes the activity on either top page, even when the WebView has history. Elsewhere it goes
     * back one step if it can. The fragment must be present under fragmentTag.
     */
    private void goBack(){
        webView = ((MessageWebFragment) findFragment(fragmentTag)).getWebView();
        if (webView.getUrl().equals(MessageWebFragment.NEWS_URL) || webView.getUrl().equals(MessageWebFragment.MESSAGE_URL)) {
            finish();
        } else {
            if (webView.canGoBackOrForward(-1)) {
                webView.goBackOrForward(-1);
            } else {
                finish();
            }
        }
    }

    /**
     * NEWS_URL is tested first, so a URL containing both is treated as news. A URL containing
     * neither returns 1 and leaves type unchanged.
     */
    private int detectType() {
        if (((MessageWebFragment) findFragment(fragmentTag)).getWebView().getUrl().contains(MessageWebFragment.NEWS_URL)) {
            type = "news";
            return 1;
        } else if (((MessageWebFragment) findFragment(fragmentTag)).getWebView().getUrl().contains(MessageWebFragment.MESSAGE_URL)) {
            type = "msg";
            return 2;
        }
        else {
            return 1;
        }
    }

    private void toggleEditMode(int mode) {
        if (webFragment == null) {
            return;
        }

        // editMode is flipped before setEditMode, so the fragment receives the new state.
        editMode = !editMode;
        webFragment.setEditMode("edit", editMode, new MessageWebFragment.ElementSelectListener() {
            @Override
            public void onElementSelected(String value) {
                element = value;
                Log.d("ReSetStateApi:E",element);
                // Every selection also requests approval, which sends resetNotifyState with the
                // current action. The progress dialog is not shown on this path.
                refreshVerification();
            }
        });
        // Leaving edit mode offers the actions (mark read, delete) for the selection
        if (!editMode) {
            webFragment.showActionDialog(mode, dialogListener);
        }
    }

    private Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void initToolbar(){
        this.toolbar = findViewById(R.id.toolbar);
        this.titleView = findViewById(R.id.textView_toolbar_title);
        setupToolbar(this.toolbar, this.titleView);
    }

    private void initViews(){
        messageIconButton = findViewById(R.id.icon_message);
        messageCountView = findViewById(R.id.num_message);
    }

    private void setupToolbar(Toolbar toolbar, TextView titleView){
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);

        titleView.setText(R.string.title_message);
    }

    private void initFragment(){
        final Intent intent = getIntent();

        webFragment = new MessageWebFragment();

        // A true get_ad extra opens MESSAGE_URL instead of defaultUrl.
        if (intent.getBooleanExtra("get_ad", false)) {
            webFragment.setStartUrl(MessageWebFragment.MESSAGE_URL); // AD
        } else {
            webFragment.setStartUrl(defaultUrl); // 各種最新消息
        }

        getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentlayout, webFragment, fragmentTag)
                    .commit();
    }

    public void initProgressDialog(){

        progressDialog = new ProgressDialog(this);
        final String loading = "執行中";
        progressDialog.setMessage(loading); // 使用者看到的狀態文字
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false); // processbar不可關閉

    }

    /**
     * If requestAuth throws, the progress dialog is dismissed here because no callback will run to
     * dismiss it.
     */
    public void refreshVerification() {
        try {
            notifyApi.requestAuth("checkVerified");
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
        }
    }

    /**
     * Showing the icon does not show the count view again; only hiding affects both.
     */
    public void setMessageIconVisible(boolean isVisible) {
        if (isVisible) {
            messageIconButton.setVisibility(View.VISIBLE);
        } else {
            messageIconButton.setVisibility(View.GONE);
            messageCountView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending callbacks keeps the delayed element read from running after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        progressDialog.dismiss();
    }

    public void onClick(View v) {
        // Only the icon_message view is handled. The value from detectType chooses the dialog
        // mode.
        if (v.getId() == R.id.icon_message) {
            toggleEditMode(detectType());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);
        // FLAG_SECURE makes the system treat the window as secure, so its contents are kept out of
        // screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        initToolbar();
        initViews();
        initFragment();
        // The NotifyView constructor is needed here, because resetNotifyState reports through
        // resultCallback.
        notifyApi = new MessageNotifyApi(this, notifyCallback);
        initProgressDialog();
    }

    /** handle the back key */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so goBack alone decides between leaving and going
        // back in the WebView.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /** handle the toolbar back arrow */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // toolbar back arrow clicked
                // After goBack, the item is still passed on to the superclass.
                goBack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void setBackEnabled(boolean b) {
        // The flag received here sets the visibility of the message icon.
        setMessageIconVisible(b);
    }

}
