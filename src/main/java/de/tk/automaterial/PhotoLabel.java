/*
 * Reads label fields from a photo given as a file or a content Uri, using ZXing barcode results
 * and Tesseract OCR. read loads a downscaled, EXIF-oriented bitmap and decodes barcodes from its
 * luminance. When fewer than three distinct texts come back, it retries on slightly rotated copies
 * and on crops, then seeds a LabelFields from the barcodes and the recovered stack values. OCR
 * then reads the RD line from a crop next to a matching model barcode, and reads the label text in
 * several orientations and zones, keeping the candidate with the higher textScore. finish attaches
 * RD suggestions and a JPEG preview only when no barcode gave the RD.
 */
package de.tk.automaterial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/** Reads label fields from a photo using barcode decoding and offline OCR. */
final class PhotoLabel {
    /**
     * After subsampled decoding the long edge is scaled down to this exact size, e.g. 3600x2700
     * becomes 2800x2100.
     */
    private static final int MAX_LONG_EDGE_PX = 2800;
    /**
     * Decoded-text count at which the rotated and cropped barcode retries stop early.
     */
    private static final int FULL_PLAUSIBLE_BARCODE_TOTAL = 4;
    /**
     * Cap applied by addCodes to the retry passes only; the initial pass fills the map without
     * this limit.
     */
    private static final int MAX_ACCEPTED_BARCODE_TOTAL = 16;

    /**
     * The file wins over the uri when both are given. Opening or decoding failures throw
     * IOException, while OCR failures are swallowed so barcode results still come back.
     */
    static LabelFields read(Context context, Uri uri, File file) throws IOException {
        final Bitmap original = bitmap(context, uri, file);
        try {
            // Keyed by decoded text, so the same code found by several passes is kept once.
            // Insertion order puts initial results first, and seed iterates them in that order.
            LinkedHashMap<String, Result> decoded = new LinkedHashMap<>();
            byte[] luminance = luminance(original);
            // The initial results are kept apart because only their coordinates match the
            // unrotated original, which rdRegion and the stack recovery rely on.
            List<Result> initialBarcodes = BarcodeDecoder.decodeMany(luminance, original.getWidth(), original.getHeight());
            NetgearStack.Fields verifiedStack =
                    NetgearStack.recover(luminance, original.getWidth(), original.getHeight(), initialBarcodes);
            for (Result result : initialBarcodes) {
                decoded.putIfAbsent(result.getText(), result);
            }
            // Retries run only when fewer than three distinct texts were found.
            if (decoded.size() < 3) {
                int image = Math.max(original.getWidth(), original.getHeight());
                for (int angle : new int[]{-6, 6}) {
                    Matrix matrix = new Matrix();
                    // Never upscales: with a 2800 px long edge the scale is 2300/2800, about 0.82,
                    // and images at or below 2300 px keep scale 1.
                    float scale = 2300f / image;
                    matrix.setScale(Math.min(1f, scale), Math.min(1f, scale));
                    matrix.postRotate(angle);
                    Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                    try {
                        // Retry passes exclude UPC-E results, which the initial pass does not
                        // filter.
                        addCodes(decoded, decode(rotated), false);
                    } finally {
                        if (rotated != original) {
                            rotated.recycle();
                        }
                    }
                    // If the -6 degree pass already reaches four texts, the +6 pass is skipped.
                    if (decoded.size() >= FULL_PLAUSIBLE_BARCODE_TOTAL) {
                        break;
                    }
                }
                // A longEdge of 0 makes focus use scale 1, so these are plain crops of the three
                // zones.
                for (int region = 0; region < 3 && decoded.size() < FULL_PLAUSIBLE_BARCODE_TOTAL; region++) {
                    Bitmap crop = focus(original, region, 0);
                    try {
                        addCodes(decoded, decode(crop), false);
                    } finally {
                        if (crop != original) {
                            crop.recycle();
                        }
                    }
                }
            }
            // Barcode-only baseline; an OCR candidate replaces it only with a strictly higher
            // textScore.
            LabelFields fields = seed(decoded.values(), verifiedStack);

            // Collected outside the OCR try so that lines gathered before an OCR failure still
            // reach finish.
            RdHandwriting.Picks rdSuggestions = new RdHandwriting.Picks();
            byte[] preview = null;
            TessBaseAPI tess = null;
            try {
                tess = new TessBaseAPI();
                // init receives the parent of the tessdata folder; if it returns false, all OCR is
                // skipped and fields stay barcode-only.
                if (tess.init(language(context).getAbsolutePath(), "eng")) {
                    tess.setVariable("user_defined_dpi", "175");
                    // RD OCR runs only when barcodes gave no RD and no conflicting RD values.
                    if (fields.barcodeRd().isEmpty() && !fields.conflictingRd()) {
                        // Returns the original itself when no usable crop exists; the identity
                        // checks below rely on this.
                        Bitmap rdImage = rdRegion(original, initialBarcodes);
                        try {
                            // The preview is taken from the same image that is OCRed: the crop, or
                            // the whole photo.
                            preview = thumbnail(rdImage);
                            // Limits recognition to R, D and digits for the RD passes; it is reset
                            // in finally so the later label-text passes read all characters.
                            tess.setVariable("tessedit_char_whitelist", "RD0123456789");
                            try {
                                if (rdImage != original) {
                                    // Cropped RD area: try several thresholds and a slight rotation.
                                    rdLine(tess, rdImage, 206, 0, rdSuggestions);
                                    // The second pass uses a lower threshold and a 3 degree tilt;
                                    // the third, lower still, runs only while fewer than two
                                    // suggestions exist.
                                    rdLine(tess, rdImage, 182, 3, rdSuggestions);
                                    if (rdSuggestions.values().size() < 2) {
                                        rdLine(tess, rdImage, 158, 3, rdSuggestions);
                                    }
                                } else if (original.getWidth() > original.getHeight() * 1.2) {
                                    // No crop found: only a landscape photo is read as a whole.
                                    rdLine(tess, rdImage, 182, 0, rdSuggestions);
                                    // Retries with a higher threshold only if the first
                                    // whole-photo pass produced nothing.
                                    if (rdSuggestions.values().isEmpty()) {
                                        rdLine(tess, rdImage, 206, 0, rdSuggestions);
                                    }
                                }
                            } finally {
                                tess.setVariable("tessedit_char_whitelist", "");
                            }
                        } finally {
                            if (rdImage != original) {
                                rdImage.recycle();
                            }
                        }
                    }

                    // Try the label text in all four orientations until model, serial and MAC are known.
                    for (int degrees : new int[]{0, 270, 90, 180}) {
                        // Quarter turns need no filtering, so the rotated copy is created without
                        // it.
                        Bitmap rotated = original;
                        if (degrees != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(degrees);
                            rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
                        }
                        try {
                            // Single-block mode is tried only upright. Rotated images get sparse-text
                            // mode alone.
                            for (int mode : degrees == 0
                                    ? new int[]{TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT, TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK}
                                    : new int[]{TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT}) {
                                tess.setPageSegMode(mode);
                                tess.setImage(rotated);
                                // Each pass starts from a fresh barcode seed, so text from
                                // different passes is never merged; only one whole candidate
                                // survives.
                                LabelFields candidate = seed(decoded.values(), verifiedStack);
                                candidate.accept(tess.getUTF8Text());
                                // Clears the image before the next setImage so results do not
                                // carry over between passes.
                                tess.clear();
                                // The strict comparison lets earlier passes win ties, so upright
                                // text beats 270, then 90, then 180 degrees.
                                if (textScore(candidate) > textScore(fields)) {
                                    fields = candidate;
                                }
                            }
                        } finally {
                            if (rotated != original) {
                                rotated.recycle();
                            }
                        }
                        // Further orientations are skipped once model, serial and MAC are all
                        // present.
                        if (!fields.model.isEmpty() && !fields.serial.isEmpty() && !fields.mac.isEmpty()) {
                            break;
                        }
                    }
                    if (fields.model.isEmpty() || fields.serial.isEmpty() || fields.mac.isEmpty()) {
                        // Fall back to magnified text zones of the upright photo.
                        for (int region = 0; region < 3; region++) {
                            // Zones are magnified towards 1400 px wide, capped at 1.7: in a 1200
                            // px wide photo, zone 1 is 600 px wide, 1400/600 is 2.33, so 1.7 is
                            // used.
                            Bitmap crop = focus(original, region, 1400);
                            try {
                                tess.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
                                tess.setImage(crop);
                                LabelFields candidate = seed(decoded.values(), verifiedStack);
                                candidate.accept(tess.getUTF8Text());
                                tess.clear();
                                if (textScore(candidate) > textScore(fields)) {
                                    fields = candidate;
                                }
                            } finally {
                                if (crop != original) {
                                    crop.recycle();
                                }
                            }
                            if (!fields.model.isEmpty() && !fields.serial.isEmpty() && !fields.mac.isEmpty()) {
                                break;
                            }
                        }
                    }
                }
            } catch (RuntimeException | LinkageError | IOException ignored) {
                // OCR is optional; keep what the barcodes produced.
            } finally {
                // end releases the native engine even after a failure or an init that returned
                // false.
                if (tess != null) {
                    tess.end();
                }
            }
            // finish may build a thumbnail of the original, so it must run before the outer
            // finally recycles it.
            return finish(fields, rdSuggestions, original, preview);
        } finally {
            original.recycle();
        }
    }

    /**
     * With no barcode RD, the RD lines found in the label text are offered into the picks from the
     * RD passes, and the merged picks replace fields.rdSuggestions. With a barcode RD, suggestions
     * and preview are left untouched.
     */
    private static LabelFields finish(
            LabelFields fields, RdHandwriting.Picks rdSuggestions, Bitmap original, byte[] preview) {
        if (fields.barcodeRd().isEmpty()) {
            for (String line : fields.rdSuggestions.values()) {
                rdSuggestions.offer(line);
            }
            fields.rdSuggestions = rdSuggestions;
            // Without an RD crop the preview shows the whole photo.
            if (preview == null) {
                preview = thumbnail(original);
            }
            fields.rdPreview = preview;
        }
        return fields;
    }

    /**
     * Each call opens a new stream, because bitmap reads the photo three times: bounds, pixels,
     * EXIF.
     */
    private static InputStream open(Context context, Uri uri, File file) throws IOException {
        InputStream input = file != null
                ? new FileInputStream(file)
                : context.getContentResolver().openInputStream(uri);
        if (input == null) {
            // openInputStream may return null for some providers; this becomes an IOException like
            // other read failures.
            throw new IOException("Foto nicht lesbar.");
        }
        return input;
    }

    /**
     * Decodes at a power-of-two sample size, scales down to MAX_LONG_EDGE_PX, then applies the
     * EXIF orientation so the result is upright.
     */
    private static Bitmap bitmap(Context context, Uri uri, File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = open(context, uri, file)) { BitmapFactory.decodeStream(input, null, bounds); }
        // Non-positive bounds mean the stream was not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Fotoformat nicht lesbar.");
        }
        int sample = 1;
        // Halves until the long edge is at most 3900: for 8000 px, 8000/2 is 4000 and still too
        // big, so the sample becomes 4 and decoding gives 2000 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 3900) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded;
        try (InputStream input = open(context, uri, file)) { decoded = BitmapFactory.decodeStream(input, null, options); }
        if (decoded == null) {
            throw new IOException("Fotoformat nicht lesbar.");
        }
        int width = decoded.getWidth();
        int height = decoded.getHeight();
        int longEdge = Math.max(width, height);
        if (longEdge > MAX_LONG_EDGE_PX) {
            Bitmap scaled = Bitmap.createScaledBitmap(
                    decoded,
                    Math.max(1, width * MAX_LONG_EDGE_PX / longEdge),
                    Math.max(1, height * MAX_LONG_EDGE_PX / longEdge),
                    true);
            // createScaledBitmap may return the input unchanged; recycling it then would free the
            // result.
            if (scaled != decoded) {
                decoded.recycle();
                decoded = scaled;
            }
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // Unreadable EXIF leaves ORIENTATION_NORMAL, so the photo is used as decoded.
        try (InputStream input = open(context, uri, file)) { orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation); }
        catch (IOException | RuntimeException ignored) { }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            // Transpose and transverse are a quarter turn followed by a horizontal mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
            // Normal, undefined and unknown orientations return the decoded bitmap without
            // copying.
            default: return decoded;
        }
        Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        if (oriented != decoded) {
            decoded.recycle();
        }
        return oriented;
    }

    private static List<Result> decode(Bitmap bitmap) {
        return BarcodeDecoder.decodeMany(luminance(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Builds one gray byte per pixel in row-major order for the barcode decoder, reading one row
     * at a time so only a single row buffer is held.
     */
    private static byte[] luminance(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] luminance = new byte[width * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int color = row[x];
                int alpha = color >>> 24;
                // Mostly transparent pixels count as white.
                int gray = alpha < 64 ? 255
                        : ((((color >> 16) & 255) * 299) + (((color >> 8) & 255) * 587) + ((color & 255) * 114)) / 1000;
                luminance[y * width + x] = (byte) gray;
            }
        }
        return luminance;
    }

    /**
     * Ranks OCR candidates: RD 3, serial, MAC and model 2 each, maker and vendor 1 each, for at
     * most 11. A conflicting RD counts 0, so RD alone (3) beats maker plus vendor (2).
     */
    private static int textScore(LabelFields fields) {
        return (fields.conflictingRd() || fields.rd.isEmpty() ? 0 : 3)
                + (fields.serial.isEmpty() ? 0 : 2)
                + (fields.mac.isEmpty() ? 0 : 2)
                + (fields.model.isEmpty() ? 0 : 2)
                + (fields.maker.isEmpty() ? 0 : 1)
                + (fields.vendor().isEmpty() ? 0 : 1);
    }

    /**
     * Returns the directory above tessdata, which is the path TessBaseAPI.init expects.
     */
    private static File language(Context context) throws IOException {
        // Copies the bundled OCR language data into app storage once.
        File dataDirectory = new File(context.getFilesDir(), "ocr-4.1");
        File tessdata = new File(dataDirectory, "tessdata");
        // Checking isDirectory again after mkdirs fails covers the folder being created in
        // between.
        if (!tessdata.isDirectory() && !tessdata.mkdirs() && !tessdata.isDirectory()) {
            throw new IOException("OCR-Speicher nicht verfügbar.");
        }
        File target = new File(tessdata, "eng.traineddata");
        if (!target.isFile()) {
            // The asset is copied to a temporary file and renamed, so an interrupted copy never
            // leaves a partial eng.traineddata that would be skipped next time.
            File temporary = File.createTempFile("eng-", ".tmp", tessdata);
            try {
                try (InputStream input = context.getAssets().open("eng.traineddata");
                        OutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                }
                if (!temporary.renameTo(target)) {
                    throw new IOException("OCR-Daten konnten nicht geladen werden.");
                }
            } finally {
                // Removes a leftover temporary file after a failed copy or rename; after a
                // successful rename the temporary name no longer exists.
                temporary.delete();
            }
        }
        return dataDirectory;
    }

    /**
     * Scales so the long edge is at most 1000 px without upscaling, e.g. 2800x2100 becomes
     * 1000x750, then encodes as JPEG quality 86.
     */
    private static byte[] thumbnail(Bitmap bitmap) {
        float scale = Math.min(1f, 1000f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap preview = Bitmap.createScaledBitmap(
                bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)),
                true);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            preview.compress(Bitmap.CompressFormat.JPEG, 86, output);
            return output.toByteArray();
        } finally {
            if (preview != bitmap) {
                preview.recycle();
            }
        }
    }

    /**
     * Uses the first CODE_128 barcode whose text equals the model constant, ignoring case, and
     * treats its first two result points as the ends of the bar.
     */
    private static Bitmap rdRegion(Bitmap source, List<Result> barcodes) {
        for (Result barcode : barcodes) {
            if (barcode.getBarcodeFormat() != BarcodeFormat.CODE_128 || !NetgearStack.MODEL.equalsIgnoreCase(barcode.getText())) {
                continue;
            }
            ResultPoint[] points = barcode.getResultPoints();
            if (points == null || points.length < 2 || points[0] == null || points[1] == null) {
                continue;
            }
            float left = Math.min(points[0].getX(), points[1].getX());
            float width = Math.abs(points[0].getX() - points[1].getX());
            float y = (points[0].getY() + points[1].getY()) / 2f;
            // Rejects bars narrower than 90 px, bars without at least 1.25 bar widths of room to
            // their left, and points outside the image.
            if (width < 90f || left < width * 1.25 || left + width >= source.getWidth() || y >= source.getHeight()) {
                continue;
            }
            // The RD area lies above and left of the model barcode, sized relative to its width.
            int cropLeft = Math.max(0, Math.round(left - 2.44f * width));
            int cropRight = Math.min(source.getWidth(), Math.round(left - 0.024f * width));
            int cropTop = Math.max(0, Math.round(y - 1.37f * width));
            int cropBottom = Math.min(source.getHeight(), Math.round(y - 0.65f * width));
            // Crops below 120x48 px, usually from clamping at the image edge, are skipped in
            // favour of the next barcode.
            if (cropRight - cropLeft < 120 || cropBottom - cropTop < 48) {
                continue;
            }
            return Bitmap.createBitmap(source, cropLeft, cropTop, cropRight - cropLeft, cropBottom - cropTop);
        }
        // No usable barcode: the caller gets the source itself and reads the whole photo only if
        // it is landscape.
        return source;
    }

    /**
     * Produces one OCR line per call and hands the raw text to picks.line, so repeated calls with
     * other thresholds or angles add more suggestions.
     */
    private static void rdLine(
            TessBaseAPI tess, Bitmap source, int threshold, int angle, RdHandwriting.Picks picks) {
        // Scale to at most 1000 px wide and binarize before OCR.
        int width = source.getWidth();
        int height = source.getHeight();
        float scale = Math.min(1f, 1000f / width);
        Bitmap scaled = Bitmap.createScaledBitmap(
                source,
                Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)),
                true);
        int targetWidth = scaled.getWidth();
        int targetHeight = scaled.getHeight();
        int[] pixels = new int[targetWidth * targetHeight];
        scaled.getPixels(pixels, 0, targetWidth, 0, 0, targetWidth, targetHeight);
        // The pixels are already copied, so the scaled copy can be freed, but not when
        // createScaledBitmap returned the source unchanged.
        if (scaled != source) {
            scaled.recycle();
        }
        // RdHandwriting.raster turns the pixels into the binarized image using the given
        // threshold.
        Bitmap image = Bitmap.createBitmap(RdHandwriting.raster(pixels, threshold), targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        // White margin around the text; wider when the text is rotated.
        int rotationMargin = angle == 0 ? 0 : Math.round(targetWidth * 0.04f);
        // For a 483 px wide line at angle 3, the margin is 19 and the clearance 49 px, keeping
        // rotated corners inside the canvas.
        int clearance = 30 + rotationMargin;
        Bitmap centered = Bitmap.createBitmap(targetWidth + 2 * clearance, targetHeight + 2 * clearance, Bitmap.Config.ARGB_8888);
        try {
            android.graphics.Canvas canvas = new android.graphics.Canvas(centered);
            canvas.drawColor(Color.WHITE);
            if (angle != 0) {
                // Rotate the text by the given angle in degrees around the canvas center.
                canvas.rotate(angle, centered.getWidth() / 2f, centered.getHeight() / 2f);
            }
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(image, clearance, clearance, paint);
            // Treat the image as a single raw text line.
            tess.setPageSegMode(TessBaseAPI.PageSegMode.PSM_RAW_LINE);
            tess.setImage(centered);
            picks.line(tess.getUTF8Text());
            tess.clear();
        } finally {
            image.recycle();
            centered.recycle();
        }
    }

    /**
     * Adding stops once the map holds 16 texts, and putIfAbsent keeps the earlier result when the
     * same text recurs.
     */
    private static void addCodes(
            java.util.Map<String, Result> decoded, List<Result> barcodes, boolean includeUpcE) {
        for (Result barcode : barcodes) {
            // UPC-E results are skipped unless explicitly included.
            if (!includeUpcE && barcode.getBarcodeFormat() == BarcodeFormat.UPC_E) {
                continue;
            }
            if (decoded.size() >= MAX_ACCEPTED_BARCODE_TOTAL) {
                continue;
            }
            decoded.putIfAbsent(barcode.getText(), barcode);
        }
    }

    /**
     * Zone 0 covers 7–95% of the width and 13–88% of the height; zone 1 is the right half and zone
     * 2 the left 64%, both over 18–82% of the height.
     */
    private static Bitmap focus(Bitmap source, int region, int longEdge) {
        int left = source.getWidth() * (region == 0 ? 7 : region == 1 ? 50 : 0) / 100;
        int right = source.getWidth() * (region == 0 ? 95 : region == 1 ? 100 : 64) / 100;
        int top = source.getHeight() * (region == 0 ? 13 : 18) / 100;
        int bottom = source.getHeight() * (region == 0 ? 88 : 82) / 100;
        int width = Math.max(1, right - left);
        int height = Math.max(1, bottom - top);
        Matrix matrix = new Matrix();
        // The scale stays between 1 and 1.7, so a longEdge of 0 or anything below the zone width
        // leaves the crop unscaled.
        float scale = Math.min(1.7f, Math.max(1f, longEdge / (float) width));
        matrix.setScale(scale, scale);
        return Bitmap.createBitmap(source, left, top, width, height, matrix, true);
    }

    /**
     * Each call builds a new LabelFields; the stack values are applied after all barcodes.
     */
    private static LabelFields seed(Collection<Result> barcodes, NetgearStack.Fields verifiedStack) {
        LabelFields fields = new LabelFields();
        // Starts from the number of distinct barcode texts and adds one for each recovered stack
        // value not among them: two barcodes, one matching the stack serial, give 2 + 0 + 1 = 3.
        fields.decodedCount = barcodes.size();
        for (Result barcode : barcodes) {
            fields.acceptBarcode(barcode.getText(), barcode.getBarcodeFormat().name());
        }
        if (verifiedStack != null) {
            // Count recovered stack values that are not already among the decoded barcodes.
            boolean includedSerial = false;
            boolean includedMac = false;
            for (Result barcode : barcodes) {
                includedSerial |= barcode.getText().equalsIgnoreCase(verifiedStack.serial);
                // MACs are compared after passing each barcode text through LabelFields.mac, so a
                // barcode holding the MAC in another spelling still counts as included.
                includedMac |= verifiedStack.mac.equals(LabelFields.mac(barcode.getText()));
            }
            if (!includedSerial) {
                fields.decodedCount++;
            }
            if (!includedMac) {
                fields.decodedCount++;
            }
            fields.acceptVerifiedStack(verifiedStack.serial, verifiedStack.mac);
        }
        return fields;
    }
}
