/*
 * Signs in, then taps the screenshot icon twice to check both outcomes: the first time a JPEG is
 * written into the gallery and a success toast shows, and the second time the new gallery entry
 * has no stream to write to, so the failure toast shows and that entry is deleted.
 */
package com.valdanex.EHealthpay.main;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.SignedInBase;
import com.valdanex.EHealthpay.main.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ScreenshotTest extends SignedInBase {

    @Test
    public void homeScreenshotIsStoredInGalleryOrReportedFailed() {
        MainActivity main = signIn();
        ContentResolver resolver = main.getContentResolver();
        ShadowContentResolver gallery = shadowOf(resolver);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The shadow resolver numbers inserted rows from 1 and hands out a stream only for a
        // registered URI, so this URI matches the first screenshot's row and its bytes land in
        // image.
        gallery.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), image);

        main.findViewById(R.id.icon_screenshot).performClick();
        assertEquals(text(R.string.screenshot_success), ShadowToast.getTextOfLatestToast());
        ShadowContentResolver.InsertStatement insert = gallery.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        byte[] jpeg = image.toByteArray();
        // Every JPEG starts with the bytes FF D8, and masking with 0xFF turns each signed byte
        // into 0..255 before the comparison.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);

        // the gallery takes no image: the entry is dropped and the failure shown
        main.findViewById(R.id.icon_screenshot).performClick();
        assertEquals(text(R.string.screenshot_failed), ShadowToast.getTextOfLatestToast());
        // The second insert got row 2, which has no registered stream, so the write fails and that
        // row is the one removed.
        assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), gallery.getDeleteStatements().get(0).getUri());
    }
}
