/*
 * Chains runtime permission checks before opening a screen. No state is kept between steps and the
 * action string is not stored. When a system request is raised the chain stops, so the host must
 * remember the action and pass it again when it resumes. The Activity and Fragment variants differ
 * only in who raises the request, which decides where the result arrives. The grant check itself
 * always uses the Activity.
 */
package com.valdanex.EHealthpay.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.qrcode.view.QrcodeActivity;

/**
 * Android 6.0 以上動態取得權限: camera (QR scan only), then location, then the action ("qrcode" or
 * "pay"). A permission already granted goes straight on; otherwise the host's
 * onRequestPermissionsResult continues with the request code below.
 */
public class PermissionHelper {
    /**
     * Separate codes let the host tell which step answered and whether to continue with the
     * location step or with open.
     */
    public static final int CAMERA_REQUEST_CODE = 1;
    public static final int LOCATION_REQUEST_CODE = 2;

    /**
     * Checked against the Activity even in the Fragment variants, because permissions belong to
     * the app.
     */
    private static boolean granted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkCameraPermission(Activity activity, String action) {
        if (granted(activity, Manifest.permission.CAMERA)) {
            // Camera is already granted, so the location step runs at once in the same call.
            checkLocationPermission(activity, action);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
    }

    public static void checkLocationPermission(Activity activity, String action) {
        if (granted(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            open(activity, action);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
        }
    }

    // The fragment asks, so the result reaches the fragment's onRequestPermissionsResult
    public static void checkCameraPermissionFragment(Activity activity, Fragment fragment, String action) {
        if (granted(activity, Manifest.permission.CAMERA)) {
            checkLocationPermissionFragment(activity, fragment, action);
        } else {
            // Raised on the fragment, so the answer goes to the fragment with this code and not to
            // the activity.
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
    }

    public static void checkLocationPermissionFragment(Activity activity, Fragment fragment, String action) {
        if (granted(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            open(activity, action);
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
        }
    }

    /**
     * Any action other than qrcode or pay opens nothing, and a null action throws from equals.
     */
    private static void open(Activity activity, String action) {
        if (action.equals("qrcode")) {
            openQrcodeScanner(activity);
        } else if (action.equals("pay")) {
            openEHealthHome(activity);
        }
    }

    public static void openQrcodeScanner(Activity activity) {
        Intent intent = new Intent(activity, QrcodeActivity.class);
        intent.putExtra("sponsor", "home");
        // MODE_CAPTURE serves as the request code, so the scan result returns to this activity's
        // onActivityResult.
        activity.startActivityForResult(intent, QrcodeActivity.MODE_CAPTURE);
    }

    // The pay tab; the host is finished so Back from EHealthActivity does not return to it
    public static void openEHealthHome(Activity activity) {
        Intent intent = new Intent(activity, EHealthActivity.class);
        // Tab index 2 is the page the tests load as pay.
        intent.putExtra("firsttab", 2);
        activity.startActivity(intent);
        activity.finish();
    }
}
