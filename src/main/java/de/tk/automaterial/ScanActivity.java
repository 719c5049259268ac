/*
 * Full-screen camera screen with three uses chosen by Intent extras: return the first decoded
 * barcode, take one photo and return its cache-file path, or keep scanning inventory labels and
 * book each onto a customer list. startCamera opens the camera only in the foreground with a
 * surface and permission. stopCamera releases it on pause or surface loss. Preview frames are
 * decoded one at a time on the worker thread, and outcomes return to the UI thread, where the
 * result flag ends scanning for good.
 */
package de.tk.automaterial;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ScanActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * A single thread, so at most one frame decode or series booking runs at a time. It is shut
     * down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SurfaceHolder surface;
    private Camera camera;
    private Button lamp;
    private TextView seriesStatus;
    /**
     * Non-null only in series mode, and the code tests it to choose series behaviour.
     */
    private SharedPreferences seriesPrefs;
    private AutoSync.Credentials seriesCredentials;
    /**
     * Keeps at most one direct sync thread from syncSeries running.
     */
    private final AtomicBoolean seriesSending = new AtomicBoolean();
    /**
     * lastSeen and lastSeenAt debounce repeated sightings of the same code in series mode.
     */
    private String seriesJob = "", lastSeen = "";
    private int bookedCount, frameWidth, frameHeight;
    private long lastSeenAt;
    /**
     * Volatile because the worker thread reads it in seriesFrame while onResume and onPause change
     * it on the UI thread.
     */
    private volatile boolean foreground;
    /**
     * busy marks a frame being decoded. Once result is true, it blocks camera start, frame
     * handling and further dialogs. torch mirrors the flash state.
     */
    private boolean busy, result, setupMode, photoMode, torch;
    private Button shot;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setupMode = getIntent().getBooleanExtra("setupMode", false);
        // FLAG_SECURE keeps the setup screen out of screenshots and screen recordings.
        if (setupMode) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        photoMode = getIntent().getBooleanExtra("photoMode", false);
        String listId = getIntent().getStringExtra("seriesJob");
        if (listId != null && !listId.isEmpty()) {
            seriesJob = listId;
            seriesPrefs = getSharedPreferences("auto_material", MODE_PRIVATE);
            seriesCredentials = new AutoSync.Credentials(seriesPrefs);
            // Restores the running booked count after recreation, paired with onSaveInstanceState.
            if (saved != null) bookedCount = saved.getInt("seriesBooked", 0);
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView preview = new SurfaceView(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preview.getHolder().addCallback(this);
        TextView prompt = new TextView(this);
        String label = getIntent().getStringExtra("prompt");
        prompt.setText(photoMode
                ? "Etikett und Nummern ins Bild halten"
                : (label == null ? "Barcode scannen" : label) + "\nNur den gew\u00fcnschten Code ins Bild halten.");
        if (seriesPrefs != null) {
            prompt.setText("Inventarnummern im Serienscan \u00b7 " + label
                    + "\nJeweils ein Inventaretikett ins Bild halten.");
        }
        prompt.setTextColor(Color.WHITE);
        prompt.setTextSize(17);
        prompt.setGravity(Gravity.CENTER);
        prompt.setBackgroundColor(0xbb123b36);
        prompt.setPadding(12, 21, 12, 21);
        if (seriesPrefs == null) {
            root.addView(prompt, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        } else {
            LinearLayout heading = new LinearLayout(this);
            heading.setOrientation(LinearLayout.VERTICAL);
            heading.addView(prompt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            seriesStatus = new TextView(this);
            seriesStatus.setGravity(Gravity.CENTER);
            seriesStatus.setPadding(12, 10, 12, 10);
            seriesStatus.setTextColor(Color.WHITE);
            seriesStatus.setTextSize(15);
            seriesStatus.setBackgroundColor(0xe6123b36);
            // A polite live region lets screen readers announce each new booking status.
            seriesStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            seriesStatus.setText(bookedCount + " gebucht \u00b7 Bereit");
            heading.addView(seriesStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(heading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        controls.setBackgroundColor(0xbb123b36);
        lamp = new Button(this);
        lamp.setText("Licht an");
        lamp.setAllCaps(false);
        lamp.setEnabled(false);
        lamp.setOnClickListener(v -> toggleLamp());
        controls.addView(lamp);
        if (photoMode) {
            shot = new Button(this);
            shot.setText("Foto aufnehmen");
            shot.setAllCaps(false);
            shot.setEnabled(false);
            shot.setOnClickListener(v -> capture());
            controls.addView(shot);
        }
        Button cancel = new Button(this);
        cancel.setText(seriesPrefs == null ? "Abbrechen" : "Fertig");
        cancel.setAllCaps(false);
        cancel.setOnClickListener(v -> finish());
        controls.addView(cancel);
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        // Request code 7 is matched in onRequestPermissionsResult. When permission is already
        // granted, onResume and the surface callbacks start the camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("seriesBooked", bookedCount);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] granted) {
        super.onRequestPermissionsResult(code, names, granted);
        if (code != 7) return;
        // An empty or denied result ends the screen through the unavailable dialog.
        if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            unavailable("Die Kamera ist nicht freigegeben. Du kannst den Barcode manuell eingeben.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        startCamera();
    }

    @Override
    protected void onPause() {
        // Cleared before stopping, so an in-flight seriesFrame on the worker stops booking.
        foreground = false;
        stopCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running decode or booking and drops any queued ones.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { surface = holder; startCamera(); }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surface = holder;
        // Repeated calls do no harm, because startCamera returns while a camera is open.
        startCamera();
    }

    /**
     * The camera must stop before the surface it draws into is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { surface = null; stopCamera(); }

    /**
     * Opens the first back camera and chooses preview and photo sizes, focus mode and torch
     * support, then starts the preview. Any failure releases the camera and ends the screen
     * through unavailable.
     */
    private void startCamera() {
        if (!foreground || surface == null || camera != null || result || isFinishing()
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int chosen = -1;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { chosen = i; break; }
            }
            if (chosen < 0) {
                unavailable("Keine R\u00fcckkamera gefunden. Bitte den Barcode manuell eingeben.");
                return;
            }
            camera = Camera.open(chosen);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = rotation == Surface.ROTATION_90 ? 90
                    : rotation == Surface.ROTATION_180 ? 180
                    : rotation == Surface.ROTATION_270 ? 270 : 0;
            // Compensates for sensor versus screen rotation. With a sensor at 90, display rotation
            // 0 gives 90, 90 gives 0, and 270 gives (90 - 270 + 360) % 360 = 180.
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = null;
            long bestPixels = Long.MAX_VALUE;
            // Picks the supported preview size whose pixel count is nearest 920,000. For example,
            // 1280x720 (921,600, off by 1,600) beats 1920x1080 (off by 1,153,600).
            long target = 920_000L;
            for (Camera.Size candidate : parameters.getSupportedPreviewSizes()) {
                long pixels = (long) candidate.width * candidate.height;
                long difference = Math.abs(pixels - target);
                if (difference < bestPixels) {
                    bestPixels = difference;
                    previewSize = candidate;
                }
            }
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }
            if (photoMode) {
                Camera.Size photoSize = null;
                long bestDistance = Long.MAX_VALUE;
                // The photo target is 4,500,000 pixels. For example, 2592x1944 (5,038,848, off by
                // 538,848) beats 2560x1440 (3,686,400, off by 813,600).
                long photoTarget = 3_000L * 1_500L;
                for (Camera.Size candidate : parameters.getSupportedPictureSizes()) {
                    long distance = Math.abs((long) candidate.width * candidate.height - photoTarget);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        photoSize = candidate;
                    }
                }
                if (photoSize != null) parameters.setPictureSize(photoSize.width, photoSize.height);
                parameters.setJpegQuality(96);
                // JPEG rotation adds display rotation to sensor orientation, so a sensor at 90
                // with the display at 90 gives 180.
                parameters.setRotation((info.orientation + degrees) % 360);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous picture focus needs no trigger. Plain auto focus gets one autoFocus call
            // after the preview starts.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            // Reads back the size the camera accepted rather than trusting previewSize, since
            // frames and buffers must match it.
            Camera.Size opened = camera.getParameters().getPreviewSize();
            frameWidth = opened.width;
            frameHeight = opened.height;
            List<String> flashModes = parameters.getSupportedFlashModes();
            torch = false;
            lamp.setText("Licht an");
            // A newly opened camera starts with the torch off, so the state and the label reset
            // here.
            lamp.setEnabled(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH));
            camera.setPreviewDisplay(surface);
            // NV21 uses 12 bits per pixel, so 1280x720 needs 921,600 * 12 / 8 = 1,382,400 bytes.
            int bufferSize = frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            if (!photoMode) {
                // Two buffers let the camera fill one while the other is decoded. frame hands each
                // buffer back after use, and without that the preview callbacks stop. Photo mode
                // registers no frame callback.
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.setPreviewCallbackWithBuffer(this::frame);
            }
            camera.startPreview();
            // The photo button is enabled only once the preview runs, and capture disables it
            // again.
            if (shot != null) shot.setEnabled(true);
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())) {
                try {
                    camera.autoFocus((ignored, current) -> { });
                } catch (RuntimeException ignored) {
                    // An autofocus failure does not stop scanning.
                }
            }
        } catch (Exception exception) {
            // Releases a half-opened camera before the dialog is shown.
            stopCamera();
            unavailable("Kamera konnte nicht ge\u00f6ffnet werden. Bitte den Barcode manuell eingeben.");
        }
    }

    /**
     * Setting result first means the dialog shows at most once and the camera is not restarted. OK
     * or cancel finishes the screen.
     */
    private void unavailable(String message) {
        if (result || isFinishing()) return;
        result = true;
        new AlertDialog.Builder(this)
                .setTitle("Kamera nicht verf\u00fcgbar")
                .setMessage(message)
                .setPositiveButton("OK", (dialog, ignored) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void frame(byte[] data, Camera source) {
        // Drops frames from a released or replaced camera, and all frames after a result.
        if (source != camera || data == null || result) return;
        // While a decode runs, the buffer goes straight back, so frames are skipped rather than
        // queued.
        if (busy) { source.addCallbackBuffer(data); return; }
        busy = true;
        // Copies the size now, because a later startCamera may change the fields before the worker
        // runs.
        int width = frameWidth, height = frameHeight;
        worker.execute(() -> {
            Result detected = null;
            try { detected = BarcodeDecoder.decodeResult(data, width, height); }
            catch (RuntimeException ignored) { }
            String text = detected == null ? null : detected.getText();
            String format = detected == null ? "" : detected.getBarcodeFormat().name();
            // Series mode books on the worker thread. It then updates the counter on the UI thread
            // and requeues the buffer so scanning continues.
            if (seriesPrefs != null) {
                RdSeries.Booking booking = seriesFrame(text);
                runOnUiThread(() -> {
                    busy = false;
                    // A camera stopped in the meantime gets no buffer back.
                    if (source != camera || result || isFinishing()) return;
                    // A null booking means there is nothing to report (no code, a debounced
                    // sighting, or the screen in the background), so the status line stays as it
                    // is.
                    if (booking != null) {
                        if (booking.booked) bookedCount++;
                        seriesStatus.setText(bookedCount + " gebucht \u00b7 " + booking.text);
                    }
                    try { source.addCallbackBuffer(data); } catch (RuntimeException ignored) { }
                });
                return;
            }
            runOnUiThread(() -> {
                busy = false;
                if (source != camera || result || isFinishing()) return;
                if (text != null) {
                    result = true;
                    // A setup QR outside setup mode is shown as a hint and not returned. result
                    // stays true, so the dialog closes the screen.
                    if (!setupMode && ServerSetup.isSetupCode(text)) {
                        new AlertDialog.Builder(this)
                                .setTitle("Einrichtungs-QR erkannt")
                                .setMessage("Bitte unter Server \u2192 Einrichtungs-QR scannen verwenden.")
                                .setPositiveButton("OK", (dialog, ignored) -> finish())
                                .setOnCancelListener(dialog -> finish())
                                .show();
                        return;
                    }
                    // format is the ZXing BarcodeFormat name, for example CODE_128.
                    setResult(RESULT_OK, new Intent().putExtra("code", text).putExtra("format", format));
                    finish();
                    return;
                }
                // No code was found, so the buffer is requeued for the next frame.
                try { source.addCallbackBuffer(data); } catch (RuntimeException ignored) { }
            });
        });
    }

    /**
     * Runs on the worker thread. It returns null when there is nothing to show, and otherwise a
     * Booking whose text becomes the status line.
     */
    private RdSeries.Booking seriesFrame(String scanned) {
        if (!foreground || scanned == null) return null;
        String parsed = RdSeries.normalize(scanned);
        // All non-inventory codes share the signature "?", so a wrong label is reported once
        // rather than on every frame.
        String signature = parsed.isEmpty() ? "?" : parsed;
        long now = SystemClock.elapsedRealtime();
        // Each sighting refreshes lastSeenAt, so a label held in view with frames every 300 ms is
        // handled once. It is processed again only after a gap of 1.2 s or more, for example seen
        // at 0 ms and next at 1,300 ms, and a second booking is then refused as already listed.
        boolean repeated = signature.equals(lastSeen) && now - lastSeenAt < 1_200L;
        lastSeen = signature;
        lastSeenAt = now;
        if (repeated) return null;
        if (parsed.isEmpty()) {
            return new RdSeries.Booking(false, "Nur Inventaretiketten werden hier gebucht.");
        }
        try {
            RdSeries.Booking result;
            // The read-modify-write of the stored state runs under AutoSync.STORE so it cannot
            // interleave with other holders of that lock.
            synchronized (AutoSync.STORE) {
                // Rechecked under the lock, because onPause may have run while this thread waited.
                if (!foreground) return null;
                // Booking requires the stored credentials to match and fleet_initial to be unset.
                if (!seriesCredentials.matches(seriesPrefs)
                        || seriesPrefs.getBoolean("fleet_initial", false)) {
                    throw new IOException("Zuerst den Serverstand dieses Fahrzeugs abrufen.");
                }
                if (LoadSync.unresolved(seriesPrefs)) {
                    throw new IOException("Offene Ladebuchungen bitte zuerst synchronisieren.");
                }
                // With no saved state, the default has no active list, so book throws the
                // changed-list error.
                JSONObject mutable = new JSONObject(seriesPrefs.getString(
                        "state", "{\"stock\":[],\"jobs\":[],\"active\":null}"));
                result = RdSeries.book(mutable, seriesJob, parsed);
                if (result.booked) {
                    String json = mutable.toString();
                    // Caps the saved JSON at 1,750,000 UTF-8 bytes, and a booking that would
                    // exceed this is not saved.
                    if (json.getBytes(StandardCharsets.UTF_8).length > 1_750_000) {
                        throw new IOException("Speichergrenze erreicht.");
                    }
                    // commit writes synchronously and returns false on failure, which turns into
                    // an unbooked result.
                    if (!seriesPrefs.edit()
                            .putString("state", json)
                            .putBoolean("dirty", true)
                            .commit()) {
                        throw new IOException("Speichern auf dem Handy fehlgeschlagen.");
                    }
                }
            }
            // Sync starts outside the lock, once the state is saved.
            if (result.booked) syncSeries();
            return result;
        } catch (Exception exception) {
            // Every failure, including the checks above, becomes an unbooked result showing the
            // exception message.
            return new RdSeries.Booking(false, "Nicht gebucht: " + exception.getMessage());
        }
    }

    /**
     * Schedules background sync. It also drains at once on a new thread when work is pending, no
     * drain is running and the active network is validated.
     */
    private void syncSeries() {
        Context app = getApplicationContext();
        AutoSync.schedule(app, seriesPrefs);
        if (!AutoSync.pending(seriesPrefs) || !seriesSending.compareAndSet(false, true)) return;
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null || !capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            // Releases the flag taken by compareAndSet when no usable network is found.
            seriesSending.set(false);
            return;
        }
        new Thread(() -> {
            try { AutoSync.drain(seriesPrefs, network); }
            finally {
                seriesSending.set(false);
                AutoSync.schedule(app, seriesPrefs);
            }
        }, "fahrzeugbestand-serienscan-sync").start();
    }

    /**
     * Takes one JPEG. On success it writes the image to a temp file in the cache directory and
     * returns the absolute path as photoPath.
     */
    private void capture() {
        if (camera == null || result || !photoMode) return;
        // Disabled so one press takes one picture. startCamera enables it again.
        shot.setEnabled(false);
        try {
            camera.takePicture(null, null, (jpeg, source) -> {
                // After pausing or finishing, the picture is dropped.
                if (!foreground || isFinishing()) return;
                if (jpeg == null) {
                    unavailable("Das Foto konnte nicht aufgenommen werden.");
                    return;
                }
                File file = null;
                try {
                    file = File.createTempFile("label-", ".jpg", getCacheDir());
                    try (OutputStream output = new FileOutputStream(file)) {
                        output.write(jpeg);
                    }
                } catch (IOException exception) {
                    // Removes a partly written file before reporting the error.
                    if (file != null) file.delete();
                    unavailable("Das Foto konnte nicht gespeichert werden.");
                    return;
                }
                result = true;
                setResult(RESULT_OK, new Intent().putExtra("photoPath", file.getAbsolutePath()));
                finish();
            });
        } catch (RuntimeException exception) {
            unavailable("Das Foto konnte nicht aufgenommen werden.");
        }
    }

    private void toggleLamp() {
        if (camera == null) return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(torch
                    ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            // torch flips only after setParameters succeeds, so the label keeps matching the
            // flash. Failures are ignored.
            torch = !torch;
            lamp.setText(torch ? "Licht aus" : "Licht an");
        } catch (RuntimeException ignored) { }
    }

    /**
     * Clears the field before releasing, so frame and the posted UI runnables see the camera as
     * gone. A second call finds null and does nothing.
     */
    private void stopCamera() {
        Camera previous = camera;
        camera = null;
        if (previous == null) return;
        try {
            // Removing the callback first stops frames arriving for a camera that is about to be
            // released.
            previous.setPreviewCallbackWithBuffer(null);
            previous.stopPreview();
        } catch (RuntimeException ignored) { }
        previous.release();
    }
}
