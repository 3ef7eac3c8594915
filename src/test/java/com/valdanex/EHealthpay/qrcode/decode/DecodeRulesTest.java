/*
 * Unit checks of the scanner's frame-handling pieces without a real camera. mapped sets up a
 * shadow camera with a given orientation and a fixed screen size, opens and closes the driver so
 * it learns the preview size, then maps a screen rectangle into preview coordinates. The crop test
 * uses a frame whose byte i holds i, so each expected value names its own position. It covers
 * cropping, row reads, bitmap output, out-of-bounds rejection and the colour-to-luminance rule of
 * PixelArraySource. The last test checks that DecodeTask reports a blank frame as failed on the
 * main looper and delivers nothing once cancelled.
 */
package com.valdanex.EHealthpay.qrcode.decode;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.valdanex.EHealthpay.qrcode.camera.CameraScreen;
import com.valdanex.EHealthpay.qrcode.camera.CameraSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the scanner's frame handling rests on: mapping, cropping, luminance, the decode outcome. */
@RunWith(RobolectricTestRunner.class)
public class DecodeRulesTest {

    private static Rect mapped(int orientation, Point screen, Rect frame) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(0, info);
        // screenResolution is static, so it is set before the constructor and stays set for later
        // calls.
        CameraScreen.screenResolution = screen;
        CameraScreen cs = new CameraScreen(RuntimeEnvironment.getApplication());
        cs.openDriver(null); // the 640x480 preview of the shadow camera
        cs.closeDriver();
        // Mapping runs after the driver is closed, so it relies only on the sizes kept from
        // opening it.
        return cs.mapToPreview(frame);
    }

    @Test
    public void scanFrameMapsToPreviewTurnedOrNot() {
        // turned by 90: the screen's y is the preview's x, the screen's right is the preview's top
        assertEquals(new Rect(100, 80, 500, 440), mapped(90, new Point(480, 640), new Rect(40, 100, 400, 500)));
        // Not turned, a 320x240 screen against a 640x480 preview scales both axes by 2, so
        // (50,20,250,220) becomes (100,40,500,440).
        assertEquals(new Rect(100, 40, 500, 440), mapped(0, new Point(320, 240), new Rect(50, 20, 250, 220)));
    }

    @Test
    public void cropAndLuminanceRules() {
        byte[] data = new byte[8 * 6 * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // An 8x6 frame has 48 luminance bytes followed by 24 chroma bytes, 72 in all.
        CameraSize size = new CameraSize(8, 6);
        PreviewCropSource crop = new PreviewCropSource(data, size, new Rect(2, 1, 5, 4));
        // Rect(2,1,5,4) takes columns 2-4 of rows 1-3. Row r starts at byte 8r, so the values are
        // 10-12, 18-20 and 26-28.
        assertArrayEquals(new byte[]{10, 11, 12, 18, 19, 20, 26, 27, 28}, crop.getMatrix());
        // Row numbers count from the crop's top, so crop row 1 is frame row 2.
        assertArrayEquals(new byte[]{18, 19, 20}, crop.getRow(1, null));
        // Crop pixel (0,2) is frame byte 26 = 0x1A, drawn as opaque grey.
        assertEquals(0xFF1A1A1A, crop.toBitmap().getPixel(0, 2));
        PreviewCropSource band = new PreviewCropSource(data, size, new Rect(0, 2, 8, 4));
        // A full-width band is one contiguous run: frame bytes 16 to 31 for rows 2 and 3.
        assertArrayEquals(Arrays.copyOfRange(data, 16, 32), band.getMatrix());
        // A crop of the whole frame returns the caller's array itself.
        assertSame(data, new PreviewCropSource(data, size, new Rect(0, 0, 8, 6)).getMatrix());
        // A crop past the right edge (9 > 8), a crop past the bottom edge (7 > 6) and a row past
        // the crop's height of 3 are each refused with IllegalArgumentException.
        for (Runnable bad : new Runnable[]{
                () -> new PreviewCropSource(data, size, new Rect(6, 0, 9, 3)),
                () -> new PreviewCropSource(data, size, new Rect(0, 4, 3, 7)),
                () -> crop.getRow(3, null)}) {
            try {
                bad.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // grey kept as it is, colour as (r + 2g + b) / 4
        PixelArraySource px = new PixelArraySource(new int[]{0xFF808080, 0xFFC86428}, new CameraSize(2, 1));
        // Trace for 0xC86428: r=200, g=100, b=40, and (200 + 200 + 40) / 4 = 110. The one-byte
        // buffer passed in is too small, so a new two-byte row is returned.
        assertArrayEquals(new byte[]{(byte) 0x80, 110}, px.getRow(0, new byte[1]));
        // 110 is 0x6E, drawn as opaque grey.
        assertEquals(0xFF6E6E6E, px.toBitmap().getPixel(1, 0));
    }

    @Test
    public void decodeTaskReportsFailureAndStaysSilentOnceCancelled() throws Exception {
        List<Object> calls = new ArrayList<>();
        DecodeListener listener = new DecodeListener() {
            public void onDecodeSuccess(Result r, ImageSource s, Bitmap b) { calls.add(r); }
            public void onDecodeFailed(ImageSource s) { calls.add(s); }
            public void foundPossibleResultPoint(ResultPoint p) { }
        };
        byte[] blank = new byte[64 * 64];
        Arrays.fill(blank, (byte) 0xFF);
        PreviewCropSource source = new PreviewCropSource(blank, new CameraSize(64, 64), new Rect(0, 0, 64, 64));
        // An all-white frame holds no code, so the decode fails.
        DecodeTask task = new DecodeTask(source, listener);
        task.execute();
        // get() waits for the background work; the outcome goes to the listener, not to the task's
        // result, which is null.
        assertNull(task.get());
        // The listener is called only when the main looper runs, and it receives the source that
        // failed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(source), calls);

        calls.clear();
        DecodeTask late = new DecodeTask(source, listener);
        late.execute();
        late.get(); // decoded, its answer not yet delivered
        // Cancelling after the work is done but before the main looper runs drops the pending
        // callback.
        late.cancelDecode();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
