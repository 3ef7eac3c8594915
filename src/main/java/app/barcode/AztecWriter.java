/*
 * Renders text as an Aztec symbol in a bit matrix of a requested size. Hints choose the character
 * set, the error-correction percentage and the layer count. The text is turned into bytes in that
 * charset and encoded, and the resulting module grid is enlarged by a whole-number factor and
 * centered. Only the AZTEC format is accepted.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.util.Map;

public final class AztecWriter implements Writer {

    /**
     * Used when no CHARACTER_SET hint is given. Characters this charset cannot map are replaced by
     * String.getBytes during encoding.
     */
    private static final Charset defaultCharset = Charset.forName("ISO-8859-1");

    @Override
    public BitMatrix encode(String contents,
                                   BarcodeFormat format,
                                   int width,
                                   int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents,
                                   BarcodeFormat format,
                                   int width,
                                   int height,
                                   Map<EncodeHintType,?> hints) {

        Charset charset = defaultCharset;
        // Without hints, 33 percent error correction is used and a layer count of 0 is passed to
        // the encoder.
        int eccPercent = 33;
        int layers = 0;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                // Hint values are read through toString, so a String or a Number both work. An
                // unknown charset name or a non-numeric value throws instead of falling back to
                // the default.
                charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
                layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
            }
        }
        return encodeAztec(contents, format, width, height, charset, eccPercent, layers);
    }

    private static BitMatrix encodeAztec(String contents,
                                                BarcodeFormat format,
                                                int width,
                                                int height,
                                                Charset charset,
                                                int eccPercent,
                                                int layers) {
        if (format != BarcodeFormat.AZTEC) {
            throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
        }

        AztecCode aztec = Encoder.encode(contents.getBytes(charset), eccPercent, layers);
        return renderScaled(aztec, width, height);
    }

    private static BitMatrix renderScaled(AztecCode aztec, int width, int height) {
        BitMatrix matrix = aztec.getMatrix();
        if (matrix == null) { 
            throw new IllegalStateException(); 
        }
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // The output is never smaller than the symbol. For a 15x15 matrix and a 100x80 request,
        // the scale is min(6, 5) = 5, and the 75x75 image gets 12 columns of left padding and 2
        // rows of top padding. A request of 0 or below yields a 15x15 output at scale 1.
        int outputWidth = Math.max(width, matrixWidth);
        int outputHeight = Math.max(height, matrixHeight);

        int scale = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
        int leftPadding = (outputWidth - (matrixWidth * scale)) / 2;
        int topPadding = (outputHeight - (matrixHeight * scale)) / 2;

        BitMatrix output =
            new BitMatrix(outputWidth, outputHeight);

        for (int matrixY = 0, outputY = topPadding; matrixY < matrixHeight; matrixY++, outputY += scale) {
            
            for (int matrixX = 0, outputX = leftPadding; matrixX < matrixWidth; matrixX++, outputX += scale) {
                if (matrix.get(matrixX, matrixY)) {
                    
                    // Each dark module becomes a scale-by-scale block. Light modules stay unset
                    // because a new BitMatrix starts all clear.
                    output.setRegion(outputX, outputY, scale, scale);
                }
            }
        }
        return output;
    }

}
