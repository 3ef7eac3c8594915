/*
 * Exposes a rectangle of a camera preview frame to ZXing without copying it up front. The data
 * array is read as one byte per pixel, with rows previewSize.width bytes apart. Each method
 * locates the crop by skipping cropRect.top rows and cropRect.left bytes. getMatrix, getRow and
 * toBitmap each copy only the cropped bytes when they are called.
 */
package com.valdanex.EHealthpay.qrcode.decode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.valdanex.EHealthpay.qrcode.camera.CameraSize;

public class PreviewCropSource extends ImageSource
{
    private byte[] data;
    private Rect cropRect;
    private CameraSize previewSize;

    public PreviewCropSource(byte[] data, CameraSize size, Rect crop)
    {
      super(crop.width(), crop.height());
      // Only the right and bottom edges are checked against the preview size before any state is
      // stored.
      if ((crop.left + crop.width() > size.width) || (crop.top + crop.height() > size.height)) {
        throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
      }
      this.data = data;
      this.previewSize = size;
      this.cropRect = crop;
    }

    @Override
    public byte[] getMatrix()
    {
      int width = getWidth();
      int height = getHeight();

      // When the crop covers the whole frame, the shared data array is returned without copying.
      if ((width == this.previewSize.width) && (height == this.previewSize.height))
        return this.data;

      byte[] matrix = new byte[width * height];
      // Start of the crop; for example, top 100, left 50 and preview width 640 give 100 * 640 + 50
      // = 64050.
      int inputOffset = this.cropRect.top * this.previewSize.width + this.cropRect.left;

      // A full-width crop is one contiguous block, so a single copy is enough.
      if (width == this.previewSize.width) {
        System.arraycopy(this.data, inputOffset, matrix, 0, matrix.length);
        return matrix;
      }

      byte[] yuv = this.data;
      for (int y = 0; y < height; ++y) {
        int offset = y * width;
        System.arraycopy(yuv, inputOffset, matrix, offset, width);
        // Advances one preview row, because crop rows are not adjacent in data when the crop is
        // narrower than the frame.
        inputOffset += this.previewSize.width;
      }
      return matrix;
    }

    @Override
    public byte[] getRow(int y, byte[] row)
    {
      if ((y < 0) || (y >= getHeight())) {
        throw new IllegalArgumentException("Requested row is outside the image: " + y);
      }
      int width = getWidth();
      if ((row == null) || (row.length < width)) {
        row = new byte[width];
      }
      // With top 100, left 50 and preview width 640, row 2 starts at 102 * 640 + 50 = 65330.
      int offset = (y + this.cropRect.top) * this.previewSize.width + this.cropRect.left;
      System.arraycopy(this.data, offset, row, 0, width);
      return row;
    }

    @Override
    public boolean isCropSupported()
    {
      return true;
    }

    public int getPreviewWidth() {
      return this.previewSize.width;
    }

    public int getPreviewHeight() {
      return this.previewSize.height;
    }

    @Override
    public Bitmap toBitmap()
    {
      int width = getWidth();
      int height = getHeight();

      int[] pixels = new int[width * height];
      byte[] yuv = this.data;
      // Walks the crop the same way getMatrix does, turning each byte into an opaque grey pixel (×
      // 0x010101).
      int inputOffset = this.cropRect.top * this.previewSize.width + this.cropRect.left;

      for (int y = 0; y < height; ++y) {
        int outputOffset = y * width;
        for (int x = 0; x < width; ++x) {
          int grey = yuv[(inputOffset + x)] & 0xFF;
          pixels[(outputOffset + x)] = (0xFF000000 | grey * 65793);
        }
        inputOffset += this.previewSize.width;
      }

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return bitmap;
    }
}
