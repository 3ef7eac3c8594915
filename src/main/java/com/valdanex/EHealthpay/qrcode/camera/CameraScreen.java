/*
 * Drives the back camera for QR scanning. openDriver must run first: it opens camera 0 on the
 * surface, then records the display rotation and preview size. startPreview, repeated
 * requestPreview calls, stopPreview and closeDriver follow in that order. Each requested frame
 * returns through onPreviewFrame to the PreviewFrameCallback along with the stored size. The
 * static screenResolution must be set before mapToPreview converts the on-screen scan frame into
 * preview pixels.
 */
package com.valdanex.EHealthpay.qrcode.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Drives the back camera for the scanner. Frames are asked for one at a time with
 * requestPreview and handed to the PreviewFrameCallback; the first width * height bytes of each
 * frame (NV21, the default format) are its luminance.
 */
public class CameraScreen implements Camera.PreviewCallback {
    /**
     * The same id is used both to open the camera and to read its mounting orientation, so the two
     * always refer to one device.
     */
    private static final int CAMERA_ID = 0;
    // 螢幕大小，QrcodeActivity 在建立前設定，CaptureView 用來算掃描框
    public static Point screenResolution;
    private Context context;
    private Camera camera;
    /**
     * Filled by openDriver, and both onPreviewFrame and mapToPreview read it, so they need
     * openDriver to have run.
     */
    private CameraSize previewSize;
    /**
     * The turn applied to the preview in degrees; mapToPreview only asks whether it is a multiple
     * of 180.
     */
    private int displayOrientation;
    /**
     * Must be set before the first requestPreview, because onPreviewFrame calls it without a null
     * check.
     */
    private PreviewFrameCallback previewCallback;

    public CameraScreen(Context context) {
        this.context = context;
    }

    public void openDriver(SurfaceHolder holder) {
        camera = Camera.open(CAMERA_ID);
        // If the surface cannot be attached, the exception is only printed, and orientation and
        // size are still configured below.
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 預覽畫面跟著螢幕方向轉
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(CAMERA_ID, info);
        // getRotation returns 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
        int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        // Example: a sensor mounted at 90 gives (90 - 0 + 360) % 360 = 90 in natural portrait and
        // (90 - 90 + 360) % 360 = 0 when turned to landscape. The added 360 keeps the value
        // non-negative before the modulo.
        displayOrientation = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(displayOrientation);
        // Uses the preview size the camera currently reports; no size is chosen or set here.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewSize = new CameraSize(size.width, size.height);
    }

    public void startPreview() {
        camera.startPreview();
    }

    public void stopPreview() {
        camera.stopPreview();
    }

    public void closeDriver() {
        camera.release();
        // Clearing the reference means a later call needs a new openDriver rather than reaching a
        // released camera.
        camera = null;
    }

    public void setPreviewCallback(PreviewFrameCallback callback) {
        previewCallback = callback;
    }

    /**
     * The next preview frame goes to the callback, once.
     */
    public void requestPreview() {
        // The one-shot callback is cleared after a single frame, so the scanner calls this again
        // for each frame it wants.
        camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Passes the camera's buffer together with the size from openDriver, so the receiver knows
        // where the width * height luminance bytes end.
        previewCallback.onPreviewFrame(data, previewSize);
    }

    /**
     * Maps the scan frame from screen pixels to preview pixels. The preview fills the screen, so
     * each axis is scaled; when the preview is shown turned by 90 degrees the screen's y axis is
     * the preview's x axis. The frame is centred, so a half turn needs no flip.
     */
    public Rect mapToPreview(Rect frame) {
        int width = previewSize.width;
        int height = previewSize.height;
        int screenX = screenResolution.x;
        int screenY = screenResolution.y;
        if (displayOrientation % 180 == 0) {
            // Same axes: each edge is scaled by preview over screen size, and integer division
            // rounds toward zero.
            return new Rect(frame.left * width / screenX, frame.top * height / screenY,
                    frame.right * width / screenX, frame.bottom * height / screenY);
        }
        // Turned case, example with a 1920x1080 preview, a 1080x1920 screen and frame
        // (140,560,940,1360). Left = 560*1920/1920 = 560, top = (1080-940)*1080/1080 = 140, right
        // = 1360, bottom = (1080-140) = 940.
        return new Rect(frame.top * width / screenY, (screenX - frame.right) * height / screenX,
                frame.bottom * width / screenY, (screenX - frame.left) * height / screenX);
    }
}
