/*
 * Home screen that loads its background and picture with Glide, sends an analytics event in
 * onCreate and turns the qrcode and datapay clicks into a permission chain. A click stores its
 * action in actionResource, and the permission result handler reads it back to open the scanner or
 * the health home. Back presses go through a two-press exit, and a successful scanner result may
 * raise an alert.
 */
package com.valdanex.EHealthpay.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.main.presenter.MainApplication;
import com.valdanex.EHealthpay.main.view.BaseActivity;
import com.valdanex.EHealthpay.qrcode.view.QrcodeActivity;
import com.valdanex.EHealthpay.utils.DialogHelper;
import com.valdanex.EHealthpay.utils.PermissionHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class HomeActivity extends BaseActivity {
    private ImageView imageView;
    private ImageView memberData;
    private ImageView qrcode;
    private ImageView health;
    private ImageView userData;
    private ImageView cart;
    private ImageView userInfo;
    private ImageView set;
    private ImageView message;//客服訊息圖示
    /**
     * Set by the first back press and cleared about 2.5 s later; while it is true, the next back
     * press finishes the activity.
     */
    private boolean isExit;
    private Handler mHandler = new Handler();
    private Activity hostActivity;
    private Tracker tracker;
    /**
     * Holds "qrcode" or "pay" from the last click; while it is still empty, a location result
     * matches neither branch and nothing opens.
     */
    private String actionResource = "";//Android 6.0以上動態取得使用者權限

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE also blocks screenshots of this window and its display on non-secure
        // screens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); //任務列遮截圖
        setContentView(R.layout.activity_home);
        hostActivity = this;
        // Stored under its simple class name, so MainApplication.finishAllActivities can close it,
        // and a newer HomeActivity replaces this entry.
        MainApplication.instance.registerActivity(this);
        imageView = findViewById(R.id.imageView);
        //Glide 首頁背景
        Glide
                .with(this)
                .load(R.drawable.bg_login_first)
                .into(imageView);
        //Glide 首頁圖像
        ImageView image = findViewById(R.id.image);
        Glide
                .with(this)
                .load(R.drawable.login)
                .into(image);
        //Google Analytics
        // Get tracker.
        tracker = MainApplication.instance.getTracker();
        // Custom Event(自定義通知)
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Change page")
                        .setLabel("ehealth")
                        .setValue(10)
                        .build()
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A camera grant only moves on to the location check with the same action; a camera
        // denial, an empty grantResults from a cancelled request or any other request code falls
        // to the final qr_scan_permission toast.
        if (requestCode == PermissionHelper.CAMERA_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.checkLocationPermission(hostActivity, actionResource);
        } else if (requestCode == PermissionHelper.LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (actionResource.equals("qrcode")) {
                PermissionHelper.openQrcodeScanner(hostActivity);
            } else if (actionResource.equals("pay")) {
                PermissionHelper.openEHealthHome(hostActivity);
            }
        } else if (requestCode == PermissionHelper.LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (actionResource.equals("qrcode")) {
                PermissionHelper.openQrcodeScanner(hostActivity);
            } else if (actionResource.equals("pay")) {
                PermissionHelper.openEHealthHome(hostActivity);
            }
        } else
            Toast.makeText(hostActivity, R.string.qr_scan_permission, Toast.LENGTH_LONG).show();
    }

    public void onClick(View v) {
        Intent i = new Intent();
        switch (v.getId()) {
            // qrcode starts at the camera check and reaches location through
            // onRequestPermissionsResult; datapay starts directly at location.
            case R.id.qrcode:
                actionResource = "qrcode";
                PermissionHelper.checkCameraPermission(this, actionResource);
                break;
            case R.id.datapay:
                actionResource = "pay";
                PermissionHelper.checkLocationPermission(hostActivity, actionResource);
                break;
            default:
                break;
        }
    }


    /**
     * Two-press exit: the first press shows closeApp, after 2000 ms the toast is cancelled, and
     * 500 ms after that isExit resets. A second press at 1 s finishes the activity; a press at 3 s
     * starts the cycle again.
     */
    private void exitOnBackPress() {
        if (isExit) {
            finish();
            return;
        } else {
            isExit = true;
        }
        final Toast exitHit = Toast.makeText(hostActivity, R.string.closeApp, Toast.LENGTH_LONG);
        exitHit.show();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                exitHit.cancel();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 500);

            }
        }, 2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back so the default finish never runs; with back, only
        // exitOnBackPress can close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitOnBackPress();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. The scanner's result shows an alert when
        // DialogHelper.isNearMidnight() is true.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Only the capture request code is handled; any other RESULT_OK result is ignored.
        if (requestCode == QrcodeActivity.MODE_CAPTURE) {
            if (DialogHelper.isNearMidnight()) {
                DialogHelper.showGeneralAlert(hostActivity);
            }

        }
    }
}
