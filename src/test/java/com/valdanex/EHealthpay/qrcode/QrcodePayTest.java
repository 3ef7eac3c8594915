/*
 * Checks the QR payment flow from camera frame to order page. scan opens the scanner, fires the
 * surface callbacks so the scanner starts its camera preview, draws a QR code into a synthetic
 * preview frame and feeds it through the shadow camera's preview callback. The test runs three
 * scans on a signed-in account. A code without an id gives an error toast and closes the scanner,
 * and an id whose order call fails closes it with the HTTP status shown. A good id creates an
 * order whose wait page loads in the scanner's WebView with both the login cookie and a
 * web_session cookie set.
 */
package com.valdanex.EHealthpay.qrcode;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valdanex.EHealthpay.AppTestBase;
import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.network.ApiConfig;
import com.valdanex.EHealthpay.qrcode.view.QrcodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** QR payment: a camera frame with a hospital code makes an order and opens its wait page. */
public class QrcodePayTest extends AppTestBase {

    /** Opens the scanner as the pay entry does, lets its surface start the back camera, feeds one frame. */
    private QrcodeActivity scan(String json) throws Exception {
        // This is registered before the activity is built, so the camera the scanner opens at
        // index 0 reports this orientation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90; // a phone's back camera: the preview is shown turned
        ShadowCamera.addCameraInfo(0, info);
        QrcodeActivity a = Robolectric.buildActivity(QrcodeActivity.class,
                new android.content.Intent().putExtra("sponsor", "home")).setup().get();
        SurfaceView sv = a.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            // The fake surface holder does not call its callbacks itself; calling surfaceCreated
            // here makes the scanner open the camera and start previewing.
            c.surfaceCreated(holder);
        }
        // 640x480 NV21 frame, white, the code in its centre
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        BitMatrix qr = new QRCodeWriter().encode(json, BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (qr.get(x, y)) {
                    // The offsets centre the 200x200 code: (640-200)/2 = 220 across and
                    // (480-200)/2 = 140 down; each dark module becomes luminance 0.
                    frame[(140 + y) * 640 + 220 + x] = 0;
                }
            }
        }
        // Reads the private fields cameraManager, then camera, by reflection to reach the shadow
        // of the open camera.
        ShadowCamera camera = Shadow.extract(field(field(a, "cameraManager"), "camera"));
        assertTrue(camera.isPreviewing());
        // The decode result arrives later, so each check below first waits with idleUntil.
        camera.invokePreviewCallback(frame);
        return a;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so each
        // field must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void scannedHospitalCodeOpensWaitPageOfNewOrder() throws Exception {
        String uid = server.addMember("0912345678", "pw123456", true);
        app().setAccount("0912345678");
        app().setUid(uid);
        // This cookie is expected back on the wait page's URL, next to the web_session cookie.
        app().setLoginCookies("member_session=s1; path=/");
        app().setSignedIn(true);

        QrcodeActivity bad = scan("{\"name\":\"no id\"}");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(bad.getString(R.string.qrcode_err), ShadowToast.getTextOfLatestToast());
        assertTrue(bad.isFinishing());

        server.failNext("/api/order", 500);
        QrcodeActivity failed = scan("{\"id\":\"H0042\"}");
        idleUntil(failed::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 500"));

        QrcodeActivity a = scan("{\"id\":\"H0042\"}");
        WebView web = a.findViewById(R.id.webView);
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The order number is the text after the last '='; rebuilding the URL from getQrWaitUrl
        // with it checks the whole URL format.
        String order = url.substring(url.lastIndexOf('=') + 1);
        assertEquals(String.format(ApiConfig.getQrWaitUrl(), order), url);
        assertEquals("H0042", server.hospitalOf(order));
        // On success the scanner layout is hidden and the web view layout shown, and the activity
        // stays open.
        assertEquals(View.GONE, a.findViewById(R.id.activity_qrcode).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_webview).getVisibility());
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains("member_session=s1") && cookies.contains("web_session="));
        assertFalse(a.isFinishing());
    }
}
