/*
 * Checks that the pay entry asks for one permission at a time before it opens anything. The qrcode
 * button needs camera (request code 1) and then coarse location (request code 2) before it starts
 * the scanner for a result. The datapay button needs only location, then opens the pay tab and
 * finishes the home screen. answer plays the system's part by checking the pending request and
 * delivering the grant or denial, and next skips the permission dialogs recorded as started
 * activities, so the assertions see only real screens. Once both permissions are granted, taps go
 * straight through without a new request.
 */
package com.valdanex.EHealthpay.qrcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valdanex.EHealthpay.AppTestBase;
import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.home.HomeActivity;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.qrcode.view.QrcodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The pay entry asks camera, then location, before it opens the scanner or the pay tab. */
public class PayEntryPermissionTest extends AppTestBase {

    /** Checks the last request, then answers it as the system would. */
    private void answer(HomeActivity home, int code, String permission, boolean grant) {
        // This fails the test if the app asked for anything other than this single permission
        // under this code.
        ShadowActivity.PermissionsRequest req = shadowOf(home).getLastRequestedPermission();
        assertEquals(code, req.requestCode);
        assertArrayEquals(new String[]{permission}, req.requestedPermissions);
        if (grant) {
            // Granting on the application shadow lets the app's later permission checks see it, so
            // a repeat tap does not ask again; a denial leaves nothing recorded.
            shadowOf(app()).grantPermissions(permission);
        }
        // The result callback is called by hand, because Robolectric records permission requests
        // but never answers them itself.
        home.onRequestPermissionsResult(code, req.requestedPermissions, new int[]{
                grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The next screen the pay entry opened, past the system's permission dialogs. */
    private static ShadowActivity.IntentForResult next(ShadowActivity sh) {
        ShadowActivity.IntentForResult i;
        do {
            // Each call consumes one recorded start. Starts with the ACTION_REQUEST_PERMISSIONS
            // action are skipped, and null means nothing else was started.
            i = sh.getNextStartedActivityForResult();
        } while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.intent.getAction()));
        return i;
    }

    @Test
    public void qrcodeAndDatapayAskPermissionsThenOpen() {
        // Started with action showpayenter, MainActivity opens HomeActivity; that intent is then
        // replayed to build a live HomeActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("action", "showpayenter")).setup().get();
        Intent entry = next(shadowOf(main)).intent;
        assertEquals(HomeActivity.class.getName(), entry.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, entry).setup().get();
        ShadowActivity sh = shadowOf(home);

        // camera denied: a toast, nothing opens
        home.findViewById(R.id.qrcode).performClick();
        answer(home, 1, Manifest.permission.CAMERA, false);
        assertEquals(home.getString(R.string.qr_scan_permission), ShadowToast.getTextOfLatestToast());
        // With camera denied, the location step is never reached.
        assertNull(next(sh));

        // camera, then location, then the scanner for a result
        home.findViewById(R.id.qrcode).performClick();
        answer(home, 1, Manifest.permission.CAMERA, true);
        // Granting camera alone opens nothing yet; it leads to the location request checked next.
        assertNull(next(sh));
        answer(home, 2, Manifest.permission.ACCESS_COARSE_LOCATION, true);
        ShadowActivity.IntentForResult scan = next(sh);
        assertEquals(QrcodeActivity.MODE_CAPTURE, scan.requestCode);
        assertEquals(QrcodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The sponsor extra tells the scanner it was opened from home.
        assertEquals("home", scan.intent.getStringExtra("sponsor"));

        // both granted now: straight on, no new request
        ShadowActivity.PermissionsRequest last = sh.getLastRequestedPermission();
        home.findViewById(R.id.qrcode).performClick();
        assertEquals(QrcodeActivity.MODE_CAPTURE, next(sh).requestCode);
        home.findViewById(R.id.datapay).performClick();
        // Getting the same request object as before proves the datapay tap raised no new
        // permission request.
        assertSame(last, sh.getLastRequestedPermission());
        Intent pay = next(sh).intent;
        assertEquals(EHealthActivity.class.getName(), pay.getComponent().getClassName());
        // Datapay opens EHealthActivity on tab 2 and closes the home screen.
        assertEquals(2, pay.getIntExtra("firsttab", -1));
        assertTrue(home.isFinishing());
    }

    @Test
    public void datapayAsksLocationOnly() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.datapay).performClick();
        answer(home, 2, Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // From a fresh HomeActivity, datapay's first request is location with code 2, with no
        // camera step before it.
        assertEquals(2, next(shadowOf(home)).intent.getIntExtra("firsttab", -1));
    }
}
