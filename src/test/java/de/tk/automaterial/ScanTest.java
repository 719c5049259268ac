/*
 * Drives ScanActivity through Robolectric's camera shadow and builds label photos for the photo
 * path. Synthetic NV21 preview frames are drawn from ZXing-encoded symbols and pushed through the
 * camera's preview callback, and show() waits on the activity's busy flag before results are read.
 * MainActivity starts the scanner for a result, so each test takes the started intent, runs
 * ScanActivity with it via scanner(), and hands the result back with receiveResult. Photo tests
 * instead answer an image request with a JPEG written by labelPhoto().
 */
package de.tk.automaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** ScanActivity on Robolectric's camera stand-in, and label photos read by PhotoLabel. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest extends AppTest {
    static final int OK = DialogInterface.BUTTON_POSITIVE;

    /**
     * Callers position the matrix by its own width and height rather than by the requested size.
     */
    static BitMatrix symbol(String text, BarcodeFormat format, int width, int height) throws Exception {
        return new MultiFormatWriter().encode(text, format, width, height);
    }

    /** A camera preview frame (NV21) whose luminance shows the symbol on white. */
    static byte[] frame(String text, BarcodeFormat format, int width, int height) throws Exception {
        // NV21 holds a full-size luminance plane followed by interleaved chroma at quarter
        // resolution, hence width*height*3/2 bytes; a 640×480 frame needs 460800 bytes, the first
        // 307200 being luminance.
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 255);
        // Chroma is set to the neutral 128 so the frame is grey-scale; luminance stays 255 (white)
        // except where dark modules are written as 0.
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // QR symbols are square at two thirds of the frame height (320 px in a 480-high frame);
        // linear codes span four fifths of the width and a third of the height, e.g. 512×160 in
        // 640×480.
        int size = format == BarcodeFormat.QR_CODE ? height * 2 / 3 : height / 3;
        BitMatrix bars = symbol(text, format, format == BarcodeFormat.QR_CODE ? size : width * 4 / 5, size);
        // Centring uses the matrix's actual size: a 512-wide symbol in a 640-wide frame starts at
        // x = 64.
        int left = (width - bars.getWidth()) / 2, top = (height - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++)
            for (int x = 0; x < bars.getWidth(); x++)
                if (bars.get(x, y)) nv21[(top + y) * width + left + x] = 0;
        return nv21;
    }

    /** Starts ScanActivity with the intent MainActivity made, on a back camera. */
    ScanActivity scanner(Intent intent, boolean withCamera) {
        // Camera permission is granted before the activity is built, and the camera list is
        // cleared so each call sees only the camera configured here.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.clearCameraInfo();
        if (withCamera) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // A single back camera with id 0 and 90° orientation; with withCamera false none
            // exists and the test expects the "Kamera nicht verfügbar" dialog.
            back.orientation = 90;
            ShadowCamera.addCameraInfo(0, back);
        }
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // The surface callback is invoked directly on the first SurfaceView's holder so the
        // activity continues as though its preview surface had been created; idle() then runs the
        // posted work.
        scan.surfaceCreated(views(scan.getWindow().getDecorView(), SurfaceView.class).get(0).getHolder());
        idle();
        return scan;
    }

    /** The camera delivers one preview frame; waits until the activity has handled it. */
    static void show(ScanActivity scan, String text, BarcodeFormat format) throws Exception {
        // The private fields camera and busy are read by reflection, so renaming either breaks
        // these tests; the frame is built at the camera's configured preview size.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, format, size.width, size.height));
        // Returns once busy is false, after which a finished single scan or an updated series
        // status can be asserted.
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(scan, "busy"));
    }

    @Test public void singleScanReturnsCodeAndFormatAndMainActivityBooksIt() throws Exception {
        start();
        click("Gerät mit Inventarnummer scannen");
        // MainActivity launches the scanner for a result; the test takes that intent, with its
        // prompt extra, and starts ScanActivity with it itself.
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals("Inventaretikett scannen", request.getStringExtra("prompt"));
        ScanActivity scan = scanner(request, true);
        show(scan, "RD108792", BarcodeFormat.CODE_128);
        assertTrue(scan.isFinishing());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("CODE_128", result.getStringExtra("format"));
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, result);
        idle();
        assertTrue(screen().startsWith("RD108792 · Herstellerbarcode"));
        ScanActivity setup = scanner(request, true);
        // A setup QR read in single-scan mode is expected to open the setup dialog instead of
        // returning RESULT_OK.
        show(setup, "FZSETUP1:https://localhost:1#" + "k".repeat(32), BarcodeFormat.QR_CODE);
        assertEquals("Einrichtungs-QR erkannt", String.valueOf(shadowOf(dialog()).getTitle()));
        assertTrue(shadowOf(setup).getResultCode() != Activity.RESULT_OK);
        scanner(request, false);
        assertEquals("Kamera nicht verfügbar", String.valueOf(shadowOf(dialog()).getTitle()));
    }

    @Test public void seriesScanBooksInventoryLabelsOnce() throws Exception {
        putState(JobsTest.STOCK);
        start();
        page("Kundenlisten");
        click("Neue Kundenliste anlegen");
        type("Kunde oder Auftrag", "Alpha");
        press(OK);
        click("Serienscan für Inventarnummern starten");
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        ScanActivity scan = scanner(request, true);
        // The second TextView in the scanner's layout holds the running series status; the index
        // ties the test to the view order.
        android.widget.TextView status = views(scan.getWindow().getDecorView(), android.widget.TextView.class).get(1);
        show(scan, "RD1", BarcodeFormat.CODE_128);
        assertEquals("1 gebucht · RD1 · Firewall gebucht", status.getText().toString());
        // The first repeat of RD1 comes with no clock change and produces no duplicate message;
        // the next status is the rejection of 4260, since only inventory labels are booked here,
        // and the count stays 1.
        show(scan, "RD1", BarcodeFormat.CODE_128);
        show(scan, "4260", BarcodeFormat.CODE_128);
        assertEquals("1 gebucht · Nur Inventaretiketten werden hier gebucht.", status.getText().toString());
        show(scan, "RD2", BarcodeFormat.CODE_128);
        // RD2's second reading comes after the system clock moves 1300 ms forward; this time it is
        // reported as already on the list, with the count at 2.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1300));
        show(scan, "RD2", BarcodeFormat.CODE_128);
        assertEquals("2 gebucht · RD2 steht schon auf dieser Liste.", status.getText().toString());
        views(scan.getWindow().getDecorView(), android.widget.Button.class).stream()
            .filter(b -> b.getText().toString().equals("Fertig")).findFirst().get().performClick();
        // The scanner's own result code is passed back with no data; MainActivity then reports
        // both booked items as taken out.
        shadowOf(app).receiveResult(request, shadowOf(scan).getResultCode(), null);
        idle();
        assertTrue(page().contains("2 Stück entnommen"));
    }

    @Test public void photoModeReturnsPathThatMainActivityReadsAndDeletes() throws Exception {
        start();
        click("Gerät vom Foto erfassen");
        // Confirming this dialog with the positive button starts the scanner for a photo.
        press(OK);
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        ScanActivity scan = scanner(request, true);
        views(scan.getWindow().getDecorView(), android.widget.Button.class).stream()
            .filter(b -> b.getText().toString().equals("Foto aufnehmen")).findFirst().get().performClick();
        Intent result = shadowOf(scan).getResultIntent();
        // Photo mode returns a file path in photoPath rather than a code, and the file must exist
        // when the result arrives.
        File photo = new File(result.getStringExtra("photoPath"));
        assertTrue(photo.isFile());
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, result);
        alerted("Foto nicht lesbar");
        // The captured frame is not readable as a label, yet MainActivity must still delete the
        // photo file after the "Foto nicht lesbar" alert.
        assertFalse(photo.exists());
    }

    /** A label photo as a JPEG: the given codes stacked, Code 128 unless they are 13 digits. */
    static Uri labelPhoto(String... codes) throws Exception {
        // Each code gets a 300-px band in a 1200-px-wide white bitmap, so three codes give
        // 1200×900.
        Bitmap label = Bitmap.createBitmap(1200, 300 * codes.length, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(label);
        android.graphics.Paint ink = new android.graphics.Paint();
        for (int i = 0; i < codes.length; i++) {
            // Exactly thirteen digits select EAN-13, e.g. "4006381333931"; anything else,
            // including "S/N: SN12345", is encoded as Code 128 text.
            BarcodeFormat format = codes[i].matches("[0-9]{13}") ? BarcodeFormat.EAN_13 : BarcodeFormat.CODE_128;
            BitMatrix bars = symbol(codes[i], format, 1000, 160);
            // Linear symbols repeat in every row, so only row 0 is read; each dark module becomes
            // a 1-px black bar from y 70 to 230 of its band, shifted 100 px right.
            for (int x = 0; x < bars.getWidth(); x++)
                if (bars.get(x, 0)) canvas.drawRect(100 + x, 300 * i + 70, 101 + x, 300 * i + 230, ink);
        }
        // Saved as a JPEG at quality 95 in a temporary file and returned as a file URI for the
        // tests to hand back as the picked image.
        File file = File.createTempFile("label", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) { label.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        return Uri.fromFile(file);
    }

    @Test public void deviceFromLabelPhotoIsReviewedAndSaved() throws Exception {
        start();
        click("Gerät vom Foto erfassen");
        press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button takes the image route; answering with the label photo's URI gives
        // MainActivity the JPEG to read.
        answer(Activity.RESULT_OK, new Intent().setData(labelPhoto("RD108792", "4006381333931", "S/N: SN12345")));
        // The review dialog can appear only after further work, so the test polls for its title.
        waitFor(() -> dialog() != null && "Etikett prüfen".contentEquals(shadowOf(dialog()).getTitle()));
        assertEquals("RD108792", field("Inventarnummer").getText().toString());
        assertEquals("4006381333931", field("Herstellerbarcode").getText().toString());
        // The "S/N: " prefix is expected to be dropped; saving then stores SN12345 as the first
        // stock entry's serial.
        assertEquals("SN12345", field("Seriennummer").getText().toString());
        type("Materialbezeichnung", "Router");
        press(OK);
        assertEquals("SN12345", state().getJSONArray("stock").getJSONObject(0).getString("serial"));
        click("Gerät vom Foto erfassen");
        press(DialogInterface.BUTTON_NEUTRAL);
        answer(Activity.RESULT_OK, new Intent().setData(labelPhoto("RD1", "RD2")));
        waitFor(() -> dialog() != null && "Etikett prüfen".contentEquals(shadowOf(dialog()).getTitle()));
        // Two inventory labels in one photo still open the review dialog, with a warning about
        // several inventory numbers.
        assertTrue(screen().contains("Mehrere Inventarnummern erkannt"));
    }

    @Test public void fieldScansFillOnlyTheirFieldAndSecondPhotoOffersNewValues() throws Exception {
        start();
        click("Codes manuell eingeben");
        choose("Gerät mit Inventarnummer");
        type(0, "RD108792");
        press(OK);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Each row: button, scanned text, field label, expected value; prefixes such as "MODEL: "
        // and "S/N: " are stripped and a dash-separated MAC is rewritten with colons.
        String[][] scans = {{"Modell scannen", "MODEL: GS108", "Modell", "GS108"}, {"Seriennummer scannen", "S/N: 4XY77", "Seriennummer", "4XY77"},
            {"MAC-Adresse scannen", "00-11-22-33-44-55", "MAC-Adresse", "00:11:22:33:44:55"}};
        for (String[] scan : scans) {
            click(scan[0]);
            scanned(scan[1]);
            assertEquals(scan[3], field(scan[2]).getText().toString());
        }
        click("MAC-Adresse scannen");
        // A URL scanned into the MAC field must leave the earlier MAC in place and set an error on
        // the field.
        scanned("https://example.com");
        assertTrue(field("MAC-Adresse").getError() != null && field("MAC-Adresse").getText().toString().equals("00:11:22:33:44:55"));
        click("Barcodes / Typenschild vom Foto übernehmen");
        press(DialogInterface.BUTTON_NEUTRAL);
        answer(Activity.RESULT_OK, new Intent().setData(labelPhoto("RD108792", "S/N: 9ZZ88")));
        // A later label photo with a different serial offers the new value beside the current one.
        waitFor(() -> screen().contains("Seriennummer: 9ZZ88 (bisher: 4XY77)"));
    }
}
