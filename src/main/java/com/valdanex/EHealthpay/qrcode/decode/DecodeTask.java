/*
 * Runs one ZXing decode off the main thread. The task binarizes the ImageSource, decodes it with
 * MultiFormatReader, and keeps the source's bitmap on success. onPostExecute then reports either
 * onDecodeSuccess or onDecodeFailed to the listener. Calling cancelDecode suppresses that report.
 */
package com.valdanex.EHealthpay.qrcode.decode;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

public class DecodeTask extends AsyncTask<Void, Void, Result>
{
  private DecodeListener listener;
  private ImageSource source;
  /**
   * Set by cancelDecode before cancel(true), and checked in onPostExecute so a cancelled task
   * never reaches the listener.
   */
  private boolean cancelled = false;
  private Bitmap bitmap;

  public DecodeTask(ImageSource source, DecodeListener listener) { this.source = source;
    this.listener = listener;
  }

  public void cancelDecode()
  {
    this.cancelled = true;
    cancel(true);
  }

  protected Result doInBackground(Void[] objects) {
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(this.source));
    MultiFormatReader reader = new MultiFormatReader();
    Hashtable hints = new Hashtable(3);
    hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    // The listener also receives ZXing's result-point callbacks while the frame is being scanned.
    hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, this.listener);
    reader.setHints(hints);
    try {
      long startTime = System.currentTimeMillis();
      Result rawResult = reader.decodeWithState(bitmap);
      // The bitmap is taken only after a successful decode and passed on with the result.
      this.bitmap = this.source.toBitmap();
      long spendTime = System.currentTimeMillis() - startTime;
      Log.d("DecodeThread", "Decode use " + spendTime + "ms");
      return rawResult;
    } catch (ReaderException readerException) {
      // A ReaderException thrown here becomes a null result, which is reported as onDecodeFailed.
      return null;
    }
    finally {
      // Runs after both success and ReaderException, clearing the reader's state.
      reader.reset();
    }
  }

  protected void onPostExecute(Result rawResult) {
    if (this.listener != null)
      if (!this.cancelled)
        if (rawResult == null)
          this.listener.onDecodeFailed(this.source);
        else
          this.listener.onDecodeSuccess(rawResult, this.source, this.bitmap);
  }
}
