/*
 * Recovers a serial number and a MAC address from a camera frame of one specific switch label. It
 * starts from the model's Code 128 barcode and exactly one valid UPC-A or EAN-13 code already
 * found by an earlier decode. The position of the model barcode fixes a crop below it. The crop is
 * contrast-boosted and then read row by row with a Code 128 reader at several shear angles. Values
 * seen on enough rows are paired into a 13-character serial with a 12-character hex value beneath
 * it, and a result is returned only when exactly one such pair exists.
 */
package de.tk.automaterial;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NetgearStack {
    /**
     * Matched against Code 128 results without regard to case.
     */
    static final String MODEL = "GS724TP-300EUS";

    static final class Fields {
        final String serial, mac;

        Fields(final String serial, final String mac) {
            this.serial = serial;
            this.mac = mac;
        }
    }

    private static boolean primaryProduct(final Result result) {
        final BarcodeFormat format = result.getBarcodeFormat();
        return format == BarcodeFormat.UPC_A || format == BarcodeFormat.EAN_13;
    }

    static Fields recover(
            final byte[] luminance,
            final int width,
            final int height,
            final List<Result> primaryResults) {
        // The long cast keeps width * height from overflowing int before it is compared with the
        // buffer length.
        if (width <= 0 || height <= 0 || luminance.length < (long) width * height) return null;
        Result model = null;
        final List<Result> products = new ArrayList<>();
        // If several results match the model, the last one wins; product codes count only when
        // DeviceCodes.gtin returns a non-empty value.
        for (final Result result : primaryResults) {
            if (result.getBarcodeFormat() == BarcodeFormat.CODE_128
                    && MODEL.equalsIgnoreCase(result.getText())) {
                model = result;
            }
            if (primaryProduct(result) && !DeviceCodes.gtin(result.getText()).isEmpty()) {
                products.add(result);
            }
        }
        // No model code, or zero or several product codes, makes the layout ambiguous, so nothing
        // is returned.
        if (model == null || products.size() != 1) return null;
        final ResultPoint[] modelPoints = model.getResultPoints();
        final ResultPoint[] productPoints = products.get(0).getResultPoints();
        if (modelPoints == null
                || modelPoints.length < 2
                || modelPoints[0] == null
                || modelPoints[1] == null
                || productPoints == null
                || productPoints.length < 2
                || productPoints[0] == null
                || productPoints[1] == null) {
            return null;
        }
        final double modelLeft = Math.min(modelPoints[0].getX(), modelPoints[1].getX());
        final double modelRight = Math.max(modelPoints[0].getX(), modelPoints[1].getX());
        final double modelWidth = modelRight - modelLeft;
        final double modelY = (modelPoints[0].getY() + modelPoints[1].getY()) / 2.0f;
        final double globalColumnX = (productPoints[0].getX() + productPoints[1].getX()) / 2.0f;
        final double globalColumnY = (productPoints[0].getY() + productPoints[1].getY()) / 2.0f;
        // The geometry checks need a model barcode at least 90 px wide. The product code's center
        // must lie at least 0.7 model widths left of the model's left edge. For example, with left
        // 400 and right 600 (width 200), the product center must be at x ≤ 260 and within 270 px
        // of modelY.
        if (modelWidth < 90.0
                || modelLeft - globalColumnX < modelWidth * 0.7
                || Math.abs(globalColumnY - modelY) > modelWidth * 1.35
                || modelRight >= width
                || modelY < 0.0
                || modelY >= height) {
            return null;
        }

        // Continuing that example with modelY 300, the crop is x 300 to 694 and y 328 to 538,
        // which is 394 by 210 px.
        final int x = Math.max(0, (int) (modelLeft - modelWidth * 0.5));
        final int ix2 = Math.min(width, (int) (modelRight + modelWidth * 0.47));
        final int y = Math.max(0, (int) (modelY + modelWidth * 0.14));
        final int iy2 = Math.min(height, (int) (modelY + modelWidth * 1.19));
        final int cw = ix2 - x;
        final int ch = iy2 - y;
        // Crops outside 100 to 1400 px wide or 45 to 1200 px tall are rejected, which also bounds
        // the work done by sharpen and scan.
        if (cw < 100 || ch < 45 || cw > 1400 || ch > 1200) return null;
        final byte[] contrast = sharpen(luminance, width, height, x, y, cw, ch);
        // Shears in rows per column, tried in this order; the first that yields a pair ends the
        // search.
        final double[] skews = {0.0, 0.035, -0.035, 0.068, -0.068};
        for (final double skew : skews) {
            final Fields fields = scan(
                    contrast,
                    cw,
                    ch,
                    x,
                    y,
                    modelY,
                    (modelLeft + modelRight) / 2.0,
                    modelWidth,
                    skew);
            if (fields != null) return fields;
        }
        return null;
    }

    /** Boosts local contrast of a crop against its 7x7 box mean, using a summed-area table. */
    private static byte[] sharpen(
            final byte[] source,
            final int sourceWidth,
            final int sourceHeight,
            final int x,
            final int y,
            final int width,
            final int height) {
        // The table has an extra zero row and column, so summed at (iy, ix) is the sum of all crop
        // pixels above row iy and left of column ix.
        final byte[] result = new byte[width * height];
        final int[] summed = new int[(width + 1) * (height + 1)];
        for (int iy = 1; iy <= height; iy++) {
            int rowSum = 0;
            for (int ix = 1; ix <= width; ix++) {
                final int value = source[(y + iy - 1) * sourceWidth + x + ix - 1] & 255;
                rowSum += value;
                summed[iy * (width + 1) + ix] = summed[(iy - 1) * (width + 1) + ix] + rowSum;
            }
        }
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                // The window is clipped at the crop edges, and the divisor is the clipped area; at
                // the corner (0,0) it covers 4 by 4, which is 16 pixels.
                final int left = Math.max(0, px - 3);
                final int right = Math.min(width, px + 4);
                final int top = Math.max(0, py - 3);
                final int bottom = Math.min(height, py + 4);
                final int average =
                        (summed[bottom * (width + 1) + right]
                                        - summed[bottom * (width + 1) + left]
                                        - summed[top * (width + 1) + right]
                                        + summed[top * (width + 1) + left])
                                / ((right - left) * (bottom - top));
                final int value = source[(y + py) * sourceWidth + x + px] & 255;
                // Each pixel moves 1.7 times its distance from the local mean and is clamped. A
                // value of 120 with a mean of 100 becomes 154, and 80 with a mean of 100 becomes
                // 46.
                result[py * width + px] =
                        (byte) Math.max(0, Math.min(255, value + (value - average) * 17 / 10));
            }
        }
        return result;
    }

    /**
     * Sums the positions of each row that decoded a value; the means are taken only after at least
     * one note, because a Hit is created together with its first note.
     */
    private static final class Hit {
        int count;
        double x, y;

        void note(final double x, final double y) {
            count++;
            this.x += x;
            this.y += y;
        }

        double meanX() {
            return x / count;
        }

        double meanY() {
            return y / count;
        }
    }

    private static Fields scan(
            final byte[] raw,
            final int width,
            final int height,
            final int offsetX,
            final int offsetY,
            final double modelY,
            final double modelCenterX,
            final double modelWidth,
            final double skew) {
        final byte[] data;
        // Column x reads source row y + (x - width/2) * skew, rounded, and rows that fall outside
        // the crop read as white. With width 400 and skew 0.035, the edge columns shift by 7 rows.
        if (skew == 0.0) {
            data = raw;
        } else {
            data = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    final int source =
                            (int) Math.round(y + (x - width * 0.5) * skew);
                    data[y * width + x] =
                            source < 0 || source >= height
                                    ? (byte) 255
                                    : raw[source * width + x];
                }
            }
        }
        // The sheared crop is passed as a plain luminance plane, and each row is binarized and
        // decoded on its own.
        final HybridBinarizer binarizer =
                new HybridBinarizer(new PlanarYUVLuminanceSource(
                        data, width, height, 0, 0, width, height, false));
        final Code128Reader reader = new Code128Reader();
        final Map<String, Hit> hits = new HashMap<>();
        BitArray row = new BitArray(width);
        for (int y = 1; y < height; y++) {
            try {
                row = binarizer.getBlackRow(y, row);
                final Result result = reader.decodeRow(y, row, null);
                final String value = result.getText();
                // Keeps only 13 uppercase letters or digits, or 12 uppercase hex digits.
                if (!value.matches("[A-Z0-9]{13}|[0-9A-F]{12}")) continue;
                final ResultPoint[] points = result.getResultPoints();
                if (points == null || points.length < 2) continue;
                // Converts the decoded center to frame coordinates. A row is kept only if it lies
                // within 0.3 model widths of the model's center and is 0.54 to 1.6 model widths
                // wide.
                final double centerX = offsetX + (points[0].getX() + points[1].getX()) / 2.0f;
                final double resultWidth = Math.abs(points[1].getX() - points[0].getX());
                if (Math.abs(centerX - modelCenterX) > modelWidth * 0.3
                        || resultWidth < modelWidth * 0.54
                        || resultWidth > modelWidth * 1.6) {
                    continue;
                }
                hits.computeIfAbsent(value, key -> new Hit())
                        .note(centerX, offsetY + y);
            } catch (final ReaderException ignored) {
                // Rows without a readable Code 128 barcode are skipped.
            } finally {
                // Resetting in finally clears the reader's state after failed rows as well as
                // decoded ones.
                reader.reset();
            }
        }
        final List<Map.Entry<String, Hit>> serials = new ArrayList<>();
        for (final Map.Entry<String, Hit> entry : hits.entrySet()) {
            final Hit hit = entry.getValue();
            final String value = entry.getKey();
            // A serial candidate must be seen on at least 4 rows, contain both a letter and a
            // digit, and sit 0.33 to 0.79 model widths below the model barcode.
            if (hit.count < 4
                    || value.length() != 13
                    || !value.matches(".*[A-Z].*")
                    || !value.matches(".*[0-9].*")
                    || hit.meanY() - modelY < modelWidth * 0.33
                    || hit.meanY() - modelY > modelWidth * 0.79) {
                continue;
            }
            // The companion must have 12 characters, which only the hex alternative allows. It
            // must be seen on at least 4 rows, lie 0.12 to 0.46 widths below the serial, and be
            // within 0.2 widths of it horizontally.
            for (final Map.Entry<String, Hit> companion : hits.entrySet()) {
                final Hit info = companion.getValue();
                final double dy = info.meanY() - hit.meanY();
                if (info.count >= 4
                        && companion.getKey().length() == 12
                        && dy >= modelWidth * 0.12
                        && dy <= modelWidth * 0.46
                        && Math.abs(hit.meanX() - info.meanX()) <= modelWidth * 0.2) {
                    serials.add(entry);
                    serials.add(companion);
                }
            }
        }
        // A second serial or a second companion makes the list longer than 2, so only a unique
        // pair is accepted, with the serial first and its companion second.
        if (serials.size() != 2) return null;
        return new Fields(serials.get(0).getKey(), LabelFields.mac(serials.get(1).getKey()));
    }
}
