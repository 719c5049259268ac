/*
 * Decodes barcodes from an 8-bit luminance plane with ZXing, trying the image as given and then a
 * copy turned a quarter turn clockwise. decode and decodeResult stop at the first single result
 * and build the rotated copy only when the upright pass finds nothing. decodeMany runs both
 * orientations through multiPlane and merges the results into one map keyed by barcode text.
 * multiPlane combines ZXing's multi-barcode reader with a scan of sampled rows. Every call builds
 * its own readers and hints, so calls share no state.
 */
package de.tk.automaterial;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.oned.MultiFormatOneDReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BarcodeDecoder
{
    static String decode(byte[] lum, int w, int h)
    {
        Result result = decodeResult(lum, w, h);

        return (result == null ? null : result.getText());
    }

    static Result decodeResult(byte[] lum, int w, int h)
    {
        // The long cast keeps w * h from overflowing. Because lum.length is an int, passing this
        // check also guarantees that w * h fits in an int for the allocation below.
        if (w <= 0 || h <= 0 || lum.length < (long)w * h)
            return null;

        Result result = decodePlane(lum, w, h);
        if (result != null)
            return result;

        // Pixel (x, y) lands in row x, column h-1-y of an h-wide plane, which is a clockwise
        // quarter turn. With w=3 and h=2, pixel (0,0) goes to index 1, the top-right corner.
        byte[] turned = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                turned[x * h + (h - 1 - y)] = lum[y * w + x];

        return decodePlane(turned, h, w);
    }

    static List<Result> decodeMany(byte[] lum, int w, int h)
    {
        // Keyed by text so both orientations and both scanning methods add each code only once, in
        // first-found order.
        LinkedHashMap<String, Result> found = new LinkedHashMap<>();

        if (w <= 0 || h <= 0 || lum == null || lum.length < (long)w * h)
            return new ArrayList<>();

        multiPlane(lum, w, h, found);

        byte[] turned = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                turned[x * h + (h - 1 - y)] = lum[y * w + x];

        multiPlane(turned, h, w, found);

        return new ArrayList<>(found.values());
    }

    private static void multiPlane(byte[] lum, int w, int h, Map<String, Result> found)
    {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(lum, w, h, 0, 0, w, h, false);

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        try {
            Result[] rs = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
            for (Result r : rs) {
                // Caps the result at 16 distinct texts, counted across both orientations because
                // the map is shared.
                if (found.size() >= 16)
                    break;
                found.putIfAbsent(r.getText(), r);
            }
        } catch (NotFoundException none) {
            /* weiter mit der Zeilenabtastung */
        }

        MultiFormatOneDReader rows = new MultiFormatOneDReader(hints);
        BitArray row = new BitArray(w);

        // Samples about 220 rows, with rows at least 2 apart. For h=1080, step is 4 and rows 2, 6,
        // 10 and so on are read.
        int step = Math.max(2, h / 220);
        Map<String, Integer> hits = new HashMap<>();

        for (int y = step / 2; y < h && found.size() < 16; y += step) {
            try {
                // getBlackRow reuses the row array and throws NotFoundException when the row has
                // no usable contrast.
                row = bitmap.getBlackRow(y, row);

                // The second attempt reads the reversed row, so a code lying upside down in this
                // orientation can still decode.
                for (int attempt = 0; attempt < 2; attempt++) {
                    try {
                        Result r = rows.decodeRow(y, row, hints);
                        // A row result is only accepted once the same text has come from three
                        // sampled rows, which filters one-off misreads. The counts are local, so
                        // they restart for the rotated plane.
                        int n = hits.merge(r.getText(), 1, Integer::sum);
                        if (n >= 3)
                            found.putIfAbsent(r.getText(), r);
                        break;
                    } catch (ReaderException noRow) {
                        if (attempt == 0)
                            row.reverse();
                    }
                }
            } catch (NotFoundException ignore) {
                /* Zeile ohne messbaren Strichkontrast */
            } finally {
                // Clears the reader's state before the next row, including after a failed or
                // skipped row.
                rows.reset();
            }
        }
    }

    private static Result decodePlane(byte[] lum, int w, int h)
    {
        MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(lum, w, h, 0, 0, w, h, false);

        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return null;
        }
    }
}
