package com.valdanex.EHealthpay.donation.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.donation.DonationNavigator;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.new_demand.message.view.MessageActivity;
import com.valdanex.EHealthpay.e_health.new_demand.message.view.MessageNotifyApi;
import com.valdanex.EHealthpay.e_health.new_demand.message.view.MessageWebFragment;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.main.view.BaseActivity;
import com.valdanex.EHealthpay.network.ResultViews;
import com.valdanex.EHealthpay.utils.MediaStoreSaver;

public class DonationActivity extends BaseActivity implements MessageWebFragment.PageLoadingListener {
    private DonationNavigator presenter;
    private Activity activity;

    private TextView badgeView;
    private int unreadCount = 0;
    private MessageNotifyApi messagePresenter;

    private ResultViews.SubmitView messageListener = new ResultViews.SubmitView() {
        @Override
        public void onUnReadCount(String data) {
            unreadCount = Integer.valueOf(data);
            if (Integer.valueOf(data) > 0) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(data);
                // The badge shows at most 99
                if (Integer.valueOf(data) > 99) {
                    badgeView.setText("99");
                }
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onUnReadFailed(String msg) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onApproved(String action, String approval) throws Exception {
            Log.d("Notify Api Test", "Suc Auth");
            messagePresenter.getUnReadNotify(approval, MainApplication.instance.getUid());
        }

        @Override
        public void onFailed(String code, String message) {
            Log.d("Notify Api Test", "fail Auth");
        }
    };


    private void checkVerified() {
        try {
            messagePresenter.requestAuth("checkVerified");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPresenter() {
        presenter.showDonation(newTransaction());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_donation);
        initViews();
        presenter = new DonationNavigator(this);
        messagePresenter = new MessageNotifyApi(activity, messageListener);
        initPresenter();
        checkVerified();
    }

    public void initViews() {
        badgeView = findViewById(R.id.num_message);
        activity = this;
    }

    public void updateCount(int count) {
        presenter.setToolbarTitle(count);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.icon_message) {
            startActivity(new Intent(this,MessageActivity.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            presenter.goBack(this);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            presenter.goBack(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkVerified();
    }

    private FragmentTransaction newTransaction() {
        return getSupportFragmentManager().beginTransaction();
    }

    @Override
    public void setBackEnabled(boolean enabled) {
        if (enabled) {
            badgeView.setVisibility(View.GONE);
        } else {
            if (unreadCount > 0)
                badgeView.setVisibility(View.VISIBLE);
        }
    }

    public void onScreenShot(View view) {
        try {
            Bitmap bitmap = captureScreen();
            if (MediaStoreSaver.saveImageToGallery(getContentResolver(), bitmap, "MainHome", "Screen Capture") != null)
            {
                Toast.makeText(activity, R.string.screenshot_success, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(activity, R.string.screenshot_failed, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Log.d("Screen Capture", ex.toString());
            Toast.makeText(activity, R.string.screenshot_failed, Toast.LENGTH_LONG).show();
        }

    }
}
