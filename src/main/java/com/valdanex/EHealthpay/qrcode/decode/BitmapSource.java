/*
 * Turns an Android Bitmap into a ZXing luminance source by reading every ARGB pixel once in the
 * constructor and keeping one grey byte per pixel. getMatrix and getRow then serve that stored
 * array row by row.
 */
package com.valdanex.EHealthpay.qrcode.decode;

import android.graphics.Bitmap;

public class BitmapSource extends ImageSource
{
  /**
   * One byte per pixel, row-major, width bytes per row; for example, a pixel with red 200, green
   * 100 and blue 0 stores (200 + 200 + 0) / 4 = 100.
   */
  private byte[] luminance;

  protected BitmapSource(Bitmap bitmap) {
    super(bitmap.getWidth(), bitmap.getHeight());

    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    this.luminance = new byte[bitmap.getWidth() * bitmap.getHeight()];

    bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());

    // Luminance of each ARGB pixel from its red, green and blue, green weighted twice
    for (int i = 0; i < pixels.length; i++)
      this.luminance[i] = (byte)((((pixels[i] >> 16) & 0xff) + 2 * ((pixels[i] >> 8) & 0xff) + (pixels[i] & 0xff)) / 4);
  }

  @Override
  public byte[] getMatrix()
  {
    return this.luminance;
  }

  @Override
  public byte[] getRow(int y, byte[] row)
  {
    // The row is copied straight from offset y * width with no bounds check or allocation, so the
    // caller must pass a non-null row at least width bytes long.
    System.arraycopy(this.luminance, y * getWidth(), row, 0, getWidth());
    return row;
  }

  @Override
  public Bitmap toBitmap()
  {
    return null;
  }
}
