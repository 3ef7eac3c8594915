/*
 * Checks AztecWriter and AztecReader against each other using ZXing types. A matrix is painted
 * into ARGB pixels, binarized with HybridBinarizer and decoded. The tests cover text with a
 * non-ASCII letter, a mirrored image, result point callbacks and metadata, and output scaling and
 * padding. They also cover hints given as text or numbers, refusal of other formats, and an image
 * with no code.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** Aztec codes written by AztecWriter read back through AztecReader. */
public class AztecCodecTest {
    /**
     * The é lies outside ASCII, so the round trip also tests the character set used for encoding.
     */
    private static final String TEXT = "EHealthpay café 0912345678";

    /** The image of a matrix, black on white, optionally mirrored left to right. */
    private static BinaryBitmap image(BitMatrix m, boolean mirror) {
        int w = m.getWidth(), h = m.getHeight();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The pixel array is row-major, y * w + x. Mirroring reads column w-1-x, so output
                // column 0 takes the matrix's last column.
                px[y * w + x] = m.get(mirror ? w - 1 - x : x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
    }

    @Test
    public void textRoundTripsAlsoMirroredAndReportsPoints() throws Exception {
        // The symbol is scaled by a whole factor inside a 200 by 200 matrix, as sizesAndHints
        // checks for other sizes.
        BitMatrix m = new AztecWriter().encode(TEXT, BarcodeFormat.AZTEC, 200, 200);
        List<ResultPoint> seen = new ArrayList<>();
        // The callback adds every point the reader reports, so seen can be counted against the
        // result's points.
        Map<DecodeHintType, ?> hints = Collections.singletonMap(
                DecodeHintType.NEED_RESULT_POINT_CALLBACK, (ResultPointCallback) seen::add);
        Result r = new AztecReader().decode(image(m, false), hints);
        assertEquals(TEXT, r.getText()); // ISO-8859-1 by default: "é" survives
        assertEquals(BarcodeFormat.AZTEC, r.getBarcodeFormat());
        // Every result point also reached the callback, one call each.
        assertEquals(r.getResultPoints().length, seen.size());
        assertTrue(r.getResultMetadata().containsKey(ResultMetadataType.ERROR_CORRECTION_LEVEL));
        // The mirrored image decodes to the same text with no hints given.
        assertEquals(TEXT, new AztecReader().decode(image(m, true)).getText());
    }

    @Test
    public void sizesAndHints() {
        AztecWriter w = new AztecWriter();
        // A 0 by 0 request yields the bare symbol at one pixel per module, which is what n
        // measures.
        BitMatrix base = w.encode(TEXT, BarcodeFormat.AZTEC, 0, 0); // never below the code's size
        int n = base.getWidth();
        assertTrue(n > 0 && base.getHeight() == n);
        // whole-number scale fitting both sides (2 here), the rest split as padding
        BitMatrix out = w.encode(TEXT, BarcodeFormat.AZTEC, 3 * n + 7, 2 * n + 4);
        // Example with n = 19: the matrix is 64 by 42, and the scale is min(64/19, 42/19) = min(3,
        // 2) = 2. The horizontal leftover is 64-38 = 26, so the left padding is 13 = (19+7)/2, and
        // the top padding is (42-38)/2 = 2.
        assertEquals(3 * n + 7, out.getWidth());
        assertEquals(2 * n + 4, out.getHeight());
        int left = (n + 7) / 2;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // Checks the lower-right pixel of each 2x2 block: module (x,y) starts at (left+2x,
                // 2+2y), and +1 stays inside the block.
                assertEquals(base.get(x, y), out.get(left + 2 * x + 1, 2 + 2 * y + 1));
            }
        }
        // Three pixels that must be white: the column just left of the symbol, the column just
        // right of it at left+2n, and row 1 in the top padding.
        assertFalse(out.get(left - 1, n) || out.get(left + 2 * n, n) || out.get(n, 1));
        // hints are read from their text: compact 2 layers is 19 modules; more correction, more modules
        assertEquals(19, w.encode("A", BarcodeFormat.AZTEC, 0, 0,
                Collections.singletonMap(EncodeHintType.AZTEC_LAYERS, "-2")).getWidth());
        // An error correction of 80 needs more check words than the default, so the symbol comes
        // out wider than n.
        assertTrue(w.encode(TEXT, BarcodeFormat.AZTEC, 0, 0,
                Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, 80)).getWidth() > n);
        try {
            // Any format but AZTEC is refused with IllegalArgumentException.
            w.encode(TEXT, BarcodeFormat.QR_CODE, 100, 100);
            fail("only Aztec");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test(expected = NotFoundException.class)
    public void imageWithoutCodeIsNotFound() throws Exception {
        // A new BitMatrix has every bit clear, so the image is plain white with no symbol to find.
        new AztecReader().decode(image(new BitMatrix(120, 120), false));
    }
}
