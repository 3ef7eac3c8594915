package com.valdanex.EHealthpay.e_health.view;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.new_demand.message.view.MessageNotifyApi;
import com.valdanex.EHealthpay.e_health.new_demand.message.view.MessageWebFragment;
import com.valdanex.EHealthpay.e_health.presenter.NavigationPresenter;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.main.view.BaseActivity;
import com.valdanex.EHealthpay.network.ResultViews;

/**
 * 醫療支付分頁: NavigationPresenter switches the tabs inside fragmentlayout. The extra "firsttab"
 * picks the first tab (index into TABS).
 */
public class EHealthActivity extends BaseActivity implements MessageWebFragment.PageLoadingListener {
    // 0..4 tab bar, 6..12 the drawer rows of HomeFragment, 14 message
    private static final String[] TABS = {"relative", "hospital", "pay", "record", "member", "",
            "qa", "privacy", "utos_EH", "about", "contact", "mannul", "institutions", "", "message"};

    private NavigationPresenter presenter;
    private MessageNotifyApi notifyApi;
    private int unreadCount = 0;

    private View tabLayout;
    private ImageView relativesButton;
    private ImageView hospitalButton;
    private ImageView homeButton;
    private ImageView recordButton;
    private ImageView memberButton;
    private TextView titleView;
    private TextView messageCountView;

    private ResultViews.SubmitView notifyCallback = new ResultViews.SubmitView() {
        @Override
        public void onApproved(String action, String hash) throws Exception {
            notifyApi.getUnReadNotify(hash, MainApplication.instance.getUid());
        }

        @Override
        public void onFailed(String errorType, String errorMessage) {
            Log.d("Notify Api", "fail Auth");
        }

        @Override
        public void onUnReadFailed(String message) {
            Toast.makeText(EHealthActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onUnReadCount(String count) {
            unreadCount = Integer.valueOf(count);
            messageCountView.setText(unreadCount > 99 ? "99" : count);
            // The message tab keeps the badge hidden
            boolean show = unreadCount > 0 && !presenter.getCurrentPageName().equals("message");
            messageCountView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_ehealth);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleView = findViewById(R.id.textView_toolbar_title);
        messageCountView = findViewById(R.id.num_message);

        tabLayout = findViewById(R.id.tab_bar);
        relativesButton = findViewById(R.id.tab_relative);
        hospitalButton = findViewById(R.id.tab_hospital);
        homeButton = findViewById(R.id.tab_pay);
        recordButton = findViewById(R.id.tab_record);
        memberButton = findViewById(R.id.tab_member);

        presenter = new NavigationPresenter(this);
        notifyApi = new MessageNotifyApi(this, notifyCallback);
        navigateTo(TABS[getIntent().getIntExtra("firsttab", 2)]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkVerified();
    }

    // Asks for approval; the unread count follows in notifyCallback
    private void checkVerified() {
        try {
            notifyApi.requestAuth("checkVerified");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_message:
                navigateTo("message");
                break;
            case R.id.tab_relative:
                navigateTo("relative");
                break;
            case R.id.tab_hospital:
                navigateTo("hospital");
                break;
            case R.id.tab_pay:
                navigateTo("pay");
                break;
            case R.id.tab_record:
                navigateTo("record");
                break;
            case R.id.tab_member:
                navigateTo("member");
                break;
        }
    }

    public void navigateTo(String mode) {
        presenter.navigateTo(mode);
    }

    public void openMemberTab() {
        navigateTo("member");
    }

    /** Ends the session on this device and returns to the login screen. */
    public void logout() {
        MainApplication.instance.setSignedIn(false);
        MainApplication.instance.clearSession();
        presenter.backToMain();
    }

    /** A message state was reset: reload the message page and the unread count. */
    public void onNotifyStateReset() {
        ((MessageWebFragment) getSupportFragmentManager().findFragmentByTag("message")).getWebView().reload();
        checkVerified();
    }

    @Override
    public void setBackEnabled(boolean enabled) {
        presenter.setMessageIconVisible(enabled);
    }

    public void setToolbarTitle(int res) {
        titleView.setText(res);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public View getTabLayout() {
        return tabLayout;
    }

    public ImageView getRelativesButton() {
        return relativesButton;
    }

    public ImageView getHospitalButton() {
        return hospitalButton;
    }

    public ImageView getHomeButton() {
        return homeButton;
    }

    public ImageView getRecordButton() {
        return recordButton;
    }

    public ImageView getMemberButton() {
        return memberButton;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            presenter.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            presenter.goBack();
        }
        return super.onOptionsItemSelected(item);
    }
}
