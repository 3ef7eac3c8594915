/*
 * Static helpers for dialogs. isNearMidnight decides when the midnight warning applies,
 * showGeneralAlert shows that warning, and showSslErrorDialog puts a WebView certificate error
 * before the user. Each builds a platform AlertDialog and shows it on the given context.
 */
package com.valdanex.EHealthpay.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import com.valdanex.EHealthpay.R;

import java.util.Calendar;

public class DialogHelper {

    /** True from 23:50 to 00:10, when payments may be booked on the next day. */
    public static boolean isNearMidnight() {
        // Reads the device's local time zone and clock each time it is called.
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, so 23:55 gives 23*60+55 = 1435.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The window crosses midnight, so two ranges are joined with or. 1430 and above covers
        // 23:50 to 23:59, and below 10 covers 00:00 to 00:09, so 00:10 (10) gives false.
        return minutes >= 23 * 60 + 50 || minutes < 10;
    }

    /**
     * Has only an OK button with no listener, so dismissing it does nothing more; it checks no
     * time itself.
     */
    public static void showGeneralAlert(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert_message)
                .setMessage(R.string.midnight_alert)
                .setPositiveButton(R.string.yes, null)
                .show();
    }

    /** The user chooses to load the page despite the certificate error, or to stop. */
    public static void showSslErrorDialog(Context context, final SslErrorHandler handler, SslError error) {
        // setCancelable(false) stops Back and outside taps from closing the dialog, so the handler
        // is always answered by one of the two buttons.
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert_message)
                .setMessage(R.string.ssl_error)
                .setPositiveButton(R.string.ssl_proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
