/*
 * Base for the luminance sources in this package; it adds toBitmap so a decoded frame can also be
 * handed out as an Android image.
 */
package com.valdanex.EHealthpay.qrcode.decode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public abstract class ImageSource extends LuminanceSource
{
  protected ImageSource(int width, int height)
  {
    super(width, height);
  }

  public abstract Bitmap toBitmap();
}
