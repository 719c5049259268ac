/*
 * Checks inventory numbers and renders them as Code 128 barcodes that must fit a given width, and
 * converts label millimetres to printer dots.
 */
package de.tk.automaterial;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Collections;

final class RdLabel {
    /**
     * Whole-string match: "RD" followed by 1 to 32 digits. "RD0042" passes, while "rd42" and
     * "RD42A" fail.
     */
    static boolean rd(String value) {
        return value != null && value.matches("RD[0-9]{1,32}");
    }

    static int dots(int millimeters) {
        // Assumes 203 dots per inch. For 50 mm, 10150 / 25.4 = 399.6, which rounds to 400.
        return Math.round(millimeters * 203 / 25.4f);
    }

    static BitMatrix symbol(String value, int width, int height) throws WriterException {
        if (!rd(value)) {
            throw new IllegalArgumentException("Nur eine g\u00fcltige Inventarnummer kann gedruckt werden.");
        }
        BitMatrix matrix = new Code128Writer().encode(
                value,
                BarcodeFormat.CODE_128,
                width,
                height,
                Collections.singletonMap(EncodeHintType.MARGIN, 24)
        );
        // ZXing widens the matrix when the symbol plus its margin exceeds the requested width.
        if (matrix.getWidth() > width) {
            throw new IllegalArgumentException("F\u00fcr diese Inventarnummer ein breiteres Etikett verwenden.");
        }
        return matrix;
    }
}
