/*
 * Callbacks for one decode attempt; extending ResultPointCallback lets DecodeTask hand the same
 * object to ZXing for candidate-point reports.
 */
package com.valdanex.EHealthpay.qrcode.decode;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;

public abstract interface DecodeListener extends ResultPointCallback
{
    public abstract void onDecodeSuccess(Result result, ImageSource source, Bitmap bitmap);

    public abstract void onDecodeFailed(ImageSource source);
}
