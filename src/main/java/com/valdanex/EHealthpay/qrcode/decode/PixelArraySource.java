/*
 * Builds a ZXing luminance source from an array of ARGB pixels sized by a CameraSize. The
 * constructor converts every pixel to one grey byte up front. getMatrix and getRow read that
 * array, and toBitmap rebuilds an opaque grey ARGB_8888 image from it.
 */
package com.valdanex.EHealthpay.qrcode.decode;

import android.graphics.Bitmap;

import com.valdanex.EHealthpay.qrcode.camera.CameraSize;

public class PixelArraySource extends ImageSource
{
    private byte[] luminance;

    public PixelArraySource(int[] pixels, CameraSize size)
    {
      super(size.width, size.height);
      int width = size.width;
      int height = size.height;

      this.luminance = new byte[width * height];

      for (int y = 0; y < height; ++y) {
        int offset = y * width;
        for (int x = 0; x < width; ++x) {
          int pixel = pixels[(offset + x)];
          int r = (pixel >> 16 & 0xFF);
          int g = (pixel >> 8 & 0xFF);
          int b = (pixel & 0xFF);

          // Grey pixels keep their channel value unchanged, which skips the weighted sum.
          if ((r == g) && (g == b)) {
            this.luminance[(offset + x)] = (byte)r;
          } else {
            // Addition binds tighter than shift, so this is (r + 2g + b) / 4; for example, r 200,
            // g 100, b 0 gives 400 >> 2 = 100. Values above 127 become negative bytes and are read
            // back with & 0xFF.
            int luminance = r + g + g + b >> 2;
            this.luminance[(offset + x)] = (byte)luminance;
          }
        }
      }
    }

    @Override
    public byte[] getMatrix()
    {
      return this.luminance;
    }

    @Override
    public byte[] getRow(int y, byte[] row)
    {
      if ((y < 0) || (y >= getHeight())) {
        throw new IllegalArgumentException("Requested row is outside the image: " + y);
      }
      int width = getWidth();
      // A missing or short row buffer is replaced by a new one, so callers must use the returned
      // array.
      if ((row == null) || (row.length < width)) {
        row = new byte[width];
      }
      System.arraycopy(this.luminance, y * width, row, 0, width);
      return row;
    }

    @Override
    public Bitmap toBitmap()
    {
      int width = getWidth();
      int height = getHeight();

      int[] pixels = new int[width * height];

      for (int y = 0; y < height; ++y)
        for (int x = 0; x < width; ++x) {
          int grey = this.luminance[(y * width + x)] & 0xFF;
          // 65793 is 0x010101, which copies grey into red, green and blue; for example, grey 0x80
          // gives 0xFF808080.
          pixels[(y * width + x)] = (0xFF000000 | grey * 65793);
        }
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return bitmap;
    }
}
