/*
 * Saves a bitmap to the shared image collection through a ContentResolver. A MediaStore row is
 * inserted first, then the JPEG bytes are streamed into the Uri that the insert returned.
 */
package com.valdanex.EHealthpay.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

public class MediaStoreSaver {

    /** Saves the bitmap as a JPEG in the gallery; returns its Uri, or null when it could not be saved. */
    public static Uri saveImageToGallery(ContentResolver resolver, Bitmap bitmap, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        // The millisecond suffix keeps file names apart when the same title is saved again, giving
        // names like title_<millis>.jpg.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title + "_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // insert gives null when the provider refuses the row; nothing has been written yet, so
        // there is nothing to delete.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        // Try-with-resources closes the stream before the return. A null stream makes compress
        // throw, which lands in the catch.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return uri;
        } catch (Exception e) {
            // Drop the empty entry
            resolver.delete(uri, null, null);
            return null;
        }
    }
}
