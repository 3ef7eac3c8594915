/*
 * Decodes an Aztec symbol from a binarized image. One detector, built from the image's black
 * matrix, is asked first for an unmirrored and then for a mirrored detection, and each detection
 * is handed to a new decoder. The decoded text, raw bytes and corner points become a Result. When
 * present, a hint supplies a callback that is told each point. Byte segments and the
 * error-correction level are attached as metadata. No state is kept between calls.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import java.util.List;
import java.util.Map;

public final class AztecReader implements Reader {
	@Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        // Same as decoding with no hints, so no point callback is ever notified.
        return decode(image, null);
    }
	@Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
            throws NotFoundException, FormatException {
        Detector detector = new Detector(image.getBlackMatrix());
        DecoderResult decoderResult = null;
        ResultPoint[] points = null;
        NotFoundException notFoundException = null;
        FormatException formatException = null;
        // First try without mirroring, then retry mirrored if nothing was decoded
        try {
            AztecDetectorResult detectorResult = detector.detect(false);
            points = detectorResult.getPoints();
            decoderResult = new Decoder().decode(detectorResult);
        } catch (NotFoundException e) {
            notFoundException = e;
        } catch (FormatException e) {
            formatException = e;
        }
        // A null result means the first attempt threw. The retry reuses the same detector, and
        // points is overwritten by whichever attempt reaches it.
        if (decoderResult == null) {
            try {
                AztecDetectorResult detectorResult = detector.detect(true);
                points = detectorResult.getPoints();
                decoderResult = new Decoder().decode(detectorResult);
            } catch (NotFoundException | FormatException e) {
                // When both attempts fail, the first attempt's exception is rethrown in preference
                // to the retry's, with a not-found failure ahead of a format failure.
                if (notFoundException != null) {
                    throw notFoundException;
                }
                if (formatException != null) {
                    throw formatException;
                }
                throw e;
            }
        }

        if (hints != null) {
            ResultPointCallback callback =
                    (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (callback != null) {
                // Points here come from the attempt whose decode succeeded, because each attempt
                // assigns points before decoding.
                for (ResultPoint point : points) {
                    callback.foundPossibleResultPoint(point);
                }
            }
        }

        Result result = new Result(
                decoderResult.getText(),
                decoderResult.getRawBytes(),
                decoderResult.getNumBits(),
                points,
                BarcodeFormat.AZTEC,
                System.currentTimeMillis());

        // Both metadata entries are optional: a null value leaves its key unset rather than
        // storing null.
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        return result;
    }

	@Override
	public void reset() {
	}

}
