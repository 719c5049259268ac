/*
 * Runs the whole driver app screen for a vehicle's stock: a JSON state (stock, customer jobs, the
 * active job, plate, mail profiles) is kept in SharedPreferences and mirrored in `state`. Pages
 * are rebuilt in code by `render()`, and stock and job edits go through `change()`, which re-reads
 * the stored JSON, applies the edit to a copy, commits it with a dirty flag and starts a sync. A
 * 4.5-second handler loop plus preference and network callbacks push pending queues, pull server
 * state and poll planning, loading and supply data on worker threads whose results are posted back
 * to the main thread. Scanner, photo and file requests leave through `startActivityForResult`, and
 * `onActivityResult` ties each result back to its form or job through fields such as `pendingRd`,
 * `scanJobId`, `loadScanTour` and `fieldScan`. Server calls use an `AutoSync.Credentials`
 * snapshot, and their results are dropped once that snapshot no longer matches the stored url and
 * token.
 */
package de.tk.automaterial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.common.BitMatrix;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * A blocking server action for `runNetwork`. It runs on a worker thread, its returned string
     * is handed to the completion consumer on the main thread, and any exception it throws is
     * turned into a message there instead.
     */
    interface Network {
        String run() throws Exception;
    }

    /**
     * Request codes for `startActivityForResult`, dispatched in `onActivityResult`. `SCAN_MODEL`
     * through `SCAN_PRODUCT` are tested as one numeric range, so those four values must stay
     * consecutive and no other request code may fall between them.
     */
    private static final int ADD_RD = 101;
    private static final int TAKE = 102;
    private static final int ADD_MANUFACTURER = 103;
    private static final int ADD_BULK = 104;
    private static final int PICK_PHOTO = 105;
    private static final int CAPTURE_PHOTO = 106;
    private static final int PHOTO_FILL_RD = 107;
    private static final int PHOTO_FILL_VENDOR = 108;
    private static final int ADD_UNASSIGNED = 109;
    private static final int EXPORT_LABEL = 110;
    private static final int SERVER_QR = 111;
    private static final int DISPO_PAIR = 112;
    private static final int DISPO_CODE = 113;
    private static final int LOAD_ITEM = 114;
    private static final int LOAD_PDF = 115;
    private static final int SCAN_MODEL = 116;
    private static final int SCAN_SERIAL = 117;
    private static final int SCAN_MAC = 118;
    private static final int SCAN_PRODUCT = 119;
    private static final int CAPTURE_FIELDS = 120;
    private static final int PICK_FIELDS = 121;
    private static final int TAKE_SERIES = 122;
    private static final int RETURN_TO_WAREHOUSE = 123;
    private static final int CHECKED_TOUR_QR = 124;
    private static final int CHECKED_ITEM = 125;
    /**
     * Preference key of the open check-list scan batch. It holds scope (server url), tour, a batch
     * id, the scans array and a submitted flag, and it is read through `checkedBatch`.
     */
    private static final String CHECKED_BATCH = "checked-loading-batch";
    /**
     * Preference key of the last dispatch route that was fetched. The entry is tagged with a
     * credential-hash scope and the day, so it is shown again only for the same server, token and
     * date.
     */
    private static final String DISPO_ROUTE_CACHE = "dispo-itinerary-cache";
    /**
     * Packed ARGB colour ints. `MINT` tints secondary buttons and the selected drawer entry,
     * `GREEN` is used for primary buttons, headings, the toolbar and the system bars, `MUTED` for
     * secondary text and `PAGE` as the page background.
     */
    private static final int MINT = -2494748;
    private static final int GREEN = -15582410;
    private static final int MUTED = -12362923;
    private static final int PAGE = -985614;
    private static final int WHITE = Color.WHITE;
    /**
     * The "auto_material" preference store. It holds the state JSON plus sync keys such as dirty,
     * url, token, revision and the loading and supply queues, which the sync helpers read and
     * write as well.
     */
    private SharedPreferences prefs;
    private ConnectivityManager connectivity;
    /**
     * True between `onStart` and `onStop`. The live loop, network callbacks and worker results
     * check it so nothing is polled or repainted while the screen is hidden.
     */
    private boolean foreground;
    /**
     * Set while `runNetwork` or `photoRead` shows a blocking progress dialog. Buttons built by
     * `btn` ignore clicks and the live pulls skip their work until it is cleared on the main
     * thread.
     */
    private boolean busy;
    /**
     * These flags keep at most one web-pull thread and one push thread running. They are set on
     * the main thread before the worker starts and cleared in the runnable posted back, and a pull
     * is also skipped while a push runs.
     */
    private boolean livePulling;
    private boolean liveSending;

    /**
     * In-memory copy of the JSON stored under "state". `change` and `adoptSavedWebState` compare
     * its `toString()` with the stored string to detect writes made by background sync.
     */
    private JSONObject state;
    /**
     * Last successful /api/plans result, or null before the first success and after the server
     * credentials change. `plansFailed` records whether the most recent poll failed, so a stale
     * list can be shown with an offline note.
     */
    private JSONArray livePlans;
    private LinearLayout plansBox;
    private boolean plansFailed;
    private boolean plansLoading;
    private LinearLayout loadingBox;
    /**
     * Guard so that only one loading-list fetch thread runs at a time.
     */
    private boolean loadingPoll;
    private LinearLayout supplyBody;
    /**
     * `supplyFetching` guards the supply fetch thread. `supplyLastFetch` (elapsed realtime in ms)
     * rate-limits automatic refreshes to one per `SUPPLY_REFRESH_MS`.
     */
    private boolean supplyFetching;
    private long supplyLastFetch;
    /**
     * Badge view of the current page. `render` nulls it and each page recreates it, so
     * `updateSyncBadge` only ever writes to a view that is on screen.
     */
    private TextView syncBadge;
    /**
     * Current pairing with a dispatch page. It is not written to the instance-state bundle, so it
     * is lost when the activity is recreated.
     */
    private LoadSync.Pair dispatchPair;
    /**
     * Receivers waiting for a result from the scanner or photo picker. `onActivityResult` reads
     * and clears them before use, so one request's receiver is never reused for a later result.
     */
    private Consumer<LabelFields> fieldPhoto;
    private Consumer<String> productScan;
    private EditText fieldScan;
    private EditText photoRdInput;
    private EditText photoVendorInput;
    /**
     * Id of the last dispatch scan sent without confirmation. While it is non-empty,
     * `sendDispatch` refuses other ids and the server page offers only a resend of that scan.
     */
    private String dispatchRetryId = "";

    /**
     * `tab` holds the key of the shown page and is normalized through `DriverNavigation.forKey` in
     * `render`. The other strings carry scan context across the scanner activity and are saved in
     * `onSaveInstanceState`.
     */
    private String tab = "Bestand", loadTour = "", loadScanTour = "", supplyStatus = "", pendingRd = "", scanJobId = "", stockQuery = "";
    /**
     * Quantity attached to each check-list scan. It is set to 1 or to a counted value from 1 to
     * 10,000 just before `scan(CHECKED_ITEM)`.
     */
    private int checkedQty = 1;
    /**
     * Tour id, plate key and server url taken from the last accepted check-list QR.
     * `checkedPlateMatches` requires all three to agree with the current loading cache, plate and
     * server before scans are accepted.
     */
    private String checkedQrTour = "";
    private String checkedQrPlate = "";
    private String checkedQrScope = "";
    /**
     * Keys of shelf bins shown expanded. The set survives re-renders, because it is a field, but
     * it is not saved across activity recreation.
     */
    private final Set<String> openedBins = new HashSet<>();
    /**
     * The label export target is remembered here because the document picker answers later, in
     * `onActivityResult`. Both values are also saved with the instance state.
     */
    private String exportRd = "", dispatchRetryCode = "";
    private int exportWidth = 65;
    private Button menuButton;
    /**
     * `drawerHost` is the root frame set as content view. `drawerOverlay` is non-null only while
     * the side menu is attached to it.
     */
    private FrameLayout drawerHost, drawerOverlay;
    private LinearLayout workspaceContent;
    /**
     * Whether the side menu should be open. `render` reads it to reopen the menu after rebuilding
     * the view tree.
     */
    private boolean drawerOpen;
    /**
     * Main-thread handler. Worker threads post their results here, so view and state fields are
     * only touched on the UI thread.
     */
    private final Handler liveHandler = new Handler(Looper.getMainLooper());
    /**
     * Live loop that reposts itself every 4.5 s. Each pass pushes pending queues, pulls server
     * changes and refreshes whichever page is shown.
     */
    private final Runnable liveLoop = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the loop. `onStart` removes any stale callback and
            // posts it again.
            if (!foreground) return;
            kickSync();
            pullWebUpdates();
            if ("Einsatz".equals(tab)) pollPlanning();
            if ("Laden".equals(tab)) refreshLoading();
            // The false argument makes this refresh honour the 15-second throttle in
            // `refreshSupply`.
            if (DriverNavigation.SUPPLY.key.equals(tab)) refreshSupply(false);
            liveHandler.postDelayed(this, 4_500);
        }
    };
    /**
     * Reacts to preference writes, including those made by the sync helpers. The work is posted to
     * `liveHandler` so it runs on the main thread after the write has finished.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (sharedPreferences, key) -> {
        if ("dirty".equals(key) || "sync_blocked".equals(key))
            liveHandler.post(this::updateSyncBadge);
        // A supply signal repaints from the cache at once and then forces a fetch that bypasses
        // the throttle.
        if ("supply_signal".equals(key)) liveHandler.post(() -> {
            if (foreground && DriverNavigation.SUPPLY.key.equals(tab)) {
                paintSupply();
                refreshSupply(true);
            }
        });
        // Any change to the loading queue, its error, notice or pull flag repaints the loading
        // page when it is visible.
        if ("loading_queue".equals(key) || "loading_error".equals(key)
                || "loading_notice".equals(key) || "loading_pull_needed".equals(key))
            liveHandler.post(() -> {
                if ("Laden".equals(tab) && foreground) paintLoading();
            });
    };
    /**
     * When the default network becomes validated, pending queues are pushed and planning is polled
     * at once instead of waiting for the next loop pass.
     */
    private final ConnectivityManager.NetworkCallback reception = new ConnectivityManager.NetworkCallback() {
        @Override public void onCapabilitiesChanged(android.net.Network reachable, NetworkCapabilities current) {
            if (current.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                liveHandler.post(() -> {
                    if (foreground) {
                        kickSync();
                        if ("Einsatz".equals(tab)) pollPlanning();
                    }
                });
        }
    };

    /**
     * Loads the stored state and restores page context. Stored data that cannot be parsed is never
     * overwritten: the user sees a dialog that closes the activity.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(GREEN);
        getWindow().setNavigationBarColor(GREEN);
        prefs = getSharedPreferences("auto_material", MODE_PRIVATE);
        try {
            // Default empty state literal. The same string is used wherever "state" is read, so a
            // missing key always yields empty stock and jobs and no active job.
            state = new JSONObject(prefs.getString("state", "{\"stock\":[],\"jobs\":[],\"active\":null}"));
            // After recreation the per-page context comes back from the bundle, using the keys
            // written in `onSaveInstanceState`.
            if (saved != null) {
                tab = saved.getString("tab", "Bestand");
                loadTour = saved.getString("loadTour", "");
                loadScanTour = saved.getString("loadScanTour", "");
                checkedQty = saved.getInt("checkedQty", 1);
                checkedQrTour = saved.getString("checkedQrTour", "");
                checkedQrPlate = saved.getString("checkedQrPlate", "");
                checkedQrScope = saved.getString("checkedQrScope", "");
                pendingRd = saved.getString("pendingRd", "");
                scanJobId = saved.getString("scanJobId", "");
                stockQuery = saved.getString("stockQuery", "");
                exportRd = saved.getString("exportRd", "");
                exportWidth = saved.getInt("exportWidth", 65);
            }
            // On a fresh start the last cached loading tour is reopened, but only if that cache
            // was fetched for the server url now configured (its local_scope).
            if (saved == null) {
                JSONObject cached = new JSONObject(prefs.getString("loading_cache", "{}"));
                if (cached.optString("local_scope").equals(prefs.getString("url", ""))) loadTour = cached.optString("id");
            }
            render();
        } catch (Exception ex) {
            new AlertDialog.Builder(this).setTitle("Lokaler Bestand nicht lesbar")
                    .setMessage("Die lokalen Daten wurden nicht überschrieben. Bitte den technischen Support kontaktieren.")
                    .setPositiveButton("Schließen", (dialog, which) -> finish()).show();
        }
    }

    /**
     * Starts the live machinery. The loop callback is removed before posting, so repeated
     * `onStart` calls never run two loops in parallel.
     */
    @Override protected void onStart() {
        super.onStart();
        foreground = true;
        prefs.registerOnSharedPreferenceChangeListener(changes);
        connectivity = getSystemService(ConnectivityManager.class);
        // A failing callback registration is ignored. The 4.5-second loop still covers sync
        // without it.
        if (connectivity != null) try { connectivity.registerDefaultNetworkCallback(reception); }
        catch (RuntimeException ex) {}
        liveHandler.removeCallbacks(liveLoop);
        liveHandler.post(liveLoop);
        updateSyncBadge();
    }

    /**
     * Stops the loop and unregisters in reverse order of `onStart`. `foreground` is cleared first
     * so callbacks already posted return early.
     */
    @Override protected void onStop() {
        foreground = false;
        liveHandler.removeCallbacks(liveLoop);
        if (connectivity != null) try { connectivity.unregisterNetworkCallback(reception); }
        catch (RuntimeException ex) {}
        prefs.unregisterOnSharedPreferenceChangeListener(changes);
        super.onStop();
    }

    /**
     * Schedules background sync whenever one of the three queues has pending work. If the screen
     * is visible, idle and on a validated network, it also drains the queues at once on one worker
     * thread bound to that network.
     */
    private void kickSync() {
        if (!AutoSync.pending(prefs) && !LoadSync.pending(prefs) && !SupplySync.pending(prefs)) return;
        // Scheduling happens before the foreground, busy and network checks, so pending work is
        // queued for later even when the immediate drain below is skipped.
        AutoSync.schedule(this, prefs);
        if (!foreground || busy || liveSending || connectivity == null) return;
        android.net.Network reachable = connectivity.getActiveNetwork();
        NetworkCapabilities current = reachable == null ? null : connectivity.getNetworkCapabilities(reachable);
        // Only a network with validated internet access is used. Otherwise the scheduled job and
        // the next loop pass retry.
        if (current == null || !current.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;
        liveSending = true;
        new Thread(() -> {
            // The drains run one after another on the same thread in this order: stock and job
            // state, then loading scans, then supply orders.
            AutoSync.drain(prefs, reachable);
            LoadSync.drain(prefs, reachable);
            SupplySync.drain(prefs, reachable);
            liveHandler.post(() -> {
                liveSending = false;
                if (foreground) {
                    // `hasWindowFocus` is false while a dialog is in front, so the page is not
                    // rebuilt under an open form. The next pull or drain adopts the stored state
                    // later.
                    if (hasWindowFocus()) adoptSavedWebState();
                    updateSyncBadge();
                    // A drain may confirm loading scans, so the loading list is fetched again
                    // while that page is shown.
                    if ("Laden".equals(tab)) refreshLoading();
                }
            });
        }, "fahrzeugbestand-sync-live").start();
    }

    /**
     * Pulls server changes only when nothing local is dirty and no push or other pull is running.
     * The pull itself is delegated to `AutoSync.pullIfClean`, whose failures are ignored until the
     * next pass.
     */
    private void pullWebUpdates() {
        if (!foreground || !hasWindowFocus() || busy || livePulling || liveSending
                || !configured() || connectivity == null || prefs.getBoolean("dirty", false)) return;
        android.net.Network reachable = connectivity.getActiveNetwork();
        NetworkCapabilities current = reachable == null ? null : connectivity.getNetworkCapabilities(reachable);
        if (current == null || !current.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;
        livePulling = true;
        new Thread(() -> {
            try { AutoSync.pullIfClean(prefs); } catch (Exception ignored) {}
            liveHandler.post(() -> {
                livePulling = false;
                // Adoption is skipped while a dialog has focus or a blocking action runs, so a
                // form being filled in is not replaced under the user.
                if (foreground && !busy && hasWindowFocus()) adoptSavedWebState();
            });
        }, "fahrzeugbestand-web-pull").start();
    }

    /**
     * Replaces the in-memory state with the stored one when their serializations differ and
     * re-renders. Stored JSON that cannot be parsed leaves the current state in place.
     */
    private void adoptSavedWebState() {
        String saved = prefs.getString("state", "{\"stock\":[],\"jobs\":[],\"active\":null}");
        // An exact string compare is enough because `change` stores `next.toString()` and keeps
        // the same object in memory. Equal strings mean there is nothing to redraw.
        if (saved.equals(state.toString())) return;
        try {
            state = new JSONObject(saved);
            render();
        } catch (JSONException ignored) {}
    }

    /**
     * Chooses one status line by fixed priority: initial fleet restore, no server, conflict (409),
     * access (401/403), any other block, dirty, clean. For example, sync_blocked 500 with dirty
     * true shows the rejection text, because a block is checked before dirty.
     */
    private void updateSyncBadge() {
        if (syncBadge == null) return;
        int blocked = prefs.getInt("sync_blocked", 0);
        if (prefs.getBoolean("fleet_initial", false))
            syncBadge.setText("Ersteinrichtung: Serverstand zuerst wiederherstellen.");
        else if (!configured()) syncBadge.setText("Nur auf diesem Handy gespeichert.");
        else if (blocked == 409) syncBadge.setText("Serverkonflikt. Lokale Änderungen bleiben erhalten.");
        else if (blocked == 401 || blocked == 403)
            syncBadge.setText("Serverzugang prüfen. Lokale Änderungen bleiben erhalten.");
        else if (blocked != 0)
            syncBadge.setText("Server hat die Sicherung abgelehnt. Lokale Änderungen bleiben erhalten.");
        else if (prefs.getBoolean("dirty", false))
            syncBadge.setText("Lokal gespeichert. Übertragung steht aus.");
        else syncBadge.setText("Keine ausstehenden Änderungen.");
    }

    /**
     * Creates the badge view for the page being built and stores it, so later preference changes
     * update this view.
     */
    private void syncBadge(LinearLayout parent) {
        syncBadge = text("", 14, MUTED, false);
        syncBadge.setPadding(0, dp(3), 0, dp(5));
        parent.addView(syncBadge);
        updateSyncBadge();
    }

    /**
     * Saves the same keys that `onCreate` restores. Fields left out here, such as `dispatchPair`
     * and `openedBins`, start empty after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        out.putString("tab", tab);
        out.putString("loadTour", loadTour);
        out.putString("loadScanTour", loadScanTour);
        out.putInt("checkedQty", checkedQty);
        out.putString("checkedQrTour", checkedQrTour);
        out.putString("checkedQrPlate", checkedQrPlate);
        out.putString("checkedQrScope", checkedQrScope);
        out.putString("pendingRd", pendingRd);
        out.putString("scanJobId", scanJobId);
        out.putString("stockQuery", stockQuery);
        out.putString("exportRd", exportRd);
        out.putInt("exportWidth", exportWidth);
        super.onSaveInstanceState(out);
    }

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(16) = round(44.0) = 44 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable bg(int color, int radius) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(color); result.setCornerRadius(dp(radius)); return result;
    }
    private LinearLayout col() { LinearLayout result = new LinearLayout(this); result.setOrientation(LinearLayout.VERTICAL); return result; }
    /**
     * Text size is given in sp, the unit `TextView.setTextSize(float)` uses. `strong` switches to
     * the bold default typeface.
     */
    private TextView text(String value, int size, int color, boolean strong) {
        TextView item = new TextView(this); item.setText(value); item.setTextSize(size); item.setTextColor(color);
        if (strong) item.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return item;
    }
    private void label(LinearLayout parent, String value, int size, int color, boolean strong) {
        TextView item = text(value, size, color, strong); item.setPadding(0, dp(3), 0, dp(5)); parent.addView(item);
    }

    // Clicks are ignored while a blocking operation is running.
    private Button btn(String value, boolean main, Runnable action) {
        Button button = new Button(MainActivity.this); button.setText(value); button.setAllCaps(false); button.setTextSize(15);
        button.setTextColor(main ? WHITE : GREEN);
        button.setBackgroundTintList(ColorStateList.valueOf(main ? GREEN : MINT)); button.setMinHeight(dp(48));
        button.setOnClickListener(view -> { if (!busy) action.run(); }); return button;
    }

    private void action(LinearLayout parent, String value, boolean main, Runnable action) {
        parent.addView(btn(value, main, action), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a card to the current page body. Only valid after `render` has created `body`.
     */
    private LinearLayout card() {
        return card(body);
    }

    /**
     * White card with rounded corners, inner padding and a 10 dp gap below, added to the given
     * parent and returned for filling.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout result = col();
        result.setBackground(bg(WHITE, 16));
        result.setPadding(dp(16), dp(13), dp(16), dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        parent.addView(result, params);
        return result;
    }

    /**
     * Content column of the current page. It is replaced on every `render`, so closures that call
     * `card()` later add to whichever page is current.
     */
    private LinearLayout body;

    /**
     * Rebuilds the whole view tree for the current tab. Page view references are nulled first, so
     * paint callbacks that arrive afterwards find null and return instead of drawing into detached
     * views.
     */
    private void render() {
        plansBox = null; syncBadge = null; loadingBox = null; supplyBody = null; drawerOverlay = null;
        DriverNavigation selected = DriverNavigation.forKey(tab);
        // Unknown or old tab keys are mapped through `forKey` and written back, so later `tab`
        // comparisons see a normalized key.
        tab = selected.key;
        drawerHost = new FrameLayout(this);
        workspaceContent = col();
        workspaceContent.setBackgroundColor(PAGE);
        drawerHost.addView(workspaceContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(GREEN);
        toolbar.setPadding(dp(6), dp(4), dp(14), dp(4));
        menuButton = toolbarButton("☰", "Seitenmenü öffnen", WHITE, this::showDrawer);
        toolbar.addView(menuButton, new LinearLayout.LayoutParams(dp(54), dp(54)));
        LinearLayout titles = col();
        titles.setPadding(dp(9), 0, 0, 0);
        TextView product = text("Fahrzeugbestand", 12, -3086372, true);
        TextView title = text(selected.title, 23, WHITE, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            title.setAccessibilityHeading(true);
        titles.addView(product); titles.addView(title); toolbar.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        workspaceContent.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = col();
        body.setPadding(dp(12), dp(10), dp(12), dp(14));
        scroll.addView(body); workspaceContent.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The content view is set before the page builders run. They add into `body`, which is
        // already attached under the scroll view.
        setContentView(drawerHost);
        if (selected == DriverNavigation.STOCK) stockPage();
        else if (selected == DriverNavigation.CUSTOMERS) jobsPage();
        else if (selected == DriverNavigation.LOADING) loadingPage();
        else if (selected == DriverNavigation.RETURN) warehouseReturnPage();
        else if (selected == DriverNavigation.SUPPLY) { supplyBody = col(); body.addView(supplyBody); paintSupply(); }
        else serverPage();
        // Rebuilding discards the old overlay, so an open menu is created again on top of the new
        // tree.
        if (drawerOpen) showDrawer();
    }

    /**
     * Toolbar-style button on the theme's borderless background. Unlike `btn`, its click is not
     * blocked by `busy`, so the menu opens even during a blocking action.
     */
    private Button toolbarButton(String value, String description, int color, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(25);
        button.setTextColor(color);
        button.setAllCaps(false);
        button.setContentDescription(description);
        button.setPadding(0, 0, 0, 0);
        TypedValue attrs = new TypedValue();
        if (getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, attrs, true) && attrs.resourceId != 0)
            button.setBackgroundResource(attrs.resourceId);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Builds the side menu as an overlay of a scrim and a scrolling panel. It returns early if the
     * overlay already exists, so two menus never stack.
     */
    private void showDrawer() {
        if (drawerOverlay != null) return;
        drawerOpen = true;
        drawerOverlay = new FrameLayout(this);
        View scrim = new View(this);
        // Scrim colour as a packed ARGB int. Tapping the scrim closes the menu, and the scrim is
        // hidden from accessibility.
        scrim.setBackgroundColor(-2012141790);
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        scrim.setOnClickListener(view -> closeDrawer());
        drawerOverlay.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView panel = new ScrollView(this);
        panel.setFillViewport(true);
        panel.setBackgroundColor(WHITE);
        panel.setElevation(dp(14));
        // A clickable panel consumes taps, so touches on the menu itself never fall through to the
        // scrim and close it.
        panel.setClickable(true);
        // The panel width is the host width (or display width before layout) minus 42 dp, clamped
        // to 160–328 dp. On a 360 dp screen: 360 − 42 = 318 dp; on a 411 dp screen: 369 dp, capped
        // at 328 dp.
        int maximum = Math.min(dp(328), Math.max(dp(160), getResources().getDisplayMetrics().widthPixels - dp(42)));
        int panelWidth = drawerHost.getWidth() > 0 ? Math.min(maximum, Math.max(dp(160), drawerHost.getWidth() - dp(42))) : maximum;
        drawerOverlay.addView(panel, new FrameLayout.LayoutParams(panelWidth, -1, Gravity.START | Gravity.TOP));
        LinearLayout list = col();
        panel.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(GREEN);
        header.setPadding(dp(18), dp(15), dp(8), dp(15));
        LinearLayout titles = col();
        titles.addView(text("Fahrzeugbestand", 20, WHITE, true));
        TextView title = text("Arbeitsbereiche", 14, -3086372, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            title.setAccessibilityHeading(true);
        titles.addView(title);
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        Button close = toolbarButton("×", "Seitenmenü schließen", WHITE, this::closeDrawer);
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        list.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout destinations = col();
        destinations.setPadding(dp(10), dp(10), dp(10), dp(12));
        list.addView(destinations);
        for (DriverNavigation item : DriverNavigation.values()) {
            boolean active = item.key.equals(tab);
            // Each entry calls `navigateTo`. Entries are built with `btn`, so they ignore taps
            // while `busy`.
            Button entry = btn(item.title + "\n" + item.description, false, () -> navigateTo(item));
            entry.setMinHeight(dp(68));
            entry.setTextSize(15);
            entry.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            entry.setPadding(dp(13), dp(7), dp(12), dp(7));
            entry.setSelected(active);
            entry.setContentDescription(item.title + (active ? ", ausgewählt, " : ", ") + item.description);
            entry.setBackgroundTintList(ColorStateList.valueOf(active ? MINT : WHITE));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(3);
            destinations.addView(entry, params);
        }
        // Hide the page behind the open drawer from accessibility services.
        workspaceContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        drawerHost.addView(drawerOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Focus goes to the close button and a window-state event is sent, so screen readers
        // announce the opened menu.
        close.requestFocus();
        drawerOverlay.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    /**
     * `drawerOpen` is cleared even when no overlay exists, so a following `render` does not reopen
     * the menu.
     */
    private void closeDrawer() {
        drawerOpen = false;
        if (drawerOverlay == null) return;
        drawerHost.removeView(drawerOverlay);
        drawerOverlay = null;
        // The page is made visible to accessibility again and focus returns to the menu button
        // that opened the menu.
        workspaceContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        menuButton.requestFocus();
    }

    /**
     * Switches page, or only closes the menu when the same page is chosen. Pages with server data
     * fetch at once instead of waiting up to 4.5 s for the live loop.
     */
    private void navigateTo(DriverNavigation destination) {
        closeDrawer();
        if (destination.key.equals(tab)) return;
        tab = destination.key;
        render();
        if (destination == DriverNavigation.CUSTOMERS) pollPlanning();
        if (destination == DriverNavigation.LOADING) refreshLoading();
        if (destination == DriverNavigation.SUPPLY) refreshSupply(true);
    }


    /**
     * Edit applied by `change` to a fresh copy of the stored state. Throwing aborts without
     * saving, and the exception message is shown to the user.
     */
    interface Change { void apply(JSONObject s) throws Exception; }

    /**
     * Back closes an open side menu first. Only when no menu is open does it leave the activity.
     */
    @Override public void onBackPressed(){if(drawerOpen){closeDrawer();return;}super.onBackPressed();}

    private JSONArray arr(JSONObject s,String k){return s.optJSONArray(k);}
    private JSONObject active(JSONObject s){return JobBook.active(s);}
    /**
     * Linear search by "code". Returns the index of the first match or -1. Array entries must be
     * objects, since a non-object entry yields null here.
     */
    private int find(JSONArray a,String code){for(int i=0;i<a.length();i++) if(a.optJSONObject(i).optString("code").equals(code)) return i;return -1;}
    /**
     * Accepts 1 to `max` characters with no ISO control characters. For example "RD5" passes,
     * while "" and "RD 5\n" fail.
     */
    private boolean valid(String v,int max){if(v.isEmpty()||v.length()>max) return false;for(int i=0;i<v.length();i++) if(Character.isISOControl(v.charAt(i))) return false;return true;}

    /**
     * Persists one edit. It refuses during the initial fleet restore and while loading scans are
     * unresolved. Under the store lock it compares the stored string with memory (if they differ,
     * it adopts the stored state, re-renders and refuses), applies the edit to a copy, caps it at
     * 1,750,000 UTF-8 bytes, commits it synchronously with dirty=true and only then replaces
     * `state`. Any failure shows an alert and returns false.
     */
    private boolean change(Change changer){try{if(prefs.getBoolean("fleet_initial",false)) throw new IOException("Bitte zuerst unter Server den Serverstand dieses Fahrzeugs wiederherstellen.");synchronized(AutoSync.STORE){if(LoadSync.unresolved(prefs)) throw new IOException("Offene Ladebuchungen werden zuerst synchronisiert. Status unter Laden.");String before=prefs.getString("state","{\"stock\":[],\"jobs\":[],\"active\":null}");if(!before.equals(state.toString())){state=new JSONObject(before);render();throw new IOException("Der Serverstand hat sich geändert. Bitte die Buchung mit dem neuen Stand wiederholen.");}JSONObject next=new JSONObject(before);changer.apply(next);String value=next.toString();if(value.getBytes(StandardCharsets.UTF_8).length>1_750_000) throw new IOException("Speichergrenze der Testversion erreicht.");if(!prefs.edit().putString("state",value).putBoolean("dirty",true).commit()) throw new IOException("Speichern auf dem Handy fehlgeschlagen.");state=next;}render();kickSync();return true;}catch(Exception e){alert("Nicht gespeichert",e.getMessage());return false;}}
    /**
     * One description line per item. Bulk items read "qty × · Artikelcode code". Otherwise the
     * line is the code (or the unassigned note), then manufacturer, then one line each for maker,
     * model, S/N and MAC when set. Example: code RD5, manufacturer X1, serial S9 gives "RD5 ·
     * Hersteller: X1" then a second line "S/N: S9".
     */
    private String itemLine(JSONObject p){String code=p.optString("code");String man=p.optString("manufacturer");if(Inventory.bulk(p))return Inventory.qty(p)+" × · Artikelcode "+code;StringBuilder b=new StringBuilder(Inventory.unassigned(p)?"Inventarnummer noch nicht zugeteilt":code);if(!man.isEmpty())b.append(" · Hersteller: ").append(man);String[][] extra={{"maker","Hersteller"},{"model","Modell"},{"serial","S/N"},{"mac","MAC"}};for(String[] part:extra){String value=p.optString(part[0]);if(!value.isEmpty())b.append("\n").append(part[1]).append(": ").append(value);}return b.toString();}

    /**
     * Stock page: a summary card, a live search field, a control card and the shelf result list.
     * The plate can only be edited here while no fleet vehicle is assigned.
     */
    private void stockPage(){JSONArray stock=arr(state,"stock");LinearLayout top=card();label(top,Inventory.count(stock)+" Stück im Fahrzeug",22,GREEN,true);String plate=JobBook.plate(state);label(top,plate.isEmpty()?"Kein Kennzeichen eingetragen":"Kennzeichen: "+plate,15,MUTED,true);if(prefs.getString("fleet_vehicle","").isEmpty())action(top,plate.isEmpty()?"Kennzeichen eintragen":"Kennzeichen ändern",false,()->editPlate());else label(top,"Das Kennzeichen wurde vom Administrator zugewiesen.",13,MUTED,false);
    // The control card is hidden while the query is non-blank, so search results sit directly
    // under the search field.
    LinearLayout search=card();label(search,"Bestand live durchsuchen",17,GREEN,true);label(search,"Die Suche dient nur der Kontrolle. Sie bucht nichts.",13,MUTED,false);EditText find=input("Artikel, Barcode, Kategorie oder Kiste",120,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);find.setText(stockQuery);find.setSelectAllOnFocus(false);search.addView(find);LinearLayout controls=card();syncBadge(controls);action(controls,"Gerät mit Inventarnummer scannen",true,()->scan(ADD_RD));action(controls,"Gerät ohne Inventarnummer erfassen",false,this::unassignedMenu);action(controls,"Gerät vom Foto erfassen",false,this::photoSource);action(controls,"Kabel / Artikel ohne Inventarnummer scannen",false,()->scan(ADD_BULK));action(controls,"Codes manuell eingeben",false,()->new AlertDialog.Builder(this).setTitle("Material erfassen").setItems(new String[]{"Gerät mit Inventarnummer","Artikel ohne Inventarnummer (Mengenbestand)"},(d,w)->manual(w==0?ADD_RD:ADD_BULK)).show());action(controls,"Inventur auf Server sichern",false,()->sync(false));action(controls,"Fahrzeugbestand per E-Mail senden",false,this::sendStockReport);if(stock.length()==0)label(controls,"Noch kein Material erfasst.",14,MUTED,false);else {action(controls,"Mehrere Positionen einsortieren",false,this::sortMultiple);action(controls,"Mehrere Positionen löschen",false,this::deleteMultiple);}boolean searching=!stockQuery.trim().isEmpty();controls.setVisibility(searching?View.GONE:View.VISIBLE);
    // While searching, bins holding matches open by themselves as long as fewer than four bins match
    LinearLayout result=col();body.addView(result);stockResults(stock,result);find.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int after){}public void onTextChanged(CharSequence s,int a,int before,int c){stockQuery=s.toString();boolean empty=stockQuery.trim().isEmpty();if(empty)openedBins.clear();else{Set<String> matching=new HashSet<>();for(int i=0;i<stock.length()&&matching.size()<4;i++){JSONObject item=stock.optJSONObject(i);if(item!=null&&Inventory.matches(item,stockQuery))matching.add(Shelf.locate(item).key());}if(matching.size()<4)openedBins.addAll(matching);}controls.setVisibility(stockQuery.trim().isEmpty()?View.VISIBLE:View.GONE);stockResults(stock,result);}public void afterTextChanged(Editable s){}});body.setFocusableInTouchMode(true);body.requestFocus();}
    /**
     * Redraws the result list. Matching items are collected newest first and their quantities
     * summed, bins come from `Shelf.bins`, per-category totals are merged, and a new category card
     * starts whenever the normalized category differs from the previous bin. Example: bins of 3
     * and 5 in the same category give a header "… · 8 Stück". Open bins show at most 100 rows.
     */
    private void stockResults(JSONArray stock,LinearLayout result){result.removeAllViews();ArrayList<JSONObject> found=new ArrayList<>();int total=0;for(int i=stock.length()-1;i>=0;i--){JSONObject item=stock.optJSONObject(i);if(item != null&&Inventory.matches(item,stockQuery)){found.add(item);total+=Inventory.qty(item);}}LinearLayout mode=card(result);label(mode,"Regal im Fahrzeug · "+total+" Stück",18,GREEN,true);if(stockQuery.trim().isEmpty())action(mode,"Neue Kiste anlegen",true,()->editBox(null));label(mode,"Kiste öffnen, um die einzelnen Hersteller und Barcodes zu sehen.",14,MUTED,false);List<Shelf.Bin> bins=Shelf.bins(found,state,stockQuery.trim().isEmpty());if(bins.isEmpty()){label(mode,"Keine Treffer",14,MUTED,false);return;}Map<String,Integer> category=new HashMap<>();for(Shelf.Bin bin:bins)category.merge(Shelf.normalize(bin.place.category),bin.count,Integer::sum);String shownCategory="";for(Shelf.Bin bin:bins){if(!Shelf.normalize(bin.place.category).equals(shownCategory)){shownCategory=Shelf.normalize(bin.place.category);mode=card(result);label(mode,bin.place.category+" · "+category.get(shownCategory)+" Stück",18,GREEN,true);}String key=bin.place.key();boolean open=openedBins.contains(key);LinearLayout box=col();mode.addView(box);action(box,(open?"▾ ":"▸ ")+bin.place.bin+" · "+bin.count+" Stück",false,new MainActivityListTask(this,open,key,stock,result));if(open){if(!bin.place.bin.equals("Ohne Kiste"))action(box,"Kiste bearbeiten",false,()->editBox(bin.place));if(bin.items.isEmpty())label(box,"Diese Kiste ist leer.",13,MUTED,false);for(int i=0;i<Math.min(bin.items.size(),100);i++)stockRow(box,bin.items.get(i));if(bin.items.size()>100)label(box,"Mehr als 100 Positionen. Mit der Suche findest du jeden einzelnen Barcode.",13,MUTED,false);}}}
    /**
     * Flips one bin between open and closed and redraws only the result list, not the whole page.
     * Package-private so the toggle helper object can call it.
     */
    void toggleBin(boolean open,String key,JSONArray stock,LinearLayout result){if(open)openedBins.remove(key);else openedBins.add(key);stockResults(stock,result);}
    /**
     * Item row with actions that depend on the type. Bulk items get quantity deletion. Devices get
     * inventory-number assignment and, when their code is a valid inventory number per
     * `RdLabel.rd`, label printing.
     */
    private void stockRow(LinearLayout container,JSONObject p){LinearLayout row=col();row.setPadding(dp(8),dp(7),dp(8),dp(7));container.addView(row);label(row,p.optString("name"),16,GREEN,true);label(row,itemLine(p),14,MUTED,false);String cable=Shelf.cableLabel(p);if(!cable.isEmpty())label(row,cable,14,MUTED,true);String code=p.optString("code");action(row,Inventory.bulk(p)?"Artikel / Kiste bearbeiten":"Gerät / Kiste bearbeiten",false,()->rename(code,p));if(!Inventory.bulk(p)){action(row,Inventory.unassigned(p)?"Inventarnummer zuweisen":"Inventarnummer ändern",false,()->assignRd(p));if(RdLabel.rd(code))action(row,"Inventaretikett / SuPrint",false,()->labelOptions(code));}action(row,Inventory.bulk(p)?"Stückzahl löschen":"Gerät aus Bestand löschen",false,()->deleteStock(p));}

    /**
     * Three ways to record a device without an inventory number: scan a manufacturer code, type
     * it, or go straight to the naming form under a new unassigned key.
     */
    private void unassignedMenu(){new AlertDialog.Builder(this).setTitle("Gerät ohne Inventarnummer erfassen").setMessage("Zum Beispiel ein Glasfasermodem mit Seriennummer. Die Inventarnummer kannst du später zuweisen.").setPositiveButton("Herstellerbarcode scannen",(d,w)->scan(ADD_UNASSIGNED)).setNeutralButton("Barcode eintippen",(d,w)->manual(ADD_UNASSIGNED)).setNegativeButton("Nur S/N oder MAC",(d,w)->nameDevice(Inventory.unassignedKey(),"",false)).show();}
    /**
     * Assigns or changes a device's inventory number. Plain digits get an "RD" prefix (108792 →
     * RD108792), other input goes through `Inventory.rd`. After a successful save, the label
     * dialog is posted so it opens once this form and the rebuilt page are done.
     */
    private void assignRd(JSONObject item){String current=item.optString("code");LinearLayout form=col();label(form,item.optString("name"),17,GREEN,true);label(form,itemLine(item),14,MUTED,false);EditText input=labeled(form,"Zugewiesene Inventarnummer",Inventory.unassigned(item)?"":current,36);label(form,"Die Nummer muss zum Gerät passen. Danach kannst du ein Etikett erzeugen.",14,MUTED,false);saveForm("Inventarnummer zuweisen",form,()->{String raw=value(input);String rd=raw.matches("[0-9]{1,32}")?"RD"+raw:Inventory.rd(raw);if(!RdLabel.rd(rd)){input.setError("Inventarnummer eintragen, z. B. RD108792.");return false;}boolean ok=change(next->Inventory.identify(next,current,rd));if(ok)body.post(()->labelOptions(rd));return ok;});}
    /**
     * Draws the label: a barcode band `dots(9)` tall starting `dots(1)` below the top of a
     * `dots(15)`-tall image, with the number in bold text centred near the bottom. Text starts at
     * 27 px and shrinks to fit w − 24. Example: w = 280 and text width 300 give 27 × 256 / 300 ≈
     * 23 px. The pixel-built bitmap is immutable, so a mutable copy is drawn on.
     */
    private Bitmap labelBitmap(String rd,int width)throws Exception{int w=RdLabel.dots(width);int h=RdLabel.dots(15);int code=RdLabel.dots(9);BitMatrix matrix=RdLabel.symbol(rd,w,code);int[] pixels=new int[w*h];Arrays.fill(pixels,Color.WHITE);int quiet=RdLabel.dots(1);for(int y=0;y<code;y++)for(int x=0;x<w;x++)if(matrix.get(x,y))pixels[(quiet+y)*w+x]=Color.BLACK;Bitmap base=Bitmap.createBitmap(pixels,w,h,Bitmap.Config.ARGB_8888);Bitmap result=base.copy(Bitmap.Config.ARGB_8888,true);base.recycle();Paint ink=new Paint(Paint.ANTI_ALIAS_FLAG);ink.setColor(Color.BLACK);ink.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));ink.setTextAlign(Paint.Align.CENTER);ink.setTextSize(27);float max=w-24;float measured=ink.measureText(rd);if(measured>max)ink.setTextSize(27*max/measured);new Canvas(result).drawText(rd,w/2f,h-6,ink);return result;}
    /**
     * Writes the label as PNG and always closes the stream and recycles the bitmap. A null stream,
     * as `openOutputStream` may return, is reported as an IOException.
     */
    private void writeLabel(OutputStream destination,String rd,int width)throws Exception{if(destination==null)throw new IOException("Ziel konnte nicht geöffnet werden.");try(OutputStream output=destination){Bitmap bitmap=labelBitmap(rd,width);try{if(!bitmap.compress(Bitmap.CompressFormat.PNG,100,output))throw new IOException("PNG konnte nicht gespeichert werden.");}finally{bitmap.recycle();}}}
    /**
     * Copies the number to the clipboard first, so it is available even when the printer app
     * cannot be launched, then tries that app's launch intent. Each fallback ends in an alert that
     * explains the manual step.
     */
    private void openSuprint(String rd){ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(clipboard==null){alert("Zwischenablage nicht verfügbar","Inventarnummer für SuPrint: "+rd);return;}clipboard.setPrimaryClip(ClipData.newPlainText("Inventarnummer",rd));Intent suprint=getPackageManager().getLaunchIntentForPackage("com.supvan.IPrinterEn");if(suprint==null){alert("Inventarnummer kopiert","Bitte SuPrint manuell öffnen und die Nummer in ein Code-128-Barcodefeld einfügen.");return;}try{startActivity(suprint);Toast.makeText(this,"Inventarnummer kopiert. In SuPrint in ein Code-128-Barcodefeld einfügen.",Toast.LENGTH_LONG).show();}catch(ActivityNotFoundException e){alert("Inventarnummer kopiert","Bitte SuPrint manuell öffnen.");}}
    private String labelFileName(String rd,int width){return rd+"-"+width+"mm.png";}
    /**
     * Writes the PNG into a "labels" folder under the cache directory and shares it as a content
     * URI built from the file name, granting the receiver read access. The URI therefore has to
     * name the same file that was just written.
     */
    private void shareLabel(String rd,int width){try{File directory=new File(getCacheDir(),"labels");if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("Etikettenordner nicht verfügbar.");String name=labelFileName(rd,width);File file=new File(directory,name);writeLabel(new FileOutputStream(file),rd,width);Uri uri=Uri.parse("content://de.tk.automaterial.labels/"+name);Intent share=new Intent(Intent.ACTION_SEND).setType("image/png");share.putExtra(Intent.EXTRA_STREAM,uri);share.setClipData(ClipData.newUri(getContentResolver(),"Inventaretikett",uri));share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivity(Intent.createChooser(share,"Inventaretikett als PNG teilen"));}catch(Exception e){alert("Etikett nicht geteilt",e.getMessage());}}
    /**
     * Stores rd and width before opening the document picker, because the chosen URI arrives later
     * in `onActivityResult`, which writes the label from these fields.
     */
    private void exportLabel(String rd,int width){exportRd=rd;exportWidth=width;Intent save=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("image/png").addCategory(Intent.CATEGORY_OPENABLE);save.putExtra(Intent.EXTRA_TITLE,labelFileName(rd,width));try{startActivityForResult(save,EXPORT_LABEL);}catch(ActivityNotFoundException e){alert("Dateiauswahl fehlt","Bitte PNG teilen oder die Inventarnummer kopieren.");}}



    /**
     * Label dialog with size choice, preview and three actions. Selection 1 (65 mm) is
     * preselected, and its selection callback draws the first preview. Save and share do nothing
     * while the preview failed (`shown[0]` is null), and closing the dialog recycles the last
     * bitmap.
     */
    private void labelOptions(String rd) {
        LinearLayout box = col(); box.setPadding(dp(16),dp(8),dp(16),dp(10));
        label(box,"Die Vorschau enthält nur den Inventarbarcode und die Nummer im Klartext.",14,MUTED,false);
        final Spinner size=new Spinner(this);
        final String[] names={"40 × 15 mm","65 × 15 mm","68 × 15 mm"}; final int[] widths={40,65,68};
        ArrayAdapter<String> spinnerAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,names);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        size.setAdapter(spinnerAdapter);
        size.setSelection(1);
        box.addView(size);
        final ImageView preview=new ImageView(this);
        preview.setContentDescription("Code-128-Etikett für "+rd);
        preview.setAdjustViewBounds(true);
        box.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(88)));
        final Bitmap[] shown = new Bitmap[1];
        size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onNothingSelected(AdapterView<?> p){}
            @Override public void onItemSelected(AdapterView<?> p,View view,int pos,long id){
                // The old preview bitmap is recycled only after the new one is set, so the
                // ImageView never draws a recycled bitmap.
                Bitmap old=shown[0];
                try {
                    shown[0]=labelBitmap(rd,widths[pos]);
                    preview.setImageBitmap(shown[0]);
                } catch(Exception e) {
                    shown[0]=null;
                    preview.setImageDrawable(null);
                    alert("Etikett prüfen",e.getMessage());
                }
                if(old!=null)old.recycle();
            }
        });
        action(box,"Inventarnummer kopieren und SuPrint öffnen",true,() -> openSuprint(rd));
        action(box,"Etikett als PNG speichern",false,() -> {
            if(shown[0]!=null)exportLabel(rd,widths[size.getSelectedItemPosition()]);
        });
        action(box,"Etikett als PNG teilen",false,() -> {
            if(shown[0]!=null)shareLabel(rd,widths[size.getSelectedItemPosition()]);
        });
        label(box,"Der Druck wird in SuPrint bestätigt. Wenn SuPrint im Teilen-Menü fehlt, die Inventarnummer dort in ein Code-128-Feld einfügen.",13,MUTED,false);
        ScrollView scroll=new ScrollView(this); scroll.addView(box);
        final AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Inventaretikett "+rd).setView(scroll)
                .setPositiveButton("Schließen",null).create();
        dialog.setOnDismissListener(done -> {
            preview.setImageDrawable(null);
            Bitmap bitmap=shown[0];
            if(bitmap!=null)bitmap.recycle();
        });
        dialog.show();
    }

    /**
     * Edits the vehicle plate. After normalization, an empty value is allowed and clears the
     * plate. A non-empty one must start with a letter, umlaut or digit and may then contain spaces
     * and hyphens.
     */
    private void editPlate() {
        LinearLayout box = col();
        label(box,"Das Kennzeichen wird in neuen Kundenlisten und in den E-Mail-Berichten gespeichert.",14,MUTED,false);
        EditText plate = labeled(box,"Kfz-Kennzeichen",JobBook.plate(state),24);
        saveForm("Kennzeichen",box,() -> {
            String value=JobBook.normalizePlate(value(plate));
            if(!value.isEmpty()&&(!valid(value,24)||!value.matches("[A-ZÄÖÜ0-9][A-ZÄÖÜ0-9 -]*"))){
                plate.setError("Buchstaben, Zahlen, Leerzeichen oder Bindestrich eingeben.");
                return false;
            }
            return change(next -> next.put("plate",value));
        });
    }

    /**
     * Asks once more, then removes `amount` units of the code from stock without booking them to
     * any job.
     */
    private void deleteAmount(String code,int amount,String name){
        confirm("Aus Fahrzeugbestand löschen?","Entfernen: "+amount+" × "+name+
                ". Keine Buchung auf eine Kundenliste. Diese Änderung kann nicht rückgängig gemacht werden.",
                () -> change(next -> Inventory.removeUnits(arr(next,"stock"),code,amount)));
    }

    /**
     * A single unit is deleted after one confirmation. For larger quantities the user first enters
     * a count from 1 to the stored quantity. Input that is not a number parses as 0 and is
     * rejected.
     */
    private void deleteStock(final JSONObject item){
        final String code=item.optString("code"), name=item.optString("name");
        final int stored=Inventory.qty(item);
        if(stored==1){deleteAmount(code,1,name);return;}
        final EditText count=input("Anzahl",5,InputType.TYPE_CLASS_NUMBER);
        count.setText("1");
        LinearLayout box=col();
        label(box,"Im Fahrzeug: "+stored+" × "+name,14,MUTED,true); box.addView(count);
        saveForm("Wie viele Stück löschen?",box,() -> {
            int amount=0;
            try{amount=Integer.parseInt(value(count));}catch(NumberFormatException ignored){}
            if(amount<1||amount>stored){count.setError("1 bis "+stored+" eingeben.");return false;}
            deleteAmount(code,amount,name); return true;
        });
    }

    /**
     * Moves several positions into one bin. Rows are listed newest first, with `codes` parallel to
     * `labels`. The positive button is re-wired after `show()`, so a selection outside 1–50 keeps
     * the dialog open.
     */
    private void sortMultiple(){
        JSONArray stock=arr(state,"stock"); int count=stock.length();
        if(count==0)return;
        final String[] labels=new String[count]; final String[] codes=new String[count];
        for(int row=0;row<count;row++){
            JSONObject item=stock.optJSONObject(count-row-1); Shelf.Place place=Shelf.locate(item);
            codes[row]=item.optString("code");
            labels[row]=Inventory.qty(item)+" × "+item.optString("name")+" · "+place.bin+" · "+codes[row];
        }
        final boolean[] selected=new boolean[count];
        final AlertDialog selector=new AlertDialog.Builder(this).setTitle("Positionen für eine gemeinsame Kiste wählen")
                .setMultiChoiceItems(labels,selected,(used,which,checked)->selected[which]=checked)
                .setNegativeButton("Abbrechen",null).setPositiveButton("Weiter",null).create();
        selector.show();
        selector.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            ArrayList<String> chosen=new ArrayList<>();
            for(int i=0;i<count;i++)if(selected[i])chosen.add(codes[i]);
            if(chosen.isEmpty()||chosen.size()>50){
                alert("Auswahl prüfen","Bitte zwischen 1 und 50 Positionen auswählen.");
                return;
            }
            selector.dismiss();
            LinearLayout box=col(); final ShelfFields place=new ShelfFields(box,null);
            label(box,chosen.size()+" Positionen. Nur die Einsortierung ändert sich, nicht die Stückzahl.",14,MUTED,false);
            // All chosen codes are looked up in the fresh copy. If one has disappeared meanwhile,
            // the whole move is refused, so nothing is moved partially.
            saveForm("Auswahl einsortieren",box,()->change(next->{
                JSONArray items=arr(next,"stock");
                for(String code:chosen){
                    int index=find(items,code);
                    if(index<0)throw new IOException("Eine Position fehlt inzwischen. Bitte neu auswählen.");
                    JSONObject item=items.getJSONObject(index);
                    place.set(item,true);openedBins.add(Shelf.locate(item).key());
                }
            }));
        });
    }

    /**
     * Deletes whole positions chosen in a multi-select list. Rows are newest first, with `codes`
     * and `amounts` parallel to `labels`, and the confirmation shows the number of positions and
     * their summed quantity.
     */
    private void deleteMultiple(){
        JSONArray stock=arr(state,"stock"); int count=stock.length();
        if(count==0)return;
        final String[] labels=new String[count]; final String[] codes=new String[count];
        final int[] amounts=new int[count]; final boolean[] selected=new boolean[count];
        for(int row=0;row<count;row++){
            JSONObject item=stock.optJSONObject(count-row-1); amounts[row]=Inventory.qty(item);
            codes[row]=item.optString("code");
            // Unassigned devices are labelled by serial. `optString` falls back to the
            // manufacturer only when the key is missing, so a present but empty serial is caught
            // by the next line. Example: serial "" and manufacturer "ABC" give "ABC".
            String id=Inventory.unassigned(item)?item.optString("serial",item.optString("manufacturer")):codes[row];
            if(id.isEmpty()&&Inventory.unassigned(item))id=item.optString("manufacturer");
            labels[row]=amounts[row]+" × "+item.optString("name")+" ("+(id.isEmpty()?"ohne Inventarnummer":id)+")";
        }
        AlertDialog selector=new AlertDialog.Builder(this).setTitle("Positionen ganz löschen")
                .setMultiChoiceItems(labels,selected,(used,which,checked)->selected[which]=checked)
                .setNegativeButton("Abbrechen",null).setPositiveButton("Weiter",null).create();
        selector.show();
        selector.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            ArrayList<String> chosen=new ArrayList<>(); int total=0;
            for(int i=0;i<count;i++)if(selected[i]){chosen.add(codes[i]);total+=amounts[i];}
            if(chosen.isEmpty()){Toast.makeText(this,"Bitte mindestens eine Position markieren.",Toast.LENGTH_SHORT).show();return;}
            selector.dismiss(); String[] selectedCodes=chosen.toArray(new String[0]);
            confirm("Auswahl aus dem Bestand löschen?",chosen.size()+" Positionen mit insgesamt "+total+
                            " Stück vollständig entfernen? Es wird keine Kundenliste bebucht.",
                    () -> change(next -> Inventory.removePositions(arr(next,"stock"),selectedCodes)));
        });
    }

    /**
     * Customer-list page: a header card with planning, the active job with its scan actions and
     * its items newest first, then the other open jobs and finally the closed jobs. Dates are the
     * first 10 characters of the stored ISO timestamps.
     */
    private void jobsPage(){
        final JSONObject active=active(state);
        LinearLayout box=card();
        label(box,"Kundenlisten",22,GREEN,true);
        action(box,"Neue Kundenliste anlegen",true,this::begin);
        action(box,"Tagestour",false,()->showDailyRoute(LocalDate.now()));
        box.addView(plansBox=col());updatePlanningBox();
        if(active!=null){
            LinearLayout current=card(); label(current,"Aktiv: "+JobBook.caption(active),22,GREEN,true);
            planDetails(current,active);
            String vehicle=active.optString("plate","");
            if(!vehicle.isEmpty())label(current,"Kennzeichen: "+vehicle,14,MUTED,true);
            JSONArray items=arr(active,"items");
            label(current,Inventory.count(items)+" Stück entnommen",15,MUTED,false);
            action(current,"Serienscan für Inventarnummern starten",true,this::startRdSeries);
            action(current,"Einzelnen Barcode scannen (auch Mengenartikel)",false,() -> scan(TAKE));
            action(current,"Aus Fahrzeugbestand übernehmen",false,this::pickForJob);
            action(current,"Barcode manuell eingeben",false,() -> manual(TAKE));
            if(items.length()>0)action(current,"Abschließen und Materialliste mailen",true,this::closeJob);
            action(current,"Offene Liste löschen",false,()->deleteJob(active));
            for(int row=items.length()-1;row>=0;row--){
                JSONObject item=items.optJSONObject(row); String code=item.optString("code");
                LinearLayout line=card(); label(line,item.optString("name"),17,GREEN,true);
                label(line,itemLine(item),14,MUTED,false);
                action(line,"1 Stück in den Fahrzeugbestand zurück",false,() -> undo(code));
            }
        }else label(box,"Keine Liste zum Scannen ausgewählt. Du kannst mehrere Kundenlisten offen lassen.",15,MUTED,false);
        JSONArray jobs=arr(state,"jobs");
        for(int row=jobs.length()-1;row>=0;row--){
            final JSONObject job=jobs.optJSONObject(row);
            // The active job is excluded by reference comparison, since it already has its own
            // card above.
            if(JobBook.open(job)&&job!=active){
                String id=job.optString("id");
                LinearLayout line=card(); label(line,JobBook.caption(job),17,GREEN,true); planDetails(line,job);
                label(line,"Offen seit "+job.optString("opened").substring(0,10)+" · "+
                        Inventory.count(arr(job,"items"))+" Stück",14,MUTED,false);
                action(line,"Für Scans auswählen",true,()->change(next->JobBook.select(next,id)));
                action(line,"Offene Liste löschen",false,()->deleteJob(job));
            }
        }
        for(int row=jobs.length()-1;row>=0;row--){
            JSONObject job=jobs.optJSONObject(row); if(JobBook.open(job))continue;
            String id=job.optString("id");
            LinearLayout line=card(); label(line,JobBook.caption(job),17,GREEN,true); planDetails(line,job);
            label(line,Inventory.count(arr(job,"items"))+" Stück · "+job.optString("closed").substring(0,10),14,MUTED,false);
            // "mail:<id>" records that the mail server accepted the list. It is set in
            // `sendClosed` and `sync` and removed together with the job.
            label(line,prefs.getBoolean("mail:"+id,false)?"Vom Mailserver angenommen":"E-Mail noch nicht bestätigt",
                    14,MUTED,true);
            action(line,"Materialliste ansehen",false,()->showJob(job));
            if(!prefs.getBoolean("mail:"+id,false))action(line,"Materialliste per E-Mail senden",false,()->sendJobReport(job));
            action(line,"Abgeschlossene Liste löschen",false,()->deleteJob(job));
        }
        // The sync-and-mail button is added to the header card even though it is built last, and
        // only while a closed list still waits for mail and a server is set.
        if(hasPending()&&configured())
            action(box,"Sichern und offene Mailaufträge prüfen",false,()->sync(true));
    }

    /**
     * Shared job details. Navigation is offered only for a non-blank address, and editing only
     * while the job is open.
     */
    private void planDetails(LinearLayout box,JSONObject job){
        String planned=job.optString("planned_for",""), address=job.optString("address","");
        if(!planned.isEmpty())label(box,"Geplant: "+planned,14,MUTED,false);
        if(!address.trim().isEmpty()){
            label(box,address,14,MUTED,false);
            action(box,"Navigation öffnen",false,()->chooseNavigation(address));
        }
        if(JobBook.open(job))action(box,"Adresse und Termin bearbeiten",false,()->editJobAddress(job));
    }

    /**
     * Edits a job's address and date. The job is looked up again in the fresh copy inside
     * `change`, so a list closed in the meantime is refused.
     */
    private void editJobAddress(JSONObject before){
        LinearLayout box=col(); String id=before.optString("id");
        EditText address=labeled(box,"Straße, Hausnummer, PLZ, Ort",before.optString("address",""),220);
        EditText date=labeled(box,"Termin (JJJJ-MM-TT, optional)",before.optString("planned_for",""),10);
        pickDayButton(box,date);
        saveForm("Adresse und Termin",box,() -> {
            String value=value(address), planned=value(date);
            if(!value.isEmpty()&&!valid(value,220)){address.setError("Bitte die Adresse prüfen.");return false;}
            if(!planned.isEmpty()&&!DailyRoute.dateValid(planned)){date.setError("Bitte einen gültigen Termin wählen.");return false;}
            return change(next->{
                JSONObject job=JobBook.find(next,id);
                if(!JobBook.open(job))throw new IOException("Diese Kundenliste ist nicht mehr offen.");
                job.put("address",value).put("planned_for",planned);
            });
        });
    }

    private void pickDayButton(LinearLayout box,EditText date){
        action(box,"Datum wählen",false,()->{
            String value=value(date);
            pickDay(DailyRoute.dateValid(value)?LocalDate.parse(value):LocalDate.now(),
                    chosen->date.setText(chosen.toString()));
        });
    }

    /**
     * Android's date picker counts months from 0 while `LocalDate` counts from 1, hence −1 going
     * in and +1 coming out.
     */
    private void pickDay(LocalDate start,Consumer<LocalDate> picked){
        new DatePickerDialog(this,(view,year,month,day)->picked.accept(LocalDate.of(year,month+1,day)),
                start.getYear(),start.getMonthValue()-1,start.getDayOfMonth()).show();
    }

    /**
     * Local day tour for one date. The stop order is stored under a key built from server url,
     * plate and ISO date, so each vehicle, server and day keeps its own order.
     */
    private void showDailyRoute(LocalDate first){
        LinearLayout box=col(); box.setPadding(dp(18),dp(6),dp(18),dp(12));
        ScrollView scroll=new ScrollView(this); scroll.addView(box);
        String day=first.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Tagestour · "+day).setView(scroll)
                .setNegativeButton("Schließen",null).create();
        // Picking another date closes this dialog and opens a new one for the chosen day.
        action(box,"Anderes Datum wählen",false,()->pickDay(first,chosen->
                {dialog.dismiss();showDailyRoute(chosen);}));
        if(configured())action(box,"Geplante Tour der Dispo ansehen",true,()->showDispatchRoute(first));
        LinearLayout list=col(); box.addView(list);
        String key="tour-order:"+prefs.getString("url","")+":"+JobBook.plate(state)+":"+first;
        // An unreadable stored order is treated as empty, so `DailyRoute.stops` falls back to its
        // own ordering.
        JSONArray storedOrder; try{storedOrder=new JSONArray(prefs.getString(key,"[]"));}
        catch(JSONException malformed){storedOrder=new JSONArray();}
        drawDailyStops(list,DailyRoute.stops(first.toString(),arr(state,"jobs"),livePlans,storedOrder),key,scroll);
        dialog.show();
    }



  // Lädt die Dispo-Tour wiederholt nach, solange der Dialog offen ist. Verbindungsfehler
  // ersetzen bereits angezeigte Tourdaten nicht, sondern ändern nur den Status.
  private void showDispatchRoute(LocalDate day) {
    LinearLayout content = col(); content.setPadding(dp(18), dp(6), dp(18), dp(12));
    ScrollView scrollable = new ScrollView(this); scrollable.addView(content);
    String label = day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    AlertDialog routeDialog = new AlertDialog.Builder(this)
        .setTitle("Geplante Dispo-Tour · " + label).setView(scrollable)
        .setNegativeButton("Zurück", null).create();
    TextView status = text("Tour wird geladen …", 14, MUTED, false); content.addView(status);
    LinearLayout stops = col(); content.addView(stops);
    // Credential snapshot for this dialog. Every later step checks it against the stored
    // credentials, so a server switch stops the polling.
    var credentials = new AutoSync.Credentials(prefs);
    byte[] credentialHash;
    // The cache scope is the Base64 SHA-256 of url, newline and token, so a cached tour is reused
    // only for the same server and token, and the token itself is never written into the cache.
    try {
      credentialHash = MessageDigest.getInstance("SHA-256").digest(
          (credentials.url + "\n" + credentials.token).getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException impossible) { return; }
    final String cacheScope = Base64.encodeToString(credentialHash, Base64.NO_WRAP);
    final String scheduledDay = day.toString();
    JSONArray[] displayed = new JSONArray[1];
    try {
      JSONObject cached = new JSONObject(prefs.getString(DISPO_ROUTE_CACHE, "{}"));
      // A cached tour is shown at once only when both scope and day match this dialog.
      if (cacheScope.equals(cached.optString("scope")) && scheduledDay.equals(cached.optString("day"))) {
        displayed[0] = cached.getJSONArray("stops");
        status.setText("Gespeicherte Tour · wird aktualisiert …");
        drawDispatchStops(stops, displayed[0]);
      }
    } catch (JSONException invalidCache) { /* Ein ungültiger Cache wird beim ersten erfolgreichen Live-Abruf ersetzt. */ }
    // Local poll loop for this dialog. It repeats every 10 s after each result and every 8 s while
    // the app is in the background.
    Runnable liveLoop = new Runnable() {
      @Override public void run() {
        if (!routeDialog.isShowing() || !credentials.matches(prefs)) return;
        if (!foreground) { liveHandler.postDelayed(this, 8000); return; }
        new Thread(() -> {
          JSONArray fresh = null; int authStatus = 0;
          try {
            JSONObject payload = credentials.request("GET", "/api/dispo-route?day=" + scheduledDay, null, null);
            // A response for a different day than requested is ignored and treated like a failure.
            if (scheduledDay.equals(payload.getString("day"))) fresh = payload.getJSONArray("stops");
          } catch (AutoSync.HttpError error) { authStatus = error.status;
          } catch (Exception network) { /* Der nächste Lauf fragt die Tour erneut ab. */ }
          JSONArray finalFresh = fresh; int finalStatus = authStatus;
          liveHandler.post(() -> {
            if (!routeDialog.isShowing() || !credentials.matches(prefs)) return;
            if (finalFresh != null) {
              // Stops are redrawn only when the JSON changed, so an unchanged route keeps its
              // views.
              if (displayed[0] == null || !displayed[0].toString().equals(finalFresh.toString())) {
                displayed[0] = finalFresh; drawDispatchStops(stops, finalFresh);
              }
              try { prefs.edit().putString(DISPO_ROUTE_CACHE,
                  new JSONObject().put("scope", cacheScope).put("day", scheduledDay)
                  .put("stops", finalFresh).toString()).apply(); } catch (JSONException unreachable) { /* Ein JSONArray lässt sich immer speichern. */ }
              status.setText("Aktuell vom Server");
            } else if (finalStatus == 401 || finalStatus == 403) {
              // Denied access clears both the shown stops and the stored cache, so the tour is no
              // longer visible without valid credentials.
              displayed[0] = null; stops.removeAllViews();
              prefs.edit().remove(DISPO_ROUTE_CACHE).apply();
              status.setText("Kein Zugriff. Bitte die Serververbindung prüfen.");
            } else if (finalStatus == 404) status.setText("Die Dispo-Tour fehlt auf diesem Server. Server-Update erforderlich.");
            else status.setText(displayed[0] == null ? "Tour nicht erreichbar. Erneuter Abruf folgt."
                : "Offline · auf dem Handy gespeicherte Tour");
            liveHandler.postDelayed(this, 10000);
          });
        }, "fahrzeugbestand-dispo-route").start();
      }
    };
    // Closing the dialog removes the pending poll. A request already in flight is dropped by its
    // `isShowing` check when it returns.
    routeDialog.setOnDismissListener(ignored -> liveHandler.removeCallbacks(liveLoop));
    routeDialog.show(); liveHandler.post(liveLoop);
  }

  /**
   * Draws the dispatch stops: map-route buttons for the address segments from `DailyRoute.split`,
   * then one block per stop. Numbering follows the source index, so a null entry leaves a gap in
   * the numbers.
   */
  private void drawDispatchStops(LinearLayout stops, JSONArray payloadStops) {
    stops.removeAllViews();
    if (payloadStops.length() == 0) { label(stops, "Für diesen Tag hat die Dispo keine Stopps geplant.", 15, MUTED, false); return; }
    ArrayList<String> addresses = new ArrayList<>();
    for (int source = 0; source < payloadStops.length(); source++) {
      JSONObject stop = payloadStops.optJSONObject(source);
      if (stop != null && !stop.optString("address").trim().isEmpty()) addresses.add(stop.optString("address"));
    }
    List<DailyRoute.Segment> segments = DailyRoute.split(addresses);
    for (DailyRoute.Segment segment : segments) {
      // Segment labels show `first` plus one and `end` as is. A segment with first 9 and end 18
      // reads "Adressen 10 bis 18". With only one segment, the plain route label is used.
      if (segment.url != null) action(stops, segments.size() == 1 ? "Route in Google Maps öffnen"
          : "Google Maps · Adressen " + (segment.first + 1) + " bis " + segment.end, true,
          () -> openNavigation(segment.url, "com.google.android.apps.maps"));
    }
    for (int source = 0; source < payloadStops.length(); source++) {
      JSONObject stop = payloadStops.optJSONObject(source);
      if (stop == null) continue;
      String kind = stop.optString("kind"), time = stop.optString("time"), address = stop.optString("address");
      // The stop kind maps to a label: "hotel" and "customer" have their own text, and every other
      // value counts as an other stop.
      String kindText = kind.equals("hotel") ? "Hotel / Übernachtung" : kind.equals("customer") ? "Kunde" : "Sonstiger Stopp";
      LinearLayout card = col(); card.setPadding(0, dp(9), 0, dp(9)); stops.addView(card);
      label(card, (source + 1) + ". " + stop.optString("name"), 17, GREEN, true);
      label(card, kindText + (time.isEmpty() ? "" : " · " + time + " Uhr"), 14, MUTED, true);
      label(card, address, 14, MUTED, false);
      String note = stop.optString("note"); if (!note.isEmpty()) label(card, note, 14, MUTED, false);
      if (!address.isEmpty()) action(card, "Zu diesem Stopp navigieren", false, () -> chooseNavigation(address));
    }
  }

  /**
   * Draws the local day tour with map segments for stops that have an address and up and down
   * buttons per stop. The count of stops without an address is shown, since they are left out of
   * the map route.
   */
  private void drawDailyStops(LinearLayout container, List<JSONObject> stops, String key, ScrollView scroll) {
    container.removeAllViews();
    if (stops.isEmpty()) {
      label(container, "Keine offenen Kundenbesuche für dieses Datum. Unter Kundenlisten kannst du einen Termin zuweisen.", 15, MUTED, false);
      return;
    }
    label(container, "Reihenfolge hier festlegen. Andere Navi-Apps kannst du für jeden Stopp einzeln öffnen.", 14, MUTED, false);
    ArrayList<String> addresses = new ArrayList<>();
    for (JSONObject stop : stops) {
      String address = stop.optString("address", "").trim();
      if (!address.isEmpty()) addresses.add(address);
    }
    if (addresses.size() < stops.size()) label(container, (stops.size() - addresses.size())
        + " ohne Adresse. Diese Stopps fehlen in der Kartenroute.", 14, MUTED, true);
    List<DailyRoute.Segment> segments = DailyRoute.split(addresses);
    for (DailyRoute.Segment segment : segments) {
      if (segment.url == null) continue;
      action(container, segments.size() == 1 ? "Route in Google Maps öffnen"
          : "Google Maps · Adressen " + (segment.first + 1) + " bis " + segment.end, true,
          () -> openNavigation(segment.url, "com.google.android.apps.maps"));
    }
    for (int index = 0; index < stops.size(); index++) {
      JSONObject stop = stops.get(index);
      LinearLayout item = col();
      item.setPadding(0, dp(9), 0, dp(9));
      container.addView(item);
      label(item, (index + 1) + ". " + JobBook.caption(stop), 17, GREEN, true);
      String address = stop.optString("address", "").trim();
      label(item, address.isEmpty() ? "Adresse fehlt" : address, 14, MUTED, false);
      if (!address.isEmpty()) action(item, "Zu diesem Stopp navigieren", false, () -> chooseNavigation(address));

      LinearLayout controls = new LinearLayout(this);
      item.addView(controls);
      int position = index;
      Button up = btn("Nach oben", false, new MainActivityRefreshTask(this, container, stops, key, scroll, position));
      Button down = btn("Nach unten", false, () -> moveDailyStop(container, stops, key, scroll, position, 1));
      // The first stop cannot move up and the last cannot move down, so the move index stays in
      // range.
      up.setEnabled(index > 0); down.setEnabled(index < stops.size() - 1);
      controls.addView(up, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      controls.addView(down, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
  }

  /**
   * Moves one stop up by one place. Package-private so a helper object can trigger it.
   */
  void moveDailyStopUp(LinearLayout container, List<JSONObject> stops, String key, ScrollView scroll, int index) {
    moveDailyStop(container, stops, key, scroll, index, -1);
  }

  /**
   * Swaps a stop with its neighbour in the shared list, stores the new id order under the day key,
   * redraws and restores the scroll offset after layout. Example: [A,B,C] with index 2 and
   * direction −1 becomes [A,C,B], stored as ["A","C","B"]. Targets out of range are ignored.
   */
  private void moveDailyStop(LinearLayout container, List<JSONObject> stops, String key, ScrollView scroll, int index, int direction) {
    int target = index + direction;
    if (target < 0 || target >= stops.size()) return;
    Collections.swap(stops, index, target);
    JSONArray ordered = new JSONArray();
    for (JSONObject value : stops) ordered.put(value.optString("id"));
    prefs.edit().putString(key, ordered.toString()).apply();
    int position = scroll.getScrollY();
    drawDailyStops(container, stops, key, scroll);
    scroll.post(() -> scroll.scrollTo(0, position));
  }

  /**
   * Offers three map links built by `DestinationLinks`, or copies the address to the clipboard.
   */
  private void chooseNavigation(String address) {
    DestinationLinks links = new DestinationLinks(address);
    String[] options = {"Google Maps", "Waze", "Andere Karten-App", "Adresse kopieren"};
    new AlertDialog.Builder(this).setTitle("Navigation öffnen").setItems(options, (dialog, choice) -> {
      if (choice == 0) openNavigation(links.maps(), "com.google.android.apps.maps");
      if (choice == 1) openNavigation(links.waze(), "com.waze");
      if (choice == 2) openNavigation(links.geo(), null);
      if (choice == 3) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("Einsatzadresse", address));
      }
    }).setNegativeButton("Abbrechen", null).show();
  }

  /**
   * Tries the preferred app package first and falls back to the system chooser. An alert appears
   * only when no app at all can open the URI.
   */
  private void openNavigation(String uri, String preferredPackage) {
    Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    if (preferredPackage != null) {
      try {
        startActivity(new Intent(request).setPackage(preferredPackage));
        return;
      } catch (ActivityNotFoundException | SecurityException missing) { /* Android fragt mit der allgemeinen App-Auswahl nach. */ }
    }
    try { startActivity(Intent.createChooser(request, "Ziel in Karten-App öffnen")); }
    catch (ActivityNotFoundException | SecurityException missing) {
      alert("Keine passende App gefunden", "Wähle Google Maps oder Waze oder kopiere die Adresse.");
    }
  }

  /**
   * Lists planned visits whose id is not yet a job in `state`. At most the first three are named,
   * and the button counts all of them. Before the first poll it shows a loading note, or the
   * offline note after a failure.
   */
  private void updatePlanningBox() {
    if (plansBox == null) return;
    plansBox.removeAllViews();
    if (!configured()) { label(plansBox, "Server verbinden, um die Planung automatisch zu sehen.", 14, MUTED, false); return; }
    label(plansBox, "Geplante Besuche · Live", 16, GREEN, true);
    if (plansFailed) label(plansBox, "Kurz offline: Die Planung wird automatisch erneut geladen.", 14, MUTED, false);
    if (livePlans == null) {
      if (!plansFailed) label(plansBox, "Planung wird geladen …", 14, MUTED, false);
      return;
    }
    JSONArray fresh = new JSONArray();
    for (int i = 0; i < livePlans.length(); i++) {
      JSONObject plan = livePlans.optJSONObject(i);
      if (plan != null && JobBook.find(state, plan.optString("id")) == null) {
        fresh.put(plan);
        if (fresh.length() <= 3) label(plansBox, JobBook.caption(plan) + (plan.optString("planned_for").isEmpty() ? "" : " · " + plan.optString("planned_for")), 14, MUTED, false);
      }
    }
    if (fresh.length() == 0) label(plansBox, "Keine neuen Besuche geplant.", 14, MUTED, false);
    else action(plansBox, "Geplante Besuche übernehmen (" + fresh.length() + ")", false, () -> choosePlanning(fresh));
  }

  // Verhindert gleichzeitige Abrufe der Planung.
  private void pollPlanning() {
    // Runs only on the "Einsatz" page, so customer-list navigation relies on that page key for its
    // immediate poll.
    if (!foreground || busy || plansLoading || !configured() || !"Einsatz".equals(tab)) return;
    plansLoading = true;
    var credentials = new AutoSync.Credentials(prefs);
    new Thread(() -> {
      JSONArray fresh = null;
      try { fresh = credentials.request("GET", "/api/plans", null, null).getJSONArray("plans"); }
      catch (Exception offline) { /* Der nächste Takt versucht es erneut. */ }
      JSONArray loaded = fresh;
      liveHandler.post(() -> {
        plansLoading = false;
        // Results are dropped if the screen went to the background or the server credentials
        // changed during the request.
        if (!foreground || !credentials.matches(prefs)) return;
        // A redraw is needed when failure turns into success or back, or when the plan JSON
        // changed. Example: previously failed, now loaded with the same list gives changed = true,
        // so the offline note is removed.
        boolean changed = plansFailed != (loaded == null)
            || loaded != null && (livePlans == null || !livePlans.toString().equals(loaded.toString()));
        plansFailed = loaded == null;
        if (loaded != null) livePlans = loaded;
        if (changed) updatePlanningBox();
      });
    }, "fahrzeugbestand-planning-live").start();
  }

  /**
   * Filters the plans again against the current state, since some may have been imported since the
   * box was drawn. All checked plans are imported in one `change` with one shared timestamp, and
   * the dialog closes only after a successful save.
   */
  private void choosePlanning(JSONArray plans) {
    ArrayList<JSONObject> choices = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    for (int i = 0; i < plans.length(); i++) {
      JSONObject plan = plans.optJSONObject(i);
      if (plan == null || JobBook.find(state, plan.optString("id")) != null) continue;
      choices.add(plan);
      labels.add(JobBook.caption(plan)
          + (plan.optString("planned_for", "").isEmpty() ? "" : " · " + plan.optString("planned_for", ""))
          + (plan.optString("address", "").isEmpty() ? "" : "\n" + plan.optString("address", "")));
    }
    if (choices.isEmpty()) { alert("Keine neue Planung", "Auf dem Server gibt es keine noch nicht übernommenen Einsätze."); return; }
    boolean[] checked = new boolean[choices.size()];
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Geplante Kundenlisten übernehmen")
        .setMultiChoiceItems(labels.toArray(new String[0]), checked, (d, position, value) -> checked[position] = value)
        .setNegativeButton("Abbrechen", null).setPositiveButton("Übernehmen", null).create();
    dialog.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
      int selected = 0; for (boolean value : checked) if (value) selected++;
      if (selected == 0) { Toast.makeText(this, "Bitte mindestens einen Einsatz markieren.", Toast.LENGTH_SHORT).show(); return; }
      if (change(book -> {
        String importedAt = Instant.now().toString();
        for (int position = 0; position < checked.length; position++) {
          if (checked[position]) JobBook.importPlan(book, choices.get(position), importedAt);
        }
      })) {
        dialog.dismiss();
        Toast.makeText(this, "Übernommen. Zum Scannen die gewünschte Kundenliste auswählen.", Toast.LENGTH_LONG).show();
      }
    });
  }

  // Material aus dem Fahrzeugbestand mit Suchfilter und Mehrfachauswahl für die aktive Kundenliste auswählen.
  private void pickForJob() {
    // Multi-select dialog of stock items for the active job. `visible` is the filtered list behind
    // the rows and `chosen` keeps picks by code across filter changes.
    JSONObject job = active(state);
    if (job == null) { alert("Keine aktive Kundenliste", "Zuerst eine Kundenliste auswählen."); return; }
    String jobId = job.optString("id"), caption = JobBook.caption(job);
    JSONArray stock = arr(state, "stock");
    ArrayList<JSONObject> pickable = new ArrayList<>();
    ArrayList<JSONObject> visible = new ArrayList<>();
    LinkedHashMap<String, JSONObject> chosen = new LinkedHashMap<>();
    // Pickable items are collected in reverse stock order. Items for which Inventory.unassigned is
    // true are left out.
    for (int i = stock.length() - 1; i >= 0; i--) {
      JSONObject item = stock.optJSONObject(i);
      if (item != null && !Inventory.unassigned(item)) pickable.add(item);
    }
    if (pickable.isEmpty()) { alert("Kein übernehmbares Material", "Im Fahrzeug ist kein passender Bestand. Einzelgeräte ohne Inventarnummer bitte zuerst zuweisen."); return; }
    LinearLayout box = col(); box.setPadding(dp(16), dp(6), dp(16), 0);
    label(box, "Buchung auf: " + caption, 16, GREEN, true);
    EditText search = input("Bezeichnung, Inventarnummer, S/N oder Artikelcode", 120, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    box.addView(search);
    TextView info = text("", 14, MUTED, true); box.addView(info);
    ListView list = new ListView(this);
    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    // List height in dp is the display height in dp divided by 2.5, clamped to 140–360. For an 800
    // dp tall screen: 800 / 2.5 = 320 dp.
    int height = Math.max(140, Math.min(360, (int) (getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density / 2.5)));
    box.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height)));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
    list.setAdapter(adapter);
    Runnable refreshCount = () -> info.setText(visible.size() + " Treffer · " + chosen.size() + " ausgewählt");
    Runnable redraw = new MainActivityFilterTask(this, visible, pickable, search, list, adapter, chosen, refreshCount);
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
      public void onTextChanged(CharSequence value, int start, int before, int count) { redraw.run(); }
      public void afterTextChanged(Editable value) { }
    });
    // Row positions index into `visible`, which the filter rebuilds, so picks are stored by code
    // rather than by position.
    list.setOnItemClickListener((parent, view, position, id) -> {
      if (position >= visible.size()) return;
      JSONObject item = visible.get(position);
      String code = item.optString("code");
      if (list.isItemChecked(position)) chosen.put(code, item); else chosen.remove(code);
      refreshCount.run();
    });
    redraw.run();
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Material auswählen").setView(box)
        .setNegativeButton("Abbrechen", null).setPositiveButton("Weiter", null).create();
    dialog.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
      if (chosen.isEmpty()) { Toast.makeText(this, "Bitte mindestens eine Position markieren.", Toast.LENGTH_SHORT).show(); return; }
      dialog.dismiss();
      confirmSelection(jobId, caption, chosen);
    });
  }


	/**
	 * Rebuilds the filtered rows. The `matches` list is refilled in place, because the click
	 * handler reads it. Choices are cleared first since row positions change, then rows whose code
	 * is already picked are checked again. Change notifications are paused so clear and addAll
	 * cause one redraw.
	 */
	void applyFilter(ArrayList<JSONObject> matches, ArrayList<JSONObject> items, EditText words,
			ListView list, ArrayAdapter<String> adapter, LinkedHashMap<String, JSONObject> picked, Runnable onPick) {
		matches.clear();
		ArrayList<String> labels = new ArrayList<>();
		for (JSONObject item : items) {
			if (Inventory.matches(item, words.getText().toString())) {
				matches.add(item);
				labels.add(item.optString("name") + "\n" + itemLine(item));
			}
		}
		list.clearChoices();
		adapter.setNotifyOnChange(false);
		adapter.clear();
		adapter.addAll(labels);
		adapter.notifyDataSetChanged();
		for (int row = 0; row < matches.size(); row++)
			if (picked.containsKey(matches.get(row).optString("code")))
				list.setItemChecked(row, true);
		onPick.run();
	}

	/**
	 * Confirms the transfer to a job. Only bulk items ask for a count, from 1 to their stock
	 * quantity as captured when the picker opened, and devices move as 1. The booking itself is
	 * done by `JobBook.transfer` inside `change`.
	 */
	private void confirmSelection(String job, String customer, LinkedHashMap<String, JSONObject> picked) {
		LinearLayout layout = col();
		label(layout, "Ziel: " + customer, 16, GREEN, true);
		label(layout, "Aus dem Fahrzeugbestand in diese Kundenliste übernehmen.", 14, MUTED, false);
		Map<String, EditText> counts = new HashMap<>();
		for (Map.Entry<String, JSONObject> entry : picked.entrySet()) {
			JSONObject item = entry.getValue();
			label(layout, item.optString("name") + " · " + itemLine(item), 15, GREEN, true);
			if (Inventory.bulk(item)) {
				EditText qty = input("Stückzahl", 5, InputType.TYPE_CLASS_NUMBER);
				qty.setText("1");
				layout.addView(qty);
				counts.put(entry.getKey(), qty);
			}
		}
		saveForm("Material übernehmen", layout, () -> {
			LinkedHashMap<String, Integer> quantities = new LinkedHashMap<>();
			for (Map.Entry<String, JSONObject> entry : picked.entrySet()) {
				EditText field = counts.get(entry.getKey());
				int quantity = 1;
				if (field != null) {
					try {
						quantity = Integer.parseInt(value(field));
					} catch (NumberFormatException error) {
						quantity = 0;
					}
					if (quantity < 1 || quantity > Inventory.qty(entry.getValue())) {
						field.setError("1 bis " + Inventory.qty(entry.getValue()) + " Stück eingeben.");
						return false;
					}
				}
				quantities.put(entry.getKey(), quantity);
			}
			return change(current -> JobBook.transfer(current, job, quantities));
		});
	}

	/**
	 * Deleting an open list returns its material to stock; deleting a closed one returns nothing.
	 * The mail flag is removed only after the deletion has been saved.
	 */
	private void deleteJob(JSONObject job) {
		String id = job.optString("id");
		boolean open = JobBook.open(job);
		confirm("Kundenliste löschen?", job.optString("customer") + "\n"
				+ (open ? "Entnommenes Material wird in den Fahrzeugbestand zurückgebucht."
						: "Die Liste wird gelöscht, ohne Material zurückzubuchen. Eine bereits verschickte E-Mail bleibt beim Empfänger."),
				() -> {
			if (change(current -> JobBook.remove(current, id)))
				prefs.edit().remove("mail:" + id).apply();
		});
	}

	private void showJob(JSONObject job) {
		StringBuilder builder = new StringBuilder();
		JSONArray items = arr(job, "items");
		if (!job.optString("ticket", "").isEmpty())
			builder.append("Ticket: ").append(job.optString("ticket")).append("\n");
		if (!job.optString("planned_for", "").isEmpty())
			builder.append("Termin: ").append(job.optString("planned_for")).append("\n");
		if (!job.optString("plate", "").isEmpty())
			builder.append("Kennzeichen: ").append(job.optString("plate")).append("\n\n");
		for (int index = 0; index < items.length(); index++) {
			JSONObject item = items.optJSONObject(index);
			builder.append(item.optString("name")).append(" | ").append(itemLine(item)).append("\n");
		}
		alert(JobBook.caption(job), builder.toString().trim());
	}

	/**
	 * Moves one unit of the code from the active job's items back to stock.
	 */
	private void undo(String code) {
		change(current -> Inventory.moveOne(arr(active(current), "items"), arr(current, "stock"), code));
	}

	/**
	 * New job form. The customer is required (up to 160 characters), ticket, address and date are
	 * optional but validated when given, and the job gets a random UUID id and the current instant
	 * as opened time.
	 */
	private void begin() {
		LinearLayout layout = col();
		EditText customer = labeled(layout, "Kunde oder Auftrag", "", 160);
		EditText ticket = labeled(layout, "Ticketnummer (optional)", "", 80);
		EditText address = labeled(layout, "Straße, Hausnummer, PLZ, Ort (optional)", "", 220);
		EditText planned = labeled(layout, "Termin (JJJJ-MM-TT, optional)", "", 10);
		pickDayButton(layout, planned);
		saveForm("Neue Kundenliste", layout, () -> {
			String name = value(customer);
			String ticketId = value(ticket);
			String street = value(address);
			String date = value(planned);
			if (!valid(name, 160)) {
				customer.setError("Bitte Kunde oder Auftrag eintragen.");
				return false;
			}
			if (!ticketId.isEmpty() && !valid(ticketId, 80)) {
				ticket.setError("Bitte die Ticketnummer prüfen.");
				return false;
			}
			if (!street.isEmpty() && !valid(street, 220)) {
				address.setError("Bitte die Adresse prüfen.");
				return false;
			}
			if (!date.isEmpty() && !DailyRoute.dateValid(date)) {
				planned.setError("Bitte einen gültigen Termin wählen.");
				return false;
			}
			return change(current -> {
				String id = UUID.randomUUID().toString();
				JobBook.begin(current, id, name, Instant.now().toString());
				JobBook.find(current, id).put("ticket", ticketId).put("address", street)
						.put("planned_for", date);
			});
		});
	}

	/**
	 * Plate key for mail profiles: spaces and hyphens removed. "AB-C 123" becomes "ABC123".
	 */
	private static String mailPlate(String value) {
		return value.replace(" ", "").replace("-", "");
	}

	private JSONObject mailProfile(String plate) {
		JSONObject all = state.optJSONObject("mail_profiles");
		return all == null ? null : all.optJSONObject(mailPlate(plate));
	}

	/**
	 * Sets or clears the mail recipient and list format for the current plate. An empty address
	 * removes the profile, and at most 50 plates can have a profile.
	 */
	private void editMailProfile() {
		String plate = JobBook.plate(state);
		String normalized = mailPlate(plate);
		if (normalized.isEmpty()) {
			alert("Kennzeichen fehlt", "Bitte zuerst unter Bestand das Fahrzeugkennzeichen eintragen.");
			return;
		}
		JSONObject existing = mailProfile(plate);
		LinearLayout layout = col();
		label(layout, "Empfänger für " + plate + " · Der Server nutzt sein zentrales Absenderpostfach.",
				14, MUTED, false);
		EditText recipient = input("E-Mail-Empfänger", 254,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		if (existing != null)
			recipient.setText(existing.optString("recipient", ""));
		layout.addView(recipient);
		Spinner format = new Spinner(this);
		ArrayAdapter<String> formats = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
				new String[]{"TXT (kopierbar)", "PDF (Text markierbar)"});
		formats.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		format.setAdapter(formats);
		if (existing != null && "pdf".equals(existing.optString("format")))
			format.setSelection(1);
		layout.addView(format);
		label(layout, "Adresse leer lassen, um die Zuordnung zu entfernen.", 13, MUTED, false);
		saveForm("E-Mail-Empfänger · " + plate, layout, () -> {
			String address = value(recipient);
			if (!address.isEmpty() && !ReportSettings.validEmail(address)) {
				recipient.setError("Eine einzelne gültige E-Mail-Adresse eingeben.");
				return false;
			}
			return change(current -> {
				JSONObject profiles = current.optJSONObject("mail_profiles");
				if (profiles == null) {
					profiles = new JSONObject();
					current.put("mail_profiles", profiles);
				}
				if (address.isEmpty())
					profiles.remove(normalized);
				else {
					if (!profiles.has(normalized) && profiles.length() >= 50)
						throw new IOException("Zu viele Fahrzeugeinstellungen.");
					profiles.put(normalized, new JSONObject()
							.put("recipient", address)
							.put("format", format.getSelectedItemPosition() == 0 ? "txt" : "pdf"));
				}
			});
		});
	}

	private String destination(JSONObject profile) {
		return profile.optString("recipient") + " (" + profile.optString("format").toUpperCase(Locale.ROOT) + ")";
	}

	/**
	 * Pushes the latest state before the mail request, so the server mails the stock as it is on
	 * the phone now.
	 */
	private void sendStockReport() {
		JSONObject profile = mailProfile(JobBook.plate(state));
		if (profile == null) {
			alert("Empfänger fehlt", "Unter Server → E-Mail-Empfänger und Listenformat zuerst eine "
					+ "Adresse für dieses Fahrzeug hinterlegen.");
			return;
		}
		confirm("Fahrzeugbestand senden?", destination(profile), () -> network(() -> {
			AutoSync.pushLatest(prefs);
			JSONObject response = request("POST", "/api/mail/stock", null);
			if (!"sent".equals(response.optString("status")))
				throw new IOException("Mailstatus nicht bestätigt.");
			return response.optBoolean("already_sent")
					? "Diese Bestandsversion wurde bereits versendet."
					: "Das Absenderpostfach hat die Bestandsliste zum Versand angenommen.";
		}));
	}

	private void sendJobReport(JSONObject job) {
		String plate = job.optString("plate", "");
		JSONObject profile = mailProfile(plate);
		if (profile == null) {
			alert("Empfänger fehlt", plate.isEmpty()
				? "Diese ältere Liste hat kein Kennzeichen. Bitte für neue Listen zuerst ein Kennzeichen vergeben."
				: "Für " + plate + " ist in der App kein E-Mail-Empfänger hinterlegt.");
			return;
		}
		confirm("Materialliste senden?", JobBook.caption(job) + "\n" + destination(profile),
				() -> sendClosed(job.optString("id")));
	}

	/**
	 * Pushes the latest state, then asks the server to mail the closed list. Only a "sent" status
	 * sets the "mail:<id>" flag, and `commit` writes it synchronously from this worker thread.
	 */
	private void sendClosed(String id) {
		network(() -> {
			AutoSync.pushLatest(prefs);
			JSONObject response = request("POST", "/api/mail/" + id, null);
			if (!"sent".equals(response.optString("status")))
				throw new IOException("Mailstatus nicht bestätigt.");
			prefs.edit().putBoolean("mail:" + id, true).commit();
			return response.optBoolean("already_sent")
					? "Diese Materialliste wurde bereits versendet."
					: "Das Absenderpostfach hat die Materialliste zum Versand angenommen.";
		});
	}

	/**
	 * Closes the active job. The recipient is looked up by the job's own plate, or by the vehicle
	 * plate for jobs without one, and mail is sent only after the close was saved.
	 */
	private void closeJob() {
		JSONObject job = active(state);
		if (job == null)
			return;
		String id = job.optString("id");
		String plate = job.optString("plate", "");
		JSONObject profile = mailProfile(plate.isEmpty() ? JobBook.plate(state) : plate);
		boolean send = configured() && profile != null;
		String suffix = send
				? "\nMaterialliste an " + destination(profile) + " senden. Bei fehlendem Netz erneut aus der abgeschlossenen Liste versenden."
				: "\nDie Liste wird gespeichert. Für den Mailversand ist eine Empfängeradresse für das Fahrzeug nötig.";
		confirm("Kundenliste abschließen", JobBook.caption(job) + suffix, () -> {
			if (change(current -> JobBook.close(current, id, Instant.now().toString())) && send)
				sendClosed(id);
		});
	}

	/**
	 * Opens the scanner in series mode for the active job. On return, `onActivityResult` only
	 * re-reads the stored state and syncs.
	 */
	private void startRdSeries() {
		JSONObject job = active(state);
		if (job == null)
			return;
		startActivityForResult(new Intent(this, ScanActivity.class)
				.putExtra("seriesJob", job.optString("id"))
				.putExtra("prompt", JobBook.caption(job)), TAKE_SERIES);
	}


	/**
	 * Repaints the supply section from local drafts and cached server lists: editable drafts,
	 * queue status with retry and recovery, the last five sent requests and the shipments. It
	 * returns at once when the supply page is not built.
	 */
	private void paintSupply() {
		LinearLayout body = supplyBody;
		if (body == null)
			return;
		body.removeAllViews();
		LinearLayout layout = card(supplyBody);
		label(layout, "Material nachbestellen", 21, GREEN, true);
		if (!configured()) {
			label(layout, "Bitte zuerst mit dem Fahrzeugserver verbinden.", 15, MUTED, false);
			return;
		}
		label(layout, "Die Liste geht an die Dispo / den Einkauf. Sie löst keine Bestellung beim Lieferanten aus.",
				14, MUTED, false);
		// Each draft row captures its index. The edit form re-reads the drafts and checks the
		// index against their current length.
		JSONArray drafts = SupplySync.drafts(prefs);
		for (int index = 0; index < drafts.length(); index++) {
			JSONObject item = drafts.optJSONObject(index);
			if (item == null)
				continue;
			String line = item.optInt("qty") + " × " + item.optString("name");
			int position = index;
			action(layout, line + " · Bearbeiten", false, () -> editSupplyItem(position, item));
		}
		action(layout, "Artikel aus Katalog auswählen", true, this::pickSupplyCatalog);
		action(layout, "Nicht im Katalog? Artikel manuell ergänzen", false, () -> editSupplyItem(-1, null));
		if (SupplySync.has(prefs)) {
			String error = SupplySync.error(prefs);
			if (error.isEmpty()) {
				label(layout, "Nachbestellung auf dem Handy gespeichert. Wird bei Verbindung übertragen.",
						14, GREEN, true);
			} else {
				// the stored error carries a status prefix up to the first colon
				label(layout, "Nachbestellung nicht übertragen: " + error.substring(error.indexOf(':') + 1), 14,
						DANGER, true);
				action(layout, "Übertragung erneut versuchen", false, () -> {
					SupplySync.retry(prefs);
					kickSync();
				});
				// Only 400 and 413 rejections offer to turn the rejected order back into a draft.
				// Other errors can only be retried.
				if (error.startsWith("400:") || error.startsWith("413:")) {
					action(layout, "Als Entwurf zurückholen", false, () -> {
						try {
							SupplySync.recoverRejected(prefs);
							paintSupply();
						} catch (Exception failure) {
							alert("Nicht wiederhergestellt", failure.getMessage());
						}
					});
				}
			}
		} else if (drafts.length() > 0) {
			action(layout, "An Dispo senden", true, this::reviewSupplyOrder);
		}

		LinearLayout sent = card(supplyBody);
		label(sent, "Gesendete Nachbestellungen", 18, GREEN, true);
		JSONArray requests = SupplySync.cache(prefs, "requests");
		if (requests.length() == 0)
			label(sent, "Noch keine übermittelten Anforderungen angezeigt.", 14, MUTED, false);
		// Only the first five requests of the cached list are shown.
		for (int index = 0; index < requests.length() && index < 5; index++) {
			JSONObject request = requests.optJSONObject(index);
			if (request == null)
				continue;
			String status = request.optString("status");
			String statusText;
			if ("done".equals(status))
				statusText = "Erledigt";
			else if ("processing".equals(status))
				statusText = "In Bearbeitung";
			else
				statusText = "Offen";
			action(sent, supplyDate(request.optString("created")) + " · " + statusText, false, () -> {
				StringBuilder builder = new StringBuilder(statusText);
				JSONArray items = request.optJSONArray("items");
				if (items != null) {
					for (int row = 0; row < items.length(); row++) {
						JSONObject item = items.optJSONObject(row);
						if (item != null)
							builder.append("\n").append(item.optInt("qty")).append(" × ")
									.append(item.optString("name"));
					}
				}
				if (!request.optString("note").isEmpty())
					builder.append("\n").append(request.optString("note"));
				alert("Nachbestellung", builder.toString());
			});
		}

		LinearLayout shipments = card(supplyBody);
		label(shipments, "Sendungen", 21, GREEN, true);
		if (!supplyStatus.isEmpty())
			label(shipments, supplyStatus, 14, MUTED, false);
		JSONArray parcels = SupplySync.cache(prefs, "shipments");
		if (parcels.length() == 0)
			label(shipments, "Keine Sendungsnummern für dieses Fahrzeug angezeigt.", 14, MUTED, false);
		for (int index = 0; index < parcels.length(); index++) {
			JSONObject parcel = parcels.optJSONObject(index);
			if (parcel == null)
				continue;
			String target = ("site".equals(parcel.optString("kind")) ? "Standort: " : "Kunde: ")
					+ parcel.optString("recipient");
			String tracking = parcel.optString("tracking");
			String carrier = parcel.optString("carrier");
			label(shipments, target, 16, GREEN, true);
			label(shipments, "delivered".equals(parcel.optString("status")) ? "Zugestellt laut Dispo" : "Versendet",
					14, MUTED, false);
			label(shipments, (carrier.isEmpty() ? "" : carrier + ": ") + tracking, 15, MUTED, false);
			if (!parcel.optString("note").isEmpty())
				label(shipments, parcel.optString("note"), 14, MUTED, false);
			if (!tracking.isEmpty()) {
				action(shipments, "Sendungsnummer kopieren", false, () -> {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					if (clipboard != null) {
						clipboard.setPrimaryClip(ClipData.newPlainText("Sendungsnummer", tracking));
						Toast.makeText(this, "Sendungsnummer kopiert", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		action(shipments, "Jetzt aktualisieren", false, () -> refreshSupply(true));
	}

	/**
	 * Formats the first 10 characters as an ISO date in dd.MM.yyyy. Shorter or unparsable values
	 * show the generic "Anforderung".
	 */
	private static String supplyDate(String raw) {
		if (raw.length() < 10)
			return "Anforderung";
		try {
			return LocalDate.parse(raw.substring(0, 10))
					.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		} catch (Exception ignored) {
			return "Anforderung";
		}
	}

	/**
	 * Searchable catalog picker. If the cached catalog is empty, a forced refresh starts and the
	 * user is asked to reopen the picker.
	 */
	private void pickSupplyCatalog() {
		JSONArray catalog = SupplySync.cache(prefs, "catalog");
		if (catalog.length() == 0) {
			refreshSupply(true);
			alert("Artikelkatalog noch nicht verfügbar",
				"Der Katalog wird vom Server geladen. Bitte ggf. Verbindung und Server-Update prüfen und dann nochmals öffnen.");
			return;
		}
		LinearLayout layout = col();
		layout.setPadding(dp(18), dp(6), dp(18), dp(8));
		EditText search = input("Suchen, z. B. Cat 6 3m blau", 100, InputType.TYPE_CLASS_TEXT);
		layout.addView(search);
		TextView count = text("", 14, MUTED, false);
		layout.addView(count);
		ListView list = new ListView(this);
		layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
		ArrayList<JSONObject> matches = new ArrayList<>();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
			android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		Runnable filter = () -> {
			matches.clear();
			matches.addAll(SupplyCatalog.search(catalog, value(search)));
			adapter.clear();
			for (JSONObject item : matches)
				adapter.add(item.optString("name") + "\n" + item.optString("category"));
			count.setText(matches.isEmpty() ? "Keine passenden Artikel"
				: matches.size() + " Artikel");
		};
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable value) {}

			@Override
			public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence value, int start, int before, int count) {
				filter.run();
			}
		});
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Artikelkatalog")
			.setView(layout)
			.setNegativeButton("Schließen", null)
			.create();
		list.setOnItemClickListener((parent, clicked, index, id) -> {
			if (index >= matches.size())
				return;
			JSONObject item = matches.get(index);
			dialog.dismiss();
			supplyCatalogQuantity(item);
		});
		filter.run();
		dialog.show();
	}


    /**
     * Minimum interval between automatic supply refreshes. User-triggered refreshes ignore it.
     */
    private static final long SUPPLY_REFRESH_MS = 15_000L;

    /**
     * Adds a catalog article to the drafts. A draft with the same name and code gets its quantity
     * raised instead of a second row, capped at 10,000 in total. Example: 9,500 already drafted
     * plus 600 gives 10,100 and is refused.
     */
    private void supplyCatalogQuantity(JSONObject article) {
        LinearLayout layout = col();
        String name = article.optString("name");
        String code = article.optString("code");
        label(layout, name, 18, GREEN, true);
        label(layout, article.optString("category"), 14, MUTED, false);
        EditText qty = input("Stückzahl", 5, InputType.TYPE_CLASS_NUMBER);
        qty.setText("1");
        layout.addView(qty);
        saveForm("Stückzahl wählen", layout, "Zur Nachbestellung hinzufügen", () -> {
            int count;
            try { count = Integer.parseInt(value(qty)); } catch (NumberFormatException exception) { count = 0; }
            if (count < 1 || count > 10_000) { qty.setError("Bitte 1 bis 10.000 eingeben."); return false; }
            try {
                JSONArray drafts = SupplySync.drafts(prefs);
                JSONObject existing = null;
                for (int index = 0; index < drafts.length(); index += 1) {
                    JSONObject item = drafts.optJSONObject(index);
                    if (item != null && name.equals(item.optString("name")) && code.equals(item.optString("code"))) { existing = item; break; }
                }
                if (existing != null) {
                    int total = existing.optInt("qty") + count;
                    if (total > 10_000) { qty.setError("Zusammen höchstens 10.000 Stück."); return false; }
                    existing.put("qty", total);
                } else {
                    JSONObject item = new JSONObject().put("name", name).put("qty", count);
                    if (!code.isEmpty()) item.put("code", code);
                    drafts.put(item);
                }
                SupplySync.draft(prefs, drafts);
                paintSupply();
                Toast.makeText(this, count + " × " + name + " hinzugefügt", Toast.LENGTH_SHORT).show();
                return true;
            } catch (Exception exception) { alert("Nicht hinzugefügt", exception.getMessage()); return false; }
        });
    }

    /**
     * Edits a draft row or, with index −1, adds one. With the delete box checked, the row is
     * removed. If the drafts shrank meanwhile and the index is past the end, the save ends without
     * a change.
     */
    private void editSupplyItem(int index, JSONObject existing) {
        JSONObject source = existing == null ? new JSONObject() : existing;
        LinearLayout layout = col();
        EditText name = labeled(layout, "Artikelbezeichnung", source.optString("name"), 320);
        EditText code = labeled(layout, "Artikelcode / EAN (optional)", source.optString("code"), 256);
        label(layout, "Menge", 14, MUTED, true);
        EditText qty = input("Stückzahl", 5, InputType.TYPE_CLASS_NUMBER);
        qty.setText(String.valueOf(source.optInt("qty", 1)));
        layout.addView(qty);
        CheckBox delete = new CheckBox(this);
        if (index >= 0) {
            delete.setText("Position aus dem Entwurf entfernen");
            layout.addView(delete);
        }
        saveForm(index < 0 ? "Artikel nachbestellen" : "Position bearbeiten", layout, () -> {
            if (index >= 0 && delete.isChecked()) {
                try {
                    JSONArray rows = SupplySync.drafts(prefs);
                    if (index < rows.length()) rows.remove(index);
                    SupplySync.draft(prefs, rows);
                    paintSupply();
                    return true;
                } catch (Exception exception) { alert("Nicht gespeichert", exception.getMessage()); return false; }
            }
            int count;
            try { count = Integer.parseInt(value(qty)); } catch (NumberFormatException exception) { count = 0; }
            if (count < 1 || count > 10_000) { qty.setError("Bitte 1 bis 10.000 eingeben."); return false; }
            String valueName = value(name);
            String valueCode = value(code);
            if (!valid(valueName, 320)) { name.setError("Bitte eine Bezeichnung eingeben."); return false; }
            if (!valueCode.isEmpty() && !valid(valueCode, 256)) { code.setError("Bitte den Artikelcode prüfen."); return false; }
            try {
                JSONArray rows = SupplySync.drafts(prefs);
                if (index >= 0 && index >= rows.length()) return true;
                JSONObject item = new JSONObject().put("name", valueName).put("qty", count);
                if (!valueCode.isEmpty()) item.put("code", valueCode);
                if (index < 0) rows.put(item); else rows.put(index, item);
                SupplySync.draft(prefs, rows);
                paintSupply();
                return true;
            } catch (Exception exception) { alert("Nicht gespeichert", exception.getMessage()); return false; }
        });
    }

    /**
     * Shows the drafts with an optional note. Queuing hands the order to `SupplySync` and starts a
     * sync at once.
     */
    private void reviewSupplyOrder() {
        LinearLayout layout = col();
        JSONArray drafts = SupplySync.drafts(prefs);
        for (int index = 0; index < drafts.length(); index += 1) {
            JSONObject item = drafts.optJSONObject(index);
            if (item != null) label(layout, item.optInt("qty") + " × " + item.optString("name"), 15, GREEN, false);
        }
        EditText note = labeled(layout, "Hinweis für den Einkauf (optional)", "", 500);
        saveForm("Nachbestellung an Dispo", layout, "An Dispo senden", () -> {
            String value = value(note);
            if (!value.isEmpty() && !valid(value, 500)) { note.setError("Bitte den Hinweis prüfen."); return false; }
            try { SupplySync.enqueue(prefs, value); paintSupply(); kickSync(); return true; }
            catch (Exception exception) { alert("Nicht gespeichert", exception.getMessage()); return false; }
        });
    }

    /**
     * Fetches catalog, requests and shipments in three independent calls. A 401/403 on the catalog
     * empties the cached catalog, and any denial empties the request and shipment lists that could
     * not be loaded. The status text follows: denied, then all current, then "shown from last
     * fetch".
     */
    private void refreshSupply(boolean userInitiated) {
        if (!configured() || supplyFetching || busy) return;
        long now = SystemClock.elapsedRealtime();
        if (!userInitiated && now - supplyLastFetch < SUPPLY_REFRESH_MS) return;
        // The timestamp is set before the fetch starts, so even a failed fetch delays the next
        // automatic one by 15 s.
        supplyLastFetch = now;
        supplyFetching = true;
        AutoSync.Credentials credentials = new AutoSync.Credentials(prefs);
        new Thread(() -> {
            boolean requestsOk = false;
            boolean shipmentsOk = false;
            int denied = 0;
            try { SupplySync.cache(prefs, credentials, "catalog", credentials.request("GET", "/api/artikelkatalog", null, null).getJSONArray("articles")); }
            catch (AutoSync.HttpError error) {
                if (error.status == 401 || error.status == 403) SupplySync.cache(prefs, credentials, "catalog", new JSONArray());
            } catch (Exception ignored) {}
            try { SupplySync.cache(prefs, credentials, "requests", credentials.request("GET", "/api/nachbestellungen", null, null).getJSONArray("requests")); requestsOk = true; }
            catch (AutoSync.HttpError error) {
                if (error.status == 401 || error.status == 403) denied += 1;
            } catch (Exception ignored) {}
            try { SupplySync.cache(prefs, credentials, "shipments", credentials.request("GET", "/api/sendungen", null, null).getJSONArray("shipments")); shipmentsOk = true; }
            catch (AutoSync.HttpError error) {
                if (error.status == 401 || error.status == 403) denied += 1;
            } catch (Exception ignored) {}
            if (denied > 0) {
                if (!requestsOk) SupplySync.cache(prefs, credentials, "requests", new JSONArray());
                if (!shipmentsOk) SupplySync.cache(prefs, credentials, "shipments", new JSONArray());
            }
            final String status = denied > 0 ? "Kein Zugriff. Bitte die Fahrzeugverbindung prüfen."
                : requestsOk && shipmentsOk ? "Aktuell vom Server"
                : "Keine aktuelle Serverantwort. Anzeige aus dem letzten Abruf.";
            liveHandler.post(() -> {
                supplyFetching = false;
                // The result is shown only if the server is still the same and the supply page is
                // visible. The caches were already written on the worker.
                if (!credentials.matches(prefs) || !foreground || !DriverNavigation.SUPPLY.key.equals(tab)) return;
                supplyStatus = status;
                paintSupply();
            });
        }, "fahrzeugbestand-nachschub").start();
    }

    private void warehouseReturnPage() {
        LinearLayout layout = card();
        label(layout, "Rückgabe buchen", 21, GREEN, true);
        String truck = JobBook.plate(state);
        if (!truck.isEmpty()) label(layout, "Fahrzeug: " + truck, 15, MUTED, true);
        label(layout, "Scanne das Etikett vom Gerät oder den Artikelbarcode. Nur der gescannte Artikel wird nach Bestätigung ausgebucht. Kundenlisten bleiben unverändert.",
            15, MUTED, false);
        syncBadge(layout);
        action(layout, "Rückgabe scannen", true, () -> scan(RETURN_TO_WAREHOUSE));
    }

    /**
     * Looks up the scanned code in stock with `WarehouseReturn.identify`, which throws an
     * IOException when there is no usable match. Bulk items ask for a count from 1 to the
     * available quantity, and the booking passes scanned code, format and matched article code to
     * `WarehouseReturn.book`.
     */
    private void reviewWarehouseReturn(String code, String format) {
        try {
            JSONObject match = WarehouseReturn.identify(arr(state, "stock"), code, format);
            String articleCode = match.optString("code");
            String name = match.optString("name");
            int available = Inventory.qty(match);
            LinearLayout layout = col();
            label(layout, name, 17, GREEN, true);
            label(layout, itemLine(match), 15, MUTED, false);
            EditText qty = null;
            if (Inventory.bulk(match)) {
                label(layout, "Stückzahl der Rückgabe · verfügbar: " + available, 14, MUTED, true);
                qty = input("Stückzahl", 5, InputType.TYPE_CLASS_NUMBER);
                qty.setText("1");
                layout.addView(qty);
            }
            EditText finalQty = qty;
            saveForm("Zurück ans Lager", layout, "Rückgabe buchen", () -> {
                int count = 1;
                if (finalQty != null) {
                    try { count = Integer.parseInt(value(finalQty)); } catch (NumberFormatException exception) { count = 0; }
                    if (count < 1 || count > available) {
                        finalQty.setError("Bitte 1 bis " + available + " Stück eingeben."); return false;
                    }
                }
                int amount = count;
                boolean booked = change(current -> WarehouseReturn.book(arr(current, "stock"), code, format, articleCode, amount));
                if (booked) Toast.makeText(this, amount + " × " + name + " ausgebucht", Toast.LENGTH_SHORT).show();
                return booked;
            });
        } catch (IOException exception) {
            alert("Nicht ausgebucht", exception.getMessage());
        }
    }

    /**
     * Starts the scanner with a prompt for the request. The later `if` lines override the chained
     * default. Setup mode is enabled only for the two pairing QR requests.
     */
    private void scan(int request) {
        String prompt = request == ADD_RD || request == PHOTO_FILL_RD ? "Inventaretikett scannen"
            : request == ADD_MANUFACTURER || request == PHOTO_FILL_VENDOR || request == ADD_UNASSIGNED ? "Herstellerbarcode scannen"
            : request == ADD_BULK ? "Artikelbarcode scannen" : "Inventar- oder Artikelbarcode scannen";
        if (request == SCAN_MODEL) prompt = "Barcode oder QR-Code für Modell scannen";
        if (request == SCAN_SERIAL) prompt = "Seriennummer (S/N) scannen";
        if (request == SCAN_MAC) prompt = "MAC-Adresse scannen";
        if (request == SCAN_PRODUCT) prompt = "Öffentliche EAN / UPC vom Karton scannen";
        if (request == SERVER_QR) prompt = "Einrichtungs-QR scannen";
        if (request == RETURN_TO_WAREHOUSE) prompt = "Zurück ans Lager: Etikett scannen";
        if (request == DISPO_PAIR) prompt = "Dispo-QR-Code vom PC scannen";
        if (request == DISPO_CODE) prompt = "Dispo: Geräte- oder Artikelbarcode scannen";
        if (request == LOAD_ITEM || request == LOAD_PDF) {
            // The tour at scan time is remembered, so a result arriving after the tour changed can
            // be refused.
            loadScanTour = loadTour;
            prompt = request == LOAD_ITEM ? "Gerät oder Artikel beim Einladen scannen" : "QR-Code der Position auf der Packliste scannen";
        }
        if (request == CHECKED_TOUR_QR) prompt = "QR-Code oben auf der Prüfladeliste scannen";
        if (request == CHECKED_ITEM) {
            // Check-list scanning is refused until a list for this vehicle's plate is open.
            if (!checkedPlateMatches(cachedLoading())) {
                alert("Prüfladeliste gesperrt", "Bitte zuerst den QR-Code einer Liste für dieses Fahrzeug öffnen."); return;
            }
            loadScanTour = loadTour; prompt = "Material scannen · Menge " + checkedQty;
        }
        if (request == TAKE) {
            JSONObject active = active(state);
            // The active job id is remembered so the result for TAKE can be rejected if another
            // customer list became active during the scan.
            if (active == null) return; scanJobId = active.optString("id"); prompt = "Aktiv: " + JobBook.caption(active);
        }
        startActivityForResult(new Intent(this, ScanActivity.class)
            .putExtra("prompt", prompt)
            .putExtra("setupMode", request == SERVER_QR || request == DISPO_PAIR), request);
    }

    /**
     * Routes each scanner, photo or picker result. The order matters: specific request codes
     * return early, and only the remaining add and take codes reach `handleCode`.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == TAKE_SERIES) { adoptSavedWebState(); kickSync(); return; }
        if (request == CHECKED_TOUR_QR || request == CHECKED_ITEM) {
            // Check-list results are applied only while the "Laden" tab is still shown.
            if (result == RESULT_OK && data != null && "Laden".equals(tab)) {
                String code = data.getStringExtra("code");
                if (request == CHECKED_TOUR_QR) openCheckedQr(code);
                else if (loadScanTour.equals(loadTour)) appendCheckedScan(code, checkedQty);
            }
            return;
        }
        if (request == RETURN_TO_WAREHOUSE) {
            if (result == RESULT_OK && data != null && DriverNavigation.RETURN.key.equals(tab))
                reviewWarehouseReturn(data.getStringExtra("code"), data.getStringExtra("format"));
            return;
        }
        if (request == CAPTURE_FIELDS || request == PICK_FIELDS) {
            // The receiver is cleared before use. If none is waiting, a photo captured for it is
            // deleted instead of being kept.
            Consumer<LabelFields> receiver = fieldPhoto;
            fieldPhoto = null;
            if (result == RESULT_OK && data != null) {
                String photoPath = request == CAPTURE_FIELDS ? data.getStringExtra("photoPath") : null;
                if (receiver == null) {
                    if (photoPath != null) new File(photoPath).delete();
                    return;
                }
                photoRead(request == PICK_FIELDS ? data.getData() : null, photoPath == null ? null : new File(photoPath), receiver);
            }
            return;
        }
        if (request >= SCAN_MODEL && request <= SCAN_PRODUCT) {
            EditText target = fieldScan; fieldScan = null;
            Consumer<String> receiver = productScan; productScan = null;
            if (result != RESULT_OK || data == null) return;
            String code = data.getStringExtra("code"), format = data.getStringExtra("format");
            if (request == SCAN_PRODUCT) {
                String gtin = DeviceCodes.gtin(code);
                // Codes starting with "(01)" or "]d201" count as product numbers even when the
                // reported format is not a product format. Either way, a GTIN must be extractable.
                boolean publicCode = code != null && (code.startsWith("(01)") || code.startsWith("]d201"));
                if (gtin.isEmpty() || !publicCode && !DeviceCodes.productFormat(format)) {
                    alert("Keine EAN oder UPC", "Bitte den Produktbarcode vom Karton verwenden. Seriennummer und MAC bleiben lokal."); return;
                }
                if (receiver != null) receiver.accept(gtin);
                return;
            }
            // A field scan is dropped when its form was closed meanwhile and the target view is no
            // longer attached.
            if (target == null || !target.isAttachedToWindow()) return;
            String value = DeviceCodes.metadata(request == SCAN_MODEL ? "model" : request == SCAN_SERIAL ? "serial" : "mac", code);
            if (value == null) { target.setError("Dieser Barcode passt nicht zum Feld."); target.requestFocus(); }
            else { target.setText(value); target.setError(null); }
            return;
        }
        if (request == DISPO_PAIR || request == DISPO_CODE || request == LOAD_ITEM || request == LOAD_PDF) {
            if (result != RESULT_OK || data == null) return;
            String code = data.getStringExtra("code");
            if (request == DISPO_PAIR) pairDispatch(code);
            else if (request == DISPO_CODE) sendDispatch(code, LoadSync.id());
            else if (loadScanTour.equals(loadTour)) checkLoad(code, request == LOAD_PDF);
            else alert("Tour geändert", "Dieser Scan wurde nicht gebucht.");
            return;
        }
        if (request == SERVER_QR) {
            if (result == RESULT_OK && data != null) applySetupQr(data.getStringExtra("code"));
            return;
        }
        // Export needs a valid inventory number in `exportRd`, which was saved in `exportLabel`
        // and survives recreation through the bundle.
        if (request == EXPORT_LABEL && result == RESULT_OK && data != null && data.getData() != null && RdLabel.rd(exportRd)) {
            try {
                writeLabel(getContentResolver().openOutputStream(data.getData(), "w"), exportRd, exportWidth);
                Toast.makeText(this, "Etikett gespeichert", Toast.LENGTH_SHORT).show();
            } catch (Exception exception) { alert("Etikett nicht gespeichert", exception.getMessage()); }
            return;
        }
        if (result == RESULT_OK && data != null && (request == PHOTO_FILL_RD || request == PHOTO_FILL_VENDOR)) {
            EditText target = request == PHOTO_FILL_RD ? photoRdInput : photoVendorInput;
            String code = data.getStringExtra("code");
            if (target != null && code != null) { target.setText(code.trim()); target.setError(null); }
            return;
        }
        if (result == RESULT_OK && data != null && request == PICK_PHOTO) { photoRead(data.getData(), null); return; }
        if (result == RESULT_OK && data != null && request == CAPTURE_PHOTO) {
            String photoPath = data.getStringExtra("photoPath");
            if (photoPath != null) photoRead(null, new File(photoPath));
            return;
        }
        // For TAKE a job change aborts here, before handleCode can book the code to the wrong list.
        if (request == TAKE && result == RESULT_OK) {
            JSONObject active = active(state);
            if (active == null || !scanJobId.equals(active.optString("id"))) {
                alert("Kundenliste gewechselt", "Dieser Scan wurde nicht gebucht. Bitte erneut scannen."); return;
            }
        }
        // A cancelled manufacturer scan, with an inventory number still pending, shows the
        // manufacturer step again, so the user can type the code or skip it.
        if (result == RESULT_OK && data != null && (request == ADD_RD || request == ADD_BULK || request == TAKE || request == ADD_MANUFACTURER || request == ADD_UNASSIGNED))
            handleCode(request, data.getStringExtra("code"), data.getStringExtra("format"));
        else if (request == ADD_MANUFACTURER && !pendingRd.isEmpty()) manufacturerStep();
    }

    /**
     * Manual entry feeds the same `handleCode` path as a scan, with an empty barcode format.
     */
    private void manual(int request) {
        EditText input = input(request == ADD_RD ? "z. B. RD108795" : "Barcode oder Seriennummer", 256, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        form("Barcode eingeben", input, "Weiter", () -> handleCode(request, input.getText().toString()));
    }

    /**
     * Second step of adding a device with an inventory number: scan or type the manufacturer code,
     * or name the device without one.
     */
    private void manufacturerStep() {
        new AlertDialog.Builder(this).setTitle(pendingRd + " · Herstellerbarcode").setMessage("Den Barcode vom Typenschild oder Karton des gleichen Geräts ergänzen.").setPositiveButton("Scannen", (dialog, which) -> scan(ADD_MANUFACTURER)).setNeutralButton("Manuell", (dialog, which) -> manual(ADD_MANUFACTURER)).setNegativeButton("Kein Barcode", (dialog, which) -> nameDevice(pendingRd, "", false)).show();
    }

    private void handleCode(int request, String raw) { handleCode(request, raw, ""); }


    /**
     * Checks the code (1–256 characters, no control characters) and branches by request: inventory
     * numbers must be "RD" plus 1–32 digits and be neither in stock nor in an open job.
     * Manufacturer and bulk codes must not look like inventory numbers. Any other request moves
     * one stock unit to the active job.
     */
    private void handleCode(int request, String scanned, String format) {
        String raw = scanned == null ? "" : scanned.trim();
        if (!valid(raw, 256)) {
            alert("Barcode nicht verwendbar", "Bitte einen gültigen Barcode eingeben oder erneut scannen.");
            return;
        }
        JSONArray stock = arr(state, "stock");
        if (request == ADD_RD) {
            String rd = Inventory.rd(raw);
            if (!rd.matches("RD[0-9]{1,32}")) {
                alert("Keine Inventarnummer", "Bitte das Inventaretikett scannen, z. B. RD108795.");
                return;
            }
            if (find(stock, rd) >= 0) {
                alert("Schon im Bestand", stock.optJSONObject(find(stock, rd)).optString("name"));
                return;
            }
            if (JobBook.inOpenJob(state, rd)) {
                alert("Schon entnommen", "Die Inventarnummer steht in einer offenen Kundenliste.");
                return;
            }
            // Stored before the manufacturer step, because a following ADD_MANUFACTURER scan is only
            // accepted while pendingRd is set.
            pendingRd = rd;
            manufacturerStep();
        } else if (request == ADD_MANUFACTURER) {
            if (pendingRd.isEmpty()) {
                alert("Inventarnummer fehlt", "Bitte mit dem Inventaretikett beginnen.");
                return;
            }
            if (Inventory.rd(raw).matches("RD[0-9]+")) {
                alert("Noch ein Inventaretikett", "Bitte stattdessen den Herstellerbarcode scannen.");
                return;
            }
            nameDevice(pendingRd, raw, false, format);
        } else if (request == ADD_UNASSIGNED) {
            if (RdLabel.rd(Inventory.rd(raw))) {
                alert("Inventaretikett erkannt", "Für dieses Gerät bitte \u201eGerät mit Inventarnummer scannen\u201c verwenden.");
                return;
            }
            nameDevice(Inventory.unassignedKey(), raw, false, format);
        } else if (request == ADD_BULK) {
            if (Inventory.rd(raw).matches("RD[0-9]+")) {
                alert("Das ist eine Inventarnummer", "Unter \u201eGerät mit Inventarnummer scannen\u201c erfassen.");
                return;
            }
            nameDevice(raw, raw, true, format);
        } else {
            String rd = Inventory.rd(raw);
            int index = find(stock, rd);
            if (active(state) == null) {
                alert("Kein Einsatz", "Bitte zuerst einen Einsatz beginnen.");
            } else if (index < 0) {
                alert("Nicht im Fahrzeugbestand", "Der Barcode ist unbekannt, bereits entnommen oder der Bestand ist leer.");
            } else {
                String name = stock.optJSONObject(index).optString("name");
                String target = JobBook.caption(active(state));
                if (change(next -> Inventory.moveOne(arr(next, "stock"), arr(active(next), "items"), rd))) {
                    Toast.makeText(this, name + " · 1 Stück für " + target, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Whole-label photo, either taken with the scanner's photo mode or picked from documents. The
     * result is read in `photoRead` and shown in `reviewPhoto`.
     */
    private void photoSource() {
        new AlertDialog.Builder(this)
                .setTitle("Etikett vom Foto erfassen")
                .setMessage("Bitte das ganze Etikett eines Geräts scharf fotografieren, einschließlich der Beschriftung neben den Strichcodes. Die App liest das Foto auf diesem Handy.")
                .setPositiveButton("Foto aufnehmen", (d, w) -> startActivityForResult(new Intent(this,
                        ScanActivity.class).putExtra("photoMode", true), CAPTURE_PHOTO))
                .setNeutralButton("Foto auswählen", (d, w) -> {
                    try {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                                .addCategory(Intent.CATEGORY_OPENABLE), PICK_PHOTO);
                    } catch (ActivityNotFoundException e) {
                        alert("Fotoauswahl fehlt", "Bitte ein Foto aufnehmen oder manuell erfassen.");
                    }
                })
                .setNegativeButton("Abbrechen", null).show();
    }

    private void photoRead(Uri photo, File temporary) {
        photoRead(photo, temporary, this::reviewPhoto);
    }

    /**
     * Reads barcodes and text from a photo on a worker thread behind a blocking progress dialog.
     * Read errors, including OutOfMemoryError, end as a "not readable" alert, and the temporary
     * file is deleted either way.
     */
    private void photoRead(Uri photo, File temporary, Consumer<LabelFields> action) {
        if (photo == null && temporary == null) return;
        busy = true;
        AlertDialog progress = new AlertDialog.Builder(this)
                .setMessage("Barcodes und Beschriftung werden gelesen …").setCancelable(false).show();
        new Thread(() -> {
            LabelFields read;
            try {
                read = PhotoLabel.read(getApplicationContext(), photo, temporary);
            } catch (IOException | RuntimeException | OutOfMemoryError error) {
                read = null;
            } finally {
                if (temporary != null) temporary.delete(); // the temporary photo is not kept
            }
            LabelFields result = read;
            runOnUiThread(() -> {
                busy = false;
                // If the activity is finishing or destroyed, the result is dropped and no dialog
                // is touched.
                if (isFinishing() || isDestroyed()) return;
                progress.dismiss();
                if (result == null) {
                    alert("Foto nicht lesbar", "Bitte ein scharfes JPEG auswählen oder die Werte manuell eintragen.");
                } else {
                    action.accept(result);
                }
            });
        }, "automaterial-photo").start();
    }

    /**
     * Remembers the target field before scanning, so the result goes into this field.
     */
    private void scanButton(LinearLayout root, String title, EditText target, int request) {
        action(root, title, false, () -> {
            fieldScan = target;
            scan(request);
        });
    }

    /**
     * Adds a status line and a button that scans a public product number and asks the server for a
     * match. Only the product number is sent.
     */
    private TextView lookupControls(LinearLayout root, DeviceFields fields, EditText title) {
        TextView status = text("Für die Suche wird nur die öffentliche Produktnummer übertragen.",
                13, MUTED, false);
        root.addView(status);
        action(root, "EAN / UPC online erkennen", false, () -> {
            // The consumer is set before scan(SCAN_PRODUCT), so the scanned code goes to the product
            // lookup for this form.
            productScan = code -> suggestProduct(code, fields, title, status);
            scan(SCAN_PRODUCT);
        });
        return status;
    }

    /**
     * Asks the server's product lookup for a GTIN. Suggestions fill only empty maker, model and
     * title fields, and a result is dropped when the form is gone or the server changed.
     */
    private void suggestProduct(String gtin, DeviceFields fields, EditText title, TextView status) {
        if (gtin.isEmpty()) return;
        if (!configured()) {
            status.setText("Für die Produktsuche zuerst das Fahrzeug mit dem Server verbinden.");
            return;
        }
        status.setText("Produktkatalog wird abgefragt …");
        AutoSync.Credentials credentials = new AutoSync.Credentials(prefs);
        new Thread(() -> {
            JSONObject response = null;
            String result = "";
            try {
                response = credentials.request("POST", "/api/product-lookup",
                        new JSONObject().put("gtin", gtin), null);
            } catch (AutoSync.HttpError e) {
                result = e.getMessage();
            } catch (Exception e) {
                result = "Kein Netz oder Produktkatalog nicht erreichbar. Eingabe und Scans bleiben möglich.";
            }
            String error = result;
            JSONObject product = response;
            liveHandler.post(() -> {
                if (!status.isAttachedToWindow() || !credentials.matches(prefs)) return;
                if (product == null) {
                    status.setText(error);
                } else if (!product.optBoolean("found")) {
                    status.setText("Kein eindeutiger Treffer. Bitte Gerätedaten scannen oder eintragen.");
                } else {
                    if (fields != null) {
                        if (value(fields.maker).isEmpty()) fields.maker.setText(product.optString("maker"));
                        if (value(fields.model).isEmpty()) fields.model.setText(product.optString("model"));
                    }
                    if (title != null && value(title).isEmpty()) {
                        title.setText(product.optString("title"));
                    }
                    String matched = (product.optString("maker") + " " + product.optString("model")).trim();
                    status.setText("Vorschlag aus UPCitemdb: "
                            + (matched.isEmpty() ? product.optString("title") : matched) + " · Bitte am Gerät prüfen.");
                }
            });
        }, "fahrzeugbestand-produkt").start();
    }

    /**
     * Adds a button that reads a second photo of the same device into the given form fields
     * through `previewPhotoFields`.
     */
    private void photoControls(
            LinearLayout root, String rd, EditText rdInput, EditText vendorInput, DeviceFields fields,
            EditText title, TextView lookupStatus) {
        photoControls(root, rd, rdInput, vendorInput, fields, title, lookupStatus, "Barcodes / Typenschild vom Foto übernehmen");
    }

    private void photoControls(
            LinearLayout root, String rd, EditText rdInput, EditText vendorInput, DeviceFields fields,
            EditText title, TextView lookupStatus, String label) {
        action(root, label, false, () -> {
            Consumer<LabelFields> result = read -> previewPhotoFields(
                    read, rd, rdInput, vendorInput, fields, title, lookupStatus);
            new AlertDialog.Builder(this)
                    .setTitle("Foto vom selben Gerät ergänzen")
                    .setMessage("Alle gestapelten Barcodes und die Beschriftung eines Geräts möglichst scharf fotografieren. Das Foto bleibt auf dem Handy.")
                    .setPositiveButton("Foto machen", (d, w) -> {
                        // The receiver is set before the activity starts, because the result comes
                        // back through `onActivityResult` as `CAPTURE_FIELDS` or `PICK_FIELDS`.
                        fieldPhoto = result;
                        startActivityForResult(new Intent(this, ScanActivity.class)
                                .putExtra("photoMode", true), CAPTURE_FIELDS);
                    })
                    .setNeutralButton("Foto auswählen", (d, w) -> {
                        fieldPhoto = result;
                        try {
                            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
                                    PICK_FIELDS);
                        } catch (ActivityNotFoundException e) {
                            fieldPhoto = null;
                            alert("Fotoauswahl fehlt", "Bitte ein Foto aufnehmen.");
                        }
                    })
                    .setNegativeButton("Abbrechen", null).show();
        });
    }

    /**
     * Merges photo values into an open form. Several inventory numbers, or one that differs from
     * the form's, stop the merge. Otherwise it offers a checklist of changed values, preselecting
     * those whose field is empty, and chains to code assignment, the inventory-number preview or
     * the product lookup, depending on what the photo held.
     */
    private void previewPhotoFields(
            LabelFields values, String existingRd, EditText rdInput, EditText vendorInput,
            DeviceFields fields, EditText title, TextView lookupStatus) {
        if (!fields.model.isAttachedToWindow()) return;
        String rd = rdInput == null ? existingRd : Inventory.rd(value(rdInput));
        if (values.conflictingBarcodeRd()) {
            alert("Mehrere Inventarnummern erkannt", "Bitte nur das Etikett eines Geräts fotografieren.");
            return;
        }
        if (RdLabel.rd(rd) && !values.barcodeRd().isEmpty() && !rd.equals(values.barcodeRd())) {
            alert("Inventarnummer stimmt nicht überein", "Im Formular steht " + rd
                    + ", auf dem Foto " + values.barcodeRd() + ". Nichts wurde übernommen.");
            return;
        }
        List<EditText> targets = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // controls, readValues and names are parallel by index and must keep the same order and
        // length. Null controls, such as a missing RD or vendor input, are skipped.
        EditText[] controls = {rdInput, vendorInput, fields.maker, fields.model, fields.serial, fields.mac};
        String[] readValues = {values.barcodeRd(), values.vendor(), values.maker,
                values.model, values.serial, values.mac};
        String[] names = {"Inventarnummer", "Herstellerbarcode", "Hersteller / Marke",
                "Modell", "Seriennummer", "MAC-Adresse"};
        for (int i = 0; i < controls.length; i++) {
            if (controls[i] != null && !readValues[i].isEmpty() && !readValues[i].equals(value(controls[i]))) {
                targets.add(controls[i]);
                suggestions.add(readValues[i]);
                String previous = value(controls[i]);
                labels.add(names[i] + ": " + readValues[i]
                        + (previous.isEmpty() ? "" : " (bisher: " + previous + ")"));
            }
        }
        final List<String> unassigned = values.unassigned();
        // The inventory-number preview is offered only when no barcode number was read but a
        // cropped preview image exists.
        boolean rdSuggestion = rdInput != null && values.barcodeRd().isEmpty()
                && values.rdPreview != null;
        if (targets.isEmpty() && unassigned.isEmpty() && rdSuggestion) {
            showRdPhoto(values, rdInput, null);
            return;
        }
        boolean productLookup = !values.gtin.isEmpty() && lookupStatus != null;
        if (targets.isEmpty() && !unassigned.isEmpty()) {
            reviewUnassignedPhotoCodes(unassigned, vendorInput, fields);
            return;
        }
        if (targets.isEmpty() && !productLookup) {
            alert("Keine neuen eindeutigen Werte", "Bitte das Foto näher aufnehmen oder die Felder einzeln scannen.");
            return;
        }
        boolean[] selected = new boolean[targets.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = value(targets.get(i)).isEmpty();
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Werte vom Foto prüfen")
                .setNegativeButton("Abbrechen", null);
        if (!labels.isEmpty()) {
            dialog.setMultiChoiceItems(labels.toArray(new String[0]), selected,
                    (d, which, checked) -> selected[which] = checked);
        } else {
            dialog.setMessage("Produktnummer " + values.gtin + " erkannt. Im Foto sind keine neuen Gerätedaten eindeutig.");
        }
        Runnable apply = () -> {
            if (!fields.model.isAttachedToWindow()) return;
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    targets.get(i).setText(suggestions.get(i));
                    targets.get(i).setError(null);
                }
            }
        };
        if (!unassigned.isEmpty()) {
            dialog.setPositiveButton("Übernehmen", (d, w) -> {
                apply.run();
                reviewUnassignedPhotoCodes(unassigned, vendorInput, fields);
            });
        } else if (rdSuggestion) {
            dialog.setPositiveButton("Übernehmen", (d, w) -> {
                apply.run();
                showRdPhoto(values, rdInput, null);
            });
        } else {
            dialog.setPositiveButton("Übernehmen", (d, w) -> apply.run());
        }
        if (!unassigned.isEmpty()) {
            dialog.setNeutralButton("Codes zuordnen", (d, w) ->
                    reviewUnassignedPhotoCodes(unassigned, vendorInput, fields));
        } else if (productLookup) {
            dialog.setNeutralButton("Übernehmen + Produktsuche", (d, w) -> {
                apply.run();
                suggestProduct(values.gtin, fields, title, lookupStatus);
            });
        }
        dialog.show();
    }

    /**
     * Lets the user place each unassigned code into a field. Limits are 256 for the vendor code,
     * 80 for the model, 64 for the serial and 17 for the MAC, which takes the `LabelFields.mac`
     * form of the code. After each placement the dialog reopens with the remaining codes, and a
     * declined replacement reopens the full list.
     */
    private void reviewUnassignedPhotoCodes(List<String> values, EditText vendorInput, DeviceFields fields) {
        if (values.isEmpty() || !fields.model.isAttachedToWindow()) return;
        new AlertDialog.Builder(this)
                .setTitle("Nicht zugeordnete Codes")
                .setItems(values.toArray(new String[0]), (dialog, index) -> {
                    String selectedCode = values.get(index);
                    List<EditText> targetViews = new ArrayList<>();
                    List<String> targetNames = new ArrayList<>();
                    List<String> targetValues = new ArrayList<>();
                    EditText[] candidates = {vendorInput, fields.model, fields.serial, fields.mac};
                    String[] candidateNames = {"Herstellerbarcode / Artikelcode", "Modell", "Seriennummer", "MAC-Adresse"};
                    String mac = LabelFields.mac(selectedCode);
                    for (int i = 0; i < candidates.length; i++) {
                        String candidateValue = i == 3 ? mac : selectedCode;
                        if (candidates[i] != null && candidateValue != null && valid(candidateValue, i == 0 ? 256 : i == 1 ? 80 : i == 2 ? 64 : 17)) {
                            targetViews.add(candidates[i]);
                            targetNames.add(candidateNames[i]);
                            targetValues.add(candidateValue);
                        }
                    }
                    if (targetNames.isEmpty()) return;
                    new AlertDialog.Builder(this)
                            .setTitle("Zuordnen: " + selectedCode)
                            .setItems(targetNames.toArray(new String[0]), (d, target) -> {
                                EditText field = targetViews.get(target);
                                if (!field.isAttachedToWindow()) return;
                                String candidateValue = targetValues.get(target);
                                String previous = value(field);
                                Runnable place = () -> {
                                    if (!field.isAttachedToWindow()) return;
                                    field.setText(candidateValue);
                                    field.setError(null);
                                    List<String> remaining = new ArrayList<>(values);
                                    remaining.remove(selectedCode);
                                    reviewUnassignedPhotoCodes(remaining, vendorInput, fields);
                                };
                                if (previous.isEmpty() || previous.equals(candidateValue)) {
                                    place.run();
                                } else {
                                    new AlertDialog.Builder(this)
                                            .setTitle(targetNames.get(target) + " ersetzen?")
                                            .setMessage("Bisher: " + previous + "\nNeu: " + candidateValue)
                                            .setPositiveButton("Ersetzen", (replace, which) -> place.run())
                                            .setNegativeButton("Beibehalten", (keep, which) ->
                                                    reviewUnassignedPhotoCodes(values, vendorInput, fields))
                                            .show();
                                }
                            })
                            .setNegativeButton("Zurück", (d, w) ->
                                    reviewUnassignedPhotoCodes(values, vendorInput, fields))
                            .show();
                })
                .setNegativeButton("Fertig", null).show();
    }

    /**
     * Creates a bin or renames one. When renaming, `Shelf.changeBox` moves the items of the old
     * place, and the opened-bin set follows the new key.
     */
    private void editBox(Shelf.Place old) {
        LinearLayout form = col();
        EditText category = labeled(form, "Kategorie", old == null ? "" : old.category, 80);
        EditText bin = labeled(form, "Kistenname", old == null ? "" : old.bin, 80);
        if (old != null) {
            label(form, "Alle Artikel, die gerade in dieser Kiste liegen, ziehen mit. Mengen und Codes bleiben gleich.",
                    14, MUTED, false);
        }
        saveForm(old == null ? "Neue Kiste anlegen" : "Kiste bearbeiten", form, () -> {
            Shelf.Place replacement = new Shelf.Place(value(category), value(bin));
            if (replacement.category.isEmpty()) {
                category.setError("Kategorie fehlt.");
                return false;
            }
            if (replacement.bin.isEmpty()) {
                bin.setError("Kistenname fehlt.");
                return false;
            }
            return change(next -> {
                Shelf.changeBox(next, old, replacement);
                if (old != null) openedBins.remove(old.key());
                openedBins.add(replacement.key());
            });
        });
    }

    /**
     * Adds a bold caption and a single-line text field limited to `max` characters, prefilled with
     * `value`.
     */
    private EditText labeled(LinearLayout root, String name, String value, int max) {
        label(root, name, 14, MUTED, true);
        EditText field = input(name, max, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setText(value);
        root.addView(field);
        return field;
    }

    private String value(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Shows the cropped photo and editable suggestions for the inventory number. Only a valid
     * number is written into the target. Taking it over unticks the "not yet assigned" box when
     * one is passed.
     */
    private void showRdPhoto(LabelFields values, EditText target, CheckBox precheck) {
        if (!target.isAttachedToWindow()) return;
        LinearLayout form = col();
        form.setPadding(dp(18), dp(8), dp(18), dp(12));
        if (values.rdPreview != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(values.rdPreview, 0, values.rdPreview.length);
            if (bitmap != null) {
                ImageView preview = new ImageView(this);
                preview.setContentDescription("Foto zur Kontrolle der Inventarnummer");
                preview.setImageBitmap(bitmap);
                preview.setAdjustViewBounds(true);
                preview.setMaxHeight(dp(290));
                form.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        List<String> candidates = values.rdSuggestions.values();
        label(form, candidates.isEmpty()
                        ? "Keine Inventarnummer sicher gelesen. Bitte aus dem Foto abschreiben."
                        : "Bitte Vorschlag mit dem Foto abgleichen. Du kannst die Nummer vor dem Übernehmen ändern.",
                14, MUTED, false);
        EditText suggestion = labeled(form, "Inventarnummer prüfen",
                candidates.isEmpty() ? value(target) : candidates.get(0), 36);
        for (int i = 1; i < candidates.size(); i++) {
            String candidate = candidates.get(i);
            action(form, "Alternativer Vorschlag: " + candidate, false, () -> suggestion.setText(candidate));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        AlertDialog preview = new AlertDialog.Builder(this)
                .setTitle("Inventarnummer vom Foto prüfen")
                .setView(scroll)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Inventarnummer übernehmen", null)
                .create();
        preview.show();
        preview.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String rd = Inventory.rd(value(suggestion));
            if (!RdLabel.rd(rd)) {
                suggestion.setError("Bitte eine gültige Inventarnummer eingeben, z. B. RD108795.");
                return;
            }
            if (target.isAttachedToWindow()) {
                target.setText(rd);
                target.setError(null);
                if (precheck != null) precheck.setChecked(false);
            }
            preview.dismiss();
        });
    }



  /**
   * Review form for a whole-label photo: inventory number or the "not yet assigned" option, vendor
   * code, device fields, name and shelf and cable fields. The form keeps exactly one of the two: a
   * valid number or the ticked option.
   */
  private void reviewPhoto(LabelFields photo) {
    LinearLayout box = col();
    label(box, "Vorschläge prüfen. Eine handgeschriebene Inventarnummer bitte mit dem Geräteaufkleber abgleichen.",
        14, MUTED, false);
    if (photo.conflictingBarcodeRd()) {
      label(box, "Mehrere Inventarnummern erkannt. Bitte das Inventaretikett des richtigen Geräts separat scannen.",
          14, MUTED, true);
    } else if (!photo.usable()) {
      label(box, "Keine eindeutigen Werte gelesen. Bitte die beiden Etiketten näher und scharf fotografieren oder das Inventaretikett direkt scannen.",
          14, MUTED, true);
    } else if (photo.decodedCount > 0) {
      label(box, photo.decodedCount + " Barcode(s) gelesen. Beschriftung und Vorschläge unten prüfen.",
          14, MUTED, true);
    }
    EditText rdInput = labeled(box, "Inventarnummer", photo.barcodeRd(), 36);
    // The inputs are kept in fields, because scanner results for `PHOTO_FILL_RD` and
    // `PHOTO_FILL_VENDOR` arrive through `onActivityResult`.
    photoRdInput = rdInput;
    CheckBox notAssigned = new CheckBox(this);
    notAssigned.setText("Inventarnummer noch nicht zugeteilt");
    box.addView(notAssigned);
    if (photo.barcodeRd().isEmpty() && !photo.conflictingBarcodeRd() && photo.rdPreview != null) {
      List<?> suggestions = photo.rdSuggestions.values();
      if (!suggestions.isEmpty()) {
        label(box, "Vorschlag für die Inventarnummer: " + suggestions.get(0) + " · bitte im Foto abgleichen",
            15, GREEN, true);
      }
      action(box, suggestions.isEmpty() ? "Foto ansehen und Nummer eingeben" : "Inventarnummer im Foto prüfen",
          false, () -> showRdPhoto(photo, rdInput, notAssigned));
    }
    action(box, "Inventaretikett scannen", false, () -> scan(PHOTO_FILL_RD));
    EditText vendor = labeled(box, "Herstellerbarcode (optional)", photo.vendor(), 256);
    photoVendorInput = vendor;
    action(box, "Herstellerbarcode scannen", false, () -> scan(PHOTO_FILL_VENDOR));
    DeviceFields device = new DeviceFields(box, photo.maker, photo.model, photo.serial, photo.mac);
    String catalog = Inventory.model(state, photo.vendor(), false);
    EditText name = labeled(box, "Materialbezeichnung", catalog.isEmpty() ? photo.model : catalog, 320);
    TextView checkStatus = lookupControls(box, device, name);
    ArrayList<String> codes = photo.unassigned();
    if (!codes.isEmpty()) {
      action(box, "Nicht zugeordnete Codes auswählen (" + codes.size() + ")", false,
          () -> reviewUnassignedPhotoCodes(codes, vendor, device));
    }
    photoControls(box, "", rdInput, vendor, device, name, checkStatus,
        "Zweites Foto: fehlendes Inventaretikett oder Typenschild ergänzen");
    ShelfFields place = new ShelfFields(box, null);
    CableFields cable = new CableFields(box, null, false);
    saveForm("Etikett prüfen", box, () -> {
      String rd = Inventory.rd(value(rdInput));
      String vendorCode = value(vendor);
      if (notAssigned.isChecked() && !rd.isEmpty()) {
        rdInput.setError("Bitte die Inventarnummer leeren oder die Option abwählen.");
        return false;
      }
      if (!notAssigned.isChecked() && !RdLabel.rd(rd)) {
        rdInput.setError("Inventarnummer eingeben oder „Inventarnummer noch nicht zugeteilt“ wählen.");
        return false;
      }
      if (notAssigned.isChecked()) rd = Inventory.unassignedKey();
      // The vendor code is refused when it is invalid or has the shape of an inventory number.
      if (!vendorCode.isEmpty() && !valid(vendorCode, 256) || Inventory.rd(vendorCode).matches("RD[0-9]+")) {
        vendor.setError("Hier den Herstellerbarcode, nicht die Inventarnummer, eintragen.");
        return false;
      }
      String typed = value(name);
      String model = typed.isEmpty() ? value(device.model) : typed;
      if (!valid(model, 320)) {
        name.setError("Materialbezeichnung oder Modell eingeben.");
        return false;
      }
      String finalRd = rd;
      // Inside the edit, the number must not be booked to an open job. The new row carries device,
      // shelf and cable details, is remembered in the catalog and is added as one unit.
      return change(db -> {
        if (JobBook.inOpenJob(db, finalRd)) {
          throw new IOException("Diese Inventarnummer wurde im offenen Einsatz bereits entnommen.");
        }
        JSONObject row = Inventory.row(finalRd, model, false, vendorCode, 1);
        device.set(row);
        place.set(row, false);
        cable.set(row, false);
        if (Inventory.unassigned(finalRd)) Inventory.flagUnassigned(row);
        Inventory.remember(db, vendorCode, model, false, "");
        Inventory.putUnits(arr(db, "stock"), row, 1);
      });
    });
  }

  private void nameDevice(String rd, String maker, boolean bulk) { nameDevice(rd, maker, bulk, ""); }

  /**
   * Naming form for a new stock entry. The name is prefilled from the catalog. Bulk items ask for
   * a count, and devices get vendor, device, photo and lookup controls. A product-format scan
   * starts a lookup at once.
   */
  private void nameDevice(String rd, String maker, boolean bulk, String format) {
    EditText name = input("z. B. 8-Port-Switch, Firewall oder Patchkabel 2 m", 320,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    String catalog = Inventory.model(state, maker, bulk);
    if (!catalog.isEmpty()) name.setText(catalog);
    LinearLayout box = col();
    String codeTitle = bulk ? "Artikelcode: " : "Inventarnummer: ";
    label(box, Inventory.unassigned(rd) ? "Inventarnummer noch nicht zugeteilt" : codeTitle + rd, 14,
        MUTED, false);
    if (!bulk && !maker.isEmpty()) label(box, "Herstellercode: " + maker, 14, MUTED, false);
    label(box, catalog.isEmpty() ? "Noch unbekannt: Bezeichnung einmal vergeben."
        : "Im Artikelkatalog erkannt. Bezeichnung bei Bedarf ändern.", 14, MUTED, false);
    box.addView(name);
    EditText qty = input("Stückzahl", 5, InputType.TYPE_CLASS_NUMBER);
    EditText prefix = input("Serienpräfix, optional", 80,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    if (bulk) {
      qty.setText("1");
      box.addView(qty);
    } else if (!maker.isEmpty()) {
      label(box, "Optional: Präfix nur speichern, wenn es bei euch eindeutig diesem Modell gehört.", 13, MUTED, false);
      box.addView(prefix);
    }
    EditText vendor = bulk ? null : labeled(box, "Herstellerbarcode (optional)", maker, 256);
    DeviceFields device = bulk ? null : new DeviceFields(box, "",
        Inventory.DEMO_CODE.equals(maker) ? "RDS FW3" : "", "", "");
    TextView checkStatus = lookupControls(box, device, name);
    if (device != null) photoControls(box, rd, null, vendor, device, name, checkStatus);
    ShelfFields place = new ShelfFields(box, null);
    CableFields cable = new CableFields(box, null, bulk);
    String title = bulk ? "Artikel einladen" : "Gerät einladen";
    saveForm(title, box, new MainActivitySaveAction(this, name, device, bulk, rd, vendor, qty, maker, prefix, place, cable));
    if (DeviceCodes.productFormat(format)) suggestProduct(DeviceCodes.gtin(maker), device, name, checkStatus);
  }

  /**
   * Validates the naming form and saves it with `change`. Bulk items are added with their count
   * and the existing row then gets the new name, shelf and cable fields. Devices are refused if
   * their number is in an open job. A successful save clears `pendingRd`.
   */
  boolean saveDevice(EditText name, DeviceFields device, boolean bulk, String rd, EditText vendor, EditText qty,
      String maker, EditText prefix, ShelfFields place, CableFields cable) {
    String model = value(name);
    if (model.isEmpty() && device != null) model = value(device.model);
    if (!valid(model, 320)) {
      name.setError("Bitte einen Gerätenamen oder Artikelnamen eingeben.");
      return false;
    }
    String vendorCode = bulk ? maker : value(vendor);
    if (!bulk && !vendorCode.isEmpty() && (!valid(vendorCode, 256)
        || RdLabel.rd(Inventory.rd(vendorCode)))) {
      vendor.setError("Bitte Herstellerbarcode statt Inventarnummer eingeben.");
      return false;
    }
    int count = 1;
    if (bulk) {
      try {
        count = Integer.parseInt(qty.getText().toString());
      } catch (NumberFormatException ignored) {
        count = 0;
      }
    }
    if (count < 1 || count > 10_000) {
      qty.setError("Erlaubt sind 1 bis 10.000 Stück.");
      return false;
    }
    String finalModel = model;
    String finalVendor = vendorCode;
    int finalCount = count;
    boolean saved = change(db -> {
      JSONArray stock = arr(db, "stock");
      if (!bulk && JobBook.inOpenJob(db, rd)) {
        throw new IOException("Diese Inventarnummer wurde bereits entnommen.");
      }
      Inventory.remember(db, finalVendor, finalModel, bulk, prefix.getText().toString().trim());
      JSONObject row = Inventory.row(rd, finalModel, bulk,
          bulk ? "" : finalVendor, finalCount);
      if (device != null) device.set(row);
      place.set(row, false);
      cable.set(row, false);
      if (Inventory.unassigned(rd)) Inventory.flagUnassigned(row);
      Inventory.putUnits(stock, row, finalCount);
      int position = find(stock, rd);
      if (bulk && position >= 0) {
        JSONObject existing = stock.getJSONObject(position);
        existing.put("name", finalModel);
        place.set(existing, false);
        cable.set(existing, false);
      }
    });
    if (saved) pendingRd = "";
    return saved;
  }

  /**
   * Edits an existing row. A missing code makes `getJSONObject(-1)` throw inside `change`, which
   * then reports the error instead of saving. The catalog entry is updated under the bulk code or
   * the device's manufacturer code.
   */
  private void rename(String rd, JSONObject row) {
    LinearLayout box = col();
    if (!Inventory.bulk(row)) label(box, itemLine(row), 14, MUTED, false);
    EditText name = labeled(box, "Bezeichnung", row.optString("name"), 320);
    EditText vendor = Inventory.bulk(row) ? null
        : labeled(box, "Herstellerbarcode (optional)", row.optString("manufacturer"), 256);
    DeviceFields device = Inventory.bulk(row) ? null : new DeviceFields(box,
        row.optString("maker"), row.optString("model"), row.optString("serial"), row.optString("mac"));
    TextView checkStatus = lookupControls(box, device, name);
    if (device != null) photoControls(box, rd, null, vendor, device, name, checkStatus);
    ShelfFields place = new ShelfFields(box, row);
    CableFields cable = new CableFields(box, row, false);
    saveForm("Material bearbeiten", box, () -> {
      String model = value(name);
      if (!valid(model, 320)) {
        name.setError("Bitte einen Namen eingeben.");
        return false;
      }
      return change(db -> {
        JSONArray rows = arr(db, "stock");
        JSONObject current = rows.getJSONObject(find(rows, rd));
        current.put("name", model);
        place.set(current, true);
        cable.set(current, true);
        openedBins.add(Shelf.locate(current).key());
        if (device != null) {
          String vendorCode = value(vendor);
          if (!vendorCode.isEmpty() && (!valid(vendorCode, 256)
              || RdLabel.rd(Inventory.rd(vendorCode)))) {
            throw new IOException("Bitte Herstellerbarcode statt Inventarnummer eingeben.");
          }
          current.put("manufacturer", vendorCode); device.set(current);
        }
        if (Inventory.unassigned(current)) Inventory.flagUnassigned(current);
        Inventory.remember(db, Inventory.bulk(current) ? rd : current.optString("manufacturer"),
            model, Inventory.bulk(current), "");
      });
    });
  }

  /**
   * Simple dialog whose positive button always closes it after running `save`. Use `saveForm` when
   * invalid input must keep it open.
   */
  private void form(String title, View content, String button, Runnable save) {
    LinearLayout box = col(); box.setPadding(dp(20), dp(7), dp(20), 0); box.addView(content);
    new AlertDialog.Builder(this).setTitle(title).setView(box)
        .setNegativeButton("Abbrechen", null).setPositiveButton(button, (d, i) -> save.run()).show();
  }

  // Returns true once the form is saved and the dialog may close.
  interface SaveAction { boolean save(); }

  /**
   * Saves with the default "Speichern" button label.
   */
  private void saveForm(String title, View content, SaveAction save) {
    saveForm(title, content, "Speichern", save);
  }

  // The positive button is wired after show() so a failed save keeps the dialog open.
  private void saveForm(String title, View content, String button, SaveAction save) {
    LinearLayout box = col(); box.setPadding(dp(20), dp(7), dp(20), 0); box.addView(content);
    ScrollView scroll = new ScrollView(this); scroll.addView(box);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(scroll)
        .setNegativeButton("Abbrechen", null).setPositiveButton(button, null).create();
    dialog.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(v -> { if (save.save()) dialog.dismiss(); });
  }

  /**
   * Single-line field with a hint, input type and a hard length limit, so over-long input cannot
   * be typed at all.
   */
  private EditText input(String hint, int limit, int type) {
    EditText edit = new EditText(this);
    edit.setSingleLine(true); edit.setInputType(type); edit.setHint(hint);
    edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)}); return edit;
  }

  /**
   * Alerts are skipped once the activity is finishing, so late worker results do not open windows
   * on a closing activity.
   */
  private void alert(String title, String text) {
    if (!isFinishing()) {
      new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }
  }

  /**
   * Runs `action` only when the user confirms. Cancelling does nothing.
   */
  private void confirm(String title, String message, Runnable action) {
    new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("Abbrechen", null)
        .setPositiveButton("Bestätigen", (d, i) -> action.run()).show();
  }

  private PackageInfo installedApp() throws PackageManager.NameNotFoundException {
    return getPackageManager().getPackageInfo(getPackageName(), 0);
  }

  /**
   * Compares the server's release code with the installed version code and opens the download in a
   * browser only when the server has a higher one. A missing server-side check and a missing
   * browser each end in an alert.
   */
  private void checkAppUpdate() {
    final URI origin;
    final int current;
    try {
      origin = AppUpdate.origin(prefs.getString("url", ""));
      current = installedApp().versionCode;
    } catch (Exception e) {
      alert("Update nicht verfügbar", "Bitte die HTTPS-Adresse unter Server prüfen."); return;
    }
    final AppUpdate.Release[] remote = new AppUpdate.Release[1];
    runNetwork(() -> {
      remote[0] = AppUpdate.fetch(origin);
      return remote[0] == null
          ? "Der Server stellt noch keine Versionsprüfung bereit. Bitte zuerst das Server-Update einspielen."
          : "";
    }, error -> {
      if (remote[0] == null) { alert("Update nicht verfügbar", error); return; }
      if (remote[0].code <= current) {
        alert("Kein neueres Update", "Auf dem Server liegt Version " + remote[0].version
            + ". Deine App ist mindestens genauso aktuell.");
        return;
      }
      new AlertDialog.Builder(this).setTitle("Version " + remote[0].version + " verfügbar")
          .setMessage("Download von " + origin.getHost()
              + ". Anschließend die APK antippen und „Aktualisieren“ wählen. Nicht deinstallieren.")
          .setNegativeButton("Später", null)
          .setPositiveButton("Download öffnen", (dialog, which) -> {
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse(remote[0].download(origin).toString()));
              intent.addCategory(Intent.CATEGORY_BROWSABLE);
              startActivity(intent);
            } catch (ActivityNotFoundException e) {
              alert("Kein Browser verfügbar", "Bitte einen Browser zum Herunterladen der APK öffnen.");
            }
          }).show();
    });
  }

  /**
   * Server page: connection, app version, invite and setup, dispatch pairing, login code, mail
   * profile, sync and restore. Manual server setup is offered only while no fleet vehicle is
   * assigned.
   */
  private void serverPage() {
    LinearLayout box = card(); label(box, "Serververbindung", 22, GREEN, true);
    String url = prefs.getString("url", "");
    label(box, url.isEmpty() ? "Noch kein Server eingerichtet. Bestand und Einsätze funktionieren offline." : url,
        15, MUTED, false);
    syncBadge(box);
    String version = "";
    try { version = installedApp().versionName; } catch (PackageManager.NameNotFoundException ignored) {}
    label(box, "App-Version " + version, 14, MUTED, true);
    action(box, "Auf App-Updates prüfen", false, this::checkAppUpdate);
    action(box, "Fahrzeug-Einladung einlösen", true, this::enterFleetInvite);
    if (prefs.getString("fleet_vehicle", "").isEmpty()) {
      action(box, "Einrichtungs-QR scannen", false, () -> scan(SERVER_QR));
      action(box, "Serveradresse und Schlüssel", false, this::config);
    }
    action(box, "Dispo-Handy koppeln", false, () -> new AlertDialog.Builder(this)
        .setTitle("Dispo-Handy koppeln")
        .setItems(new String[]{"QR-Code vom PC scannen", "Kopplungscode einfügen"}, (d, which) -> {
          if (which == 0) { scan(DISPO_PAIR); return; }
          EditText code = input("Kopplungscode aus der Dispo-Seite", 320,
              InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
          form("Dispo-Kopplungscode", code, "Koppeln",
              () -> pairDispatch(code.getText().toString().trim()));
        }).show());
    if (dispatchPair != null) {
      label(box, "Dispo-Scanner aktiv für " + dispatchPair.origin, 14, MUTED, true);
      // While a dispatch scan waits for confirmation, only a resend of that scan is offered.
      if (dispatchRetryId.isEmpty()) {
        action(box, "Für Dispo scannen", true, () -> scan(DISPO_CODE));
      }
      if (!dispatchRetryId.isEmpty()) {
        action(box, "Letzten Dispo-Scan erneut senden", false,
            () -> sendDispatch(dispatchRetryCode, dispatchRetryId));
      }
      action(box, "Dispo-Kopplung am Handy beenden", false, () -> {
        dispatchPair = null; dispatchRetryId = ""; dispatchRetryCode = ""; render();
      });
    }
    action(box, "Browser-Login-Code erstellen", false, this::plateLoginCode);
    action(box, "E-Mail-Empfänger und Listenformat", false, this::editMailProfile);
    action(box, "Bestand sichern und offene E-Mails prüfen", false, () -> sync(true));
    action(box, "Serverstand wiederherstellen", false, () -> confirm("Lokalen Bestand ersetzen?",
        "Die Serverkopie ersetzt sämtliche lokalen Geräte und Einsätze. Ungesicherte Änderungen gehen verloren.",
        this::restore));
    label(box, "Testversion für ein Handy und einen Fahrzeugbestand. Ein zweites Handy kann denselben Serverstand nicht unabhängig überschreiben.", 14, MUTED, false);
  }

  /**
   * Accepts a pairing code only from the configured server: the same origin, or a url below that
   * origin's path. Confirming switches to the server page and opens the dispatch scanner.
   */
  private void pairDispatch(String code) {
    try {
      LoadSync.Pair pair = new LoadSync.Pair(code);
      String current = prefs.getString("url", "");
      if (!current.isEmpty() && !current.equals(pair.origin)
          && !current.startsWith(pair.origin + "/")) {
        throw new IOException("Der QR-Code stammt nicht vom verbundenen Server.");
      }
      confirm("Für Dispo scannen?", pair.origin + "\nScans gehen nur an diese Packliste, nicht in den Bestand.",
          () -> {
            dispatchPair = pair; dispatchRetryId = ""; dispatchRetryCode = "";
            tab = "Server"; render(); scan(DISPO_CODE);
          });
    } catch (Exception e) { alert("Kopplung fehlgeschlagen", e.getMessage()); }
  }

    /**
     * `DANGER` is a packed ARGB colour for error text on the loading and supply pages. `ACCENT`
     * equals `GREEN`.
     */
    private static final int ACCENT=GREEN,DANGER=-8114908;


    /**
     * Sends one code to the paired dispatch page. The worker encodes its outcome as "+plate",
     * "?message" (retry allowed) or "!message" (refused). A refusal clears the retry state, an
     * unconfirmed send keeps it for a resend with the same id, and success clears it.
     */
    private void sendDispatch(String code,String id){
        if(dispatchPair==null){alert("Nicht gekoppelt","Bitte unter Server erneut den Dispo-QR-Code scannen.");return;}
        // Loading and pairing QR payloads are refused, so only device or article codes reach the
        // dispatch page.
        if(code==null||code.trim().isEmpty()||code.length()>256||code.startsWith("FZLOAD1:")||code.startsWith("FZDISPO1:")){
            alert("Barcode prüfen","Bitte den Geräte- oder Artikelcode scannen.");return;}
        if(!dispatchRetryId.isEmpty()&&!dispatchRetryId.equals(id)){alert("Voriger Scan offen","Bitte zuerst den letzten Dispo-Scan erneut senden oder neu koppeln.");return;}
        LoadSync.Pair pair=dispatchPair;
        dispatchRetryCode=code;dispatchRetryId=id;
        runNetwork(()->{try{return"+"+pair.send(id,code).getString("plate");}catch(AutoSync.HttpError e){return(e.retries()?"?":"!")+e.getMessage();}},result->{
            if(result.startsWith("!")){dispatchRetryId="";dispatchRetryCode="";render();alert("Nicht übernommen",result.substring(1));return;}
            if(!result.startsWith("+")){alert("Scan nicht bestätigt",result.startsWith("?")?result.substring(1):result);return;}
            // If the pairing was replaced or ended during the request, the late confirmation is
            // ignored.
            if(dispatchPair!=pair)return;
            dispatchRetryId="";dispatchRetryCode="";render();new AlertDialog.Builder(this).setTitle("Am PC angekommen").
                setMessage(result.substring(1)+" · "+code).setPositiveButton("Nächsten Code scannen",(d,w)->scan(DISPO_CODE)).
                setNegativeButton("Fertig",null).show();
        });
        render();
    }

    /**
     * Returns the cached loading bundle only when it belongs to the selected tour and was fetched
     * for the current server url. Otherwise it returns null, which means no tour is open.
     */
    private JSONObject cachedLoading(){try{JSONObject cache=new JSONObject(prefs.getString("loading_cache","{}"));
        return loadTour.equals(cache.optString("id"))&&prefs.getString("url","").equals(cache.optString("local_scope"))?cache:null;}
        catch(Exception e){return null;}}

    private void loadingPage(){loadingBox=card();paintLoading();}
    /**
     * Repaints the loading card: queue status and errors, then either the tour overview or the
     * open tour with its rows. A check-list tour shows batch controls instead of direct scan
     * buttons.
     */
    private void paintLoading(){
        if(loadingBox==null)return;loadingBox.removeAllViews();
        label(loadingBox,"Fahrzeug beladen",22,ACCENT,true);
        if(!configured()){label(loadingBox,"Bitte zuerst das Fahrzeug unter Server verbinden.",14,MUTED,false);return;}
        String error=prefs.getString("loading_error",""),notice=prefs.getString("loading_notice","");
        if(LoadSync.has(prefs))label(loadingBox,LoadSync.queued(prefs)+" Scan(s) zur Übertragung gespeichert.",15,ACCENT,true);
        else if(prefs.getBoolean("loading_pull_needed",false))label(loadingBox,"Bestand wird aktualisiert.",15,ACCENT,true);
        if(!error.isEmpty()){
            label(loadingBox,error,15,DANGER,true);
            action(loadingBox,"Erneut übertragen",false,()->{LoadSync.retry(prefs);kickSync();});
            action(loadingBox,"Abgelehnten Scan entfernen",false,()->confirm("Abgelehnten Scan entfernen?","Nur dieser Scan wird entfernt. Der Bestand bleibt unverändert.",()->{
                try{LoadSync.discardRejected(prefs);kickSync();}catch(Exception e){alert("Nicht entfernt",e.getMessage());}}));
        }else if(!notice.isEmpty())label(loadingBox,notice,14,ACCENT,true);

        JSONObject cache=cachedLoading();
        if(cache==null){action(loadingBox,"Prüfladeliste per QR öffnen",true,()->scan(CHECKED_TOUR_QR));
            label(loadingBox,"Vorgemerkte Touren",18,ACCENT,true);JSONArray tours=savedLoadTours();boolean open=false;
            // Tours whose loaded count has reached their total are skipped. Choosing a tour
            // selects it and fetches its bundle.
            for(int i=0;i<tours.length();i++){JSONObject tour=tours.optJSONObject(i);if(tour.optInt("loaded")>=tour.optInt("total"))continue;open=true;
                String id=tour.optString("id");action(loadingBox,tour.optString("title")+" · "+tour.optInt("loaded")+"/"+tour.optInt("total")+" geladen",false,()
                    ->{loadTour=id;paintLoading();refreshLoading();});}
            if(!open)label(loadingBox,"Keine offenen Vormerkungen im letzten Serverstand.",14,MUTED,false);
            action(loadingBox,"Alle Touren anzeigen",false,this::chooseLoadTour);
            label(loadingBox,"Tour einmal mit Internet öffnen. Danach sind Scans auch ohne Empfang möglich.",14,MUTED,false);return;}

        action(loadingBox,"Tour wechseln",false,this::chooseLoadTour);label(loadingBox,cache.optString("title"),18,ACCENT,true);
        label(loadingBox,"Die Liste zeigt den zuletzt bestätigten Serverstand.",14,MUTED,false);
        if(cache.optBoolean("checked"))checkedLoadingControls(cache);
        else{action(loadingBox,"Gerät oder Artikel scannen",true,()->scan(LOAD_ITEM));
            action(loadingBox,"QR-Code von Packliste scannen",false,()->scan(LOAD_PDF));
            action(loadingBox,"Barcode eingeben",false,()->{EditText field=input("Inventar- oder Artikelcode",256,
                InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);form("Ladecode eingeben",field,"Weiter",()->checkLoad(field.getText().toString(),false));});
            action(loadingBox,"Prüfladeliste per QR öffnen",false,()->scan(CHECKED_TOUR_QR));}
        JSONArray rows=cache.optJSONArray("rows");if(rows==null)return;
        for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);int loaded=row.optInt("loaded"),quantity=row.optInt("qty");
            // Row status: fully loaded when loaded ≥ qty, planned when nothing is loaded yet,
            // otherwise partly loaded. Example: 2 of 5 loaded reads "Teilweise geladen · 2/5".
            String status=loaded>=quantity?"Geladen":loaded==0?"Vorgemerkt":"Teilweise geladen";
            label(loadingBox,status+" · "+loaded+"/"+quantity+" · "+row.optString("name")+" · "+row.optString("code"),14,loaded>=quantity?ACCENT:MUTED,false);}
    }

    /**
     * Plate key without spaces or hyphens, in upper case. " ab-12 " becomes "AB12".
     */
    private static String plateKey(String plate){return plate.trim().replace(" ","").replace("-","").toUpperCase(Locale.ROOT);}
    // Payload: "FZPACK2:" + 32 hex chars of the tour id + ":" + base64url-encoded plate key.
    private void openCheckedQr(String payload){
        if(payload==null||!payload.matches("FZPACK2:[a-f0-9]{32}:[a-zA-Z0-9_-]{1,100}")){
            alert("QR-Code passt nicht","Bitte den QR-Code oben auf der Prüfladeliste verwenden.");return;}
        // Position 41 is just past "FZPACK2:", the 32 id characters and the second colon. A plate
        // part that fails to decode is dropped without a message.
        String plate;try{plate=new String(java.util.Base64.getUrlDecoder().decode(payload.substring(41)),StandardCharsets.UTF_8);}
        catch(IllegalArgumentException invalid){return;}
        String expected=plateKey(JobBook.plate(state));if(expected.isEmpty()||!expected.equals(plate)){
            alert("Falsches Kennzeichen","Diese Prüfladeliste gehört nicht zum verbundenen Fahrzeug.");return;}
        // Characters 8 to 40 are the tour id. Tour, plate key and server url are remembered, so
        // `checkedPlateMatches` can tie later scans to this QR.
        checkedQrTour=payload.substring(8,40);checkedQrPlate=plate;checkedQrScope=prefs.getString("url","");
        loadTour=checkedQrTour;paintLoading();refreshLoading();
    }
    /**
     * The check list is unlocked only if the cache is a check-list tour and the vehicle plate, the
     * QR plate and the cached plate agree as keys, with the same tour and the same server url.
     */
    private boolean checkedPlateMatches(JSONObject cache){String current=plateKey(JobBook.plate(state));
        return cache!=null&&cache.optBoolean("checked")&&!current.isEmpty()&&current.equals(checkedQrPlate)&&
            current.equals(plateKey(cache.optString("plate","")))&&loadTour.equals(checkedQrTour)&&
            checkedQrScope.equals(prefs.getString("url",""));}
    /**
     * Returns the stored batch only for the current server url and selected tour. Otherwise it
     * returns null, also for unreadable JSON.
     */
    private JSONObject checkedBatch(){try{JSONObject batch=new JSONObject(prefs.getString(CHECKED_BATCH,"{}"));
        return batch.optString("scope").equals(prefs.getString("url",""))&&batch.optString("tour").equals(loadTour)?batch:null;}
        catch(JSONException e){return null;}}
    /**
     * Sums the open quantity over the rows, never counting below zero per row. Example: rows 3/5
     * and 4/4 give 2 + 0 = 2. With nothing open and no batch the list counts as confirmed, and
     * after submission only the re-fetch of the confirmation is offered.
     */
    private void checkedLoadingControls(JSONObject cache){JSONObject batch=checkedBatch();int remaining=0;JSONArray rows=cache.optJSONArray("rows");
        if(rows!=null)for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row!=null)remaining+=Math.max(0,row.optInt("qty")-row.optInt("loaded"));}
        if(remaining==0&&batch==null){label(loadingBox,"Prüfladeliste vollständig bestätigt.",15,ACCENT,true);return;}
        label(loadingBox,"Kennzeichen: "+cache.optString("plate"),15,ACCENT,true);
        if(!checkedPlateMatches(cache)){action(loadingBox,"Prüfladeliste per QR freischalten",true,()->scan(CHECKED_TOUR_QR));return;}
        label(loadingBox,"Die Scans werden erst beim Abschluss geprüft und gebucht.",15,ACCENT,true);
        if(batch!=null){label(loadingBox,batch.optJSONArray("scans").length()+" Scans erfasst.",14,MUTED,false);
            if(batch.optBoolean("submitted")){action(loadingBox,"Serverbestätigung erneut abrufen",true,this::submitCheckedBatch);return;}}
        action(loadingBox,"Material scannen · 1 Stück",true,()->{checkedQty=1;scan(CHECKED_ITEM);});
        action(loadingBox,"Mehrere Stück eines Artikels scannen",false,()->{EditText quantity=input("Stückzahl",5,InputType.TYPE_CLASS_NUMBER);quantity.setText("1");
            saveForm("Gezählte Menge",quantity,"Zum Scanner",()->{try{int value=Integer.parseInt(value(quantity));if(value<1||value>10000)throw new NumberFormatException();
                checkedQty=value;scan(CHECKED_ITEM);return true;}catch(NumberFormatException invalid){quantity.setError("Bitte 1 bis 10.000 eingeben.");return false;}});});
        if(batch!=null){action(loadingBox,"Prüfrunde abschließen",true,this::submitCheckedBatch);
            action(loadingBox,"Prüfrunde verwerfen",false,()->confirm("Prüfrunde verwerfen?","Bisher wurde nichts gebucht.",()->{
                prefs.edit().remove(CHECKED_BATCH).apply();paintLoading();}));}
    }
    /**
     * Appends a scan to the batch. A batch of another tour on the same server blocks new scans, a
     * submitted batch accepts none, and the batch is capped at 1,200 scans. It is committed
     * synchronously before the toast.
     */
    private void appendCheckedScan(String code,int quantity){JSONObject cache=cachedLoading();if(!checkedPlateMatches(cache)||code==null)return;
        try{JSONObject batch=checkedBatch();if(batch==null){JSONObject raw=new JSONObject(prefs.getString(CHECKED_BATCH,"{}"));
            if(raw.optString("scope").equals(prefs.getString("url",""))){alert("Andere Prüfrunde offen",
                "Bitte erst die bisherige Tour abschließen oder deren Prüfrunde verwerfen.");return;}batch=new JSONObject().put("scope",
                prefs.getString("url","")).put("tour",loadTour).put("id",LoadSync.id()).put("scans",new JSONArray());}
            if(batch.optBoolean("submitted"))return;JSONArray scans=batch.getJSONArray("scans");if(scans.length()>=1200){
                alert("Bitte abschließen","Weitere Scans sind in dieser Prüfrunde nicht möglich.");return;}
            scans.put(new JSONObject().put("code",code).put("qty",quantity));if(!prefs.edit().putString(CHECKED_BATCH,
                batch.toString()).commit())throw new IOException("Speichern fehlgeschlagen.");paintLoading();
            Toast.makeText(this,"Scan erfasst",Toast.LENGTH_SHORT).show();}catch(Exception e){alert("Scan nicht gespeichert",e.getMessage());}}
    /**
     * Submits the batch under the transfer lock, only when no stock or loading changes are
     * pending. The batch is marked submitted and committed before the POST, so a retry sends the
     * same id. Success and 400/409 both remove it, and success also flags the loading list and the
     * state for a fresh pull.
     */
    private void submitCheckedBatch(){JSONObject batch=checkedBatch(),cache=cachedLoading();if(batch==null||!checkedPlateMatches(cache))return;
        String plate=checkedQrPlate;AutoSync.Credentials scope=new AutoSync.Credentials(prefs);runNetwork(()->{
            synchronized(AutoSync.TRANSFER){if(!scope.matches(prefs)||LoadSync.unresolved(prefs)||prefs.getBoolean("dirty",false)||
                prefs.getBoolean("fleet_initial",false))return"Bitte zuerst ausstehende Bestands- und Ladebuchungen synchronisieren.";
                batch.put("submitted",true);if(!prefs.edit().putString(CHECKED_BATCH,batch.toString()).commit())throw new IOException();
                JSONObject body=new JSONObject().put("tour",batch.getString("tour")).put("id",batch.getString("id")).
                    put("scans",batch.getJSONArray("scans")).put("plate",plate);try{JSONObject response=scope.request("POST","/api/loading/confirm-checked",body,null);
                    prefs.edit().remove(CHECKED_BATCH).putString("loading_scope",scope.url).putBoolean("loading_pull_needed",true)
                        .putBoolean("sync_pull_ready",true).commit();return response.getInt("confirmed")+" Stück bestätigt.";}
                catch(AutoSync.HttpError e){if(e.status==400||e.status==409){prefs.edit().remove(CHECKED_BATCH).commit();
                    return"Prüfrunde nicht bestanden. Bitte Material erneut scannen. Nichts wurde gebucht.";}throw e;}}},message->{
                kickSync();refreshLoading();alert("Prüfrunde",message);});}
    /**
     * Saved tour list, used only if it was fetched for the current server url. Otherwise, or for
     * unreadable JSON, an empty list.
     */
    private JSONArray savedLoadTours(){try{JSONObject stored=new JSONObject(prefs.getString("loading_tours","{}"));
        return prefs.getString("url","").equals(stored.optString("local_scope"))?stored.getJSONArray("tours"):new JSONArray();}catch(Exception e){return new JSONArray();}}
    /**
     * Tour picker. "Übersicht" clears the selection and returns to the tour overview.
     */
    private void chooseLoadTour(){JSONArray tours=savedLoadTours();if(tours.length()==0){refreshLoading();alert("Touren",
        "Noch keine freigegebenen Touren auf diesem Handy. Der Abruf läuft bei Empfang automatisch.");return;}
        String[] labels=new String[tours.length()];for(int i=0;i<labels.length;i++){JSONObject tour=tours.optJSONObject(i);
            labels[i]=tour.optString("title")+" · "+tour.optInt("loaded")+"/"+tour.optInt("total")+" geladen";}
        new AlertDialog.Builder(this).setTitle("Tour auswählen").setItems(labels,(d,w)->{
            loadTour=tours.optJSONObject(w).optString("id");paintLoading();refreshLoading();}).
            setNeutralButton("Übersicht",(d,w)->{loadTour="";paintLoading();refreshLoading();}).
            setNegativeButton("Abbrechen",null).show();}
    /**
     * Fetches the tour list and, for a 32-hex tour id, that tour's bundle, tagging both with the
     * server url. The bundle is stored only if the same tour is still selected, and the page
     * repaints only when a stored value changed.
     */
    private void refreshLoading(){
        if(loadingPoll||busy||!configured())return;
        String tour=loadTour;AutoSync.Credentials scope=new AutoSync.Credentials(prefs);loadingPoll=true;
        new Thread(()->{
            String tours=null,bundle=null;try{tours=scope.request("GET","/api/loading",null,null).put("local_scope",scope.url)
                .toString();if(tour.matches("[a-f0-9]{32}"))bundle=scope.request("GET","/api/loading/"+tour,null,null)
                .put("local_scope",scope.url).toString();}catch(Exception ignored){}
            String finalTours=tours,finalBundle=bundle;liveHandler.post(()->{loadingPoll=false;if(!scope.matches(prefs))return;
                boolean changed=false;
                if(finalTours!=null&&!finalTours.equals(prefs.getString("loading_tours","")))
                    {prefs.edit().putString("loading_tours",finalTours).apply();changed=true;}
                if(finalBundle!=null&&tour.equals(loadTour)&&!finalBundle.equals(prefs.getString("loading_cache",""))){
                    prefs.edit().putString("loading_cache",finalBundle).apply();changed=true;}
                if(changed&&foreground&&"Laden".equals(tab))paintLoading();});
        },"fahrzeugbestand-ladeliste").start();
    }

    /**
     * Matches a scan to one row of the open tour. Inventory numbers are normalized ("rd-108795" →
     * "RD108795"). Position QRs must name this tour, plain codes must not be QR payloads, and a
     * code matching two rows is refused as ambiguous.
     */
    private void checkLoad(String scan,boolean byId){
        JSONObject cache=cachedLoading();if(cache==null||scan==null)return;
        String trimmed=scan.trim();
        String code=trimmed.matches("(?i)RD[ -]*[0-9]+")?"RD"+trimmed.replaceAll("[^0-9]",""):trimmed;
        if(byId&&!code.matches("FZLOAD1:"+loadTour+":[a-f0-9]{32}")){
            alert("Falscher Packlisten-Code","Bitte den QR-Code einer Position auf dieser Packliste scannen.");return;}
        if(!byId&&(code.startsWith("FZLOAD1:")||code.startsWith("FZDISPO1:"))){
            alert("QR-Code erkannt","Bitte den passenden Scanmodus auswählen.");return;}

        JSONArray rows=cache.optJSONArray("rows");JSONObject match=null;
        if(rows!=null)for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);
            boolean hit=byId?code.endsWith(":"+row.optString("id")):!code.isEmpty()&&
                (code.equals(row.optString("code"))||code.equals(row.optString("manufacturer"))||code.equals(row.optString("serial")));
            if(hit){if(match!=null){alert("Mehrdeutiger Barcode","Bitte Inventarnummer oder Packlisten-QR scannen.");return;}match=row;}}
        if(match==null){alert("Nicht auf der Packliste","Keine Ladebuchung für diesen Code.");return;}
        int remaining=match.optInt("qty")-match.optInt("loaded");if(remaining<=0){alert("Bereits geladen",match.optString("name"));return;}

        String tour=cache.optString("id"),name=match.optString("name");
        // A position QR sends quantity 1 after the user confirms the remaining amount. Bulk rows
        // with more than one open unit ask for a count from 1 to the remainder, and every other
        // case books one unit.
        if(byId)confirm("Ganze Restmenge geladen?",name+"\nBestätigt alle noch offenen Stück dieser Position (zuletzt "+remaining+").",
            ()->queueLoad(tour,code,1));
        else if("bulk".equals(match.optString("kind"))&&remaining>1){
            EditText quantity=input("Eingeladene Menge",5,InputType.TYPE_CLASS_NUMBER);quantity.setText("1");
            form(name+" einladen",quantity,"Bestätigen",()->{try{int value=Integer.parseInt(quantity.getText().toString().trim());
                if(value<1||value>remaining)throw new NumberFormatException();queueLoad(tour,code,value);}
                catch(NumberFormatException e){alert("Menge prüfen","Bitte 1 bis "+remaining+" eingeben.");}});}
        else queueLoad(tour,code,1);
    }


    /**
     * Queues a loading scan locally, repaints the page and tries to send it at once. Queue
     * failures are shown as an alert.
     */
    private void queueLoad(String tour, String code, int quantity) {
        try {
            LoadSync.enqueue(prefs, tour, code, quantity);
            paintLoading();
            kickSync();
        } catch (Exception e) {
            alert("Nicht gebucht", e.getMessage());
        }
    }

    /**
     * True if the phone holds any vehicle data: stock, jobs, catalog entries, mail profiles or
     * unsynced changes. Switching to another vehicle is blocked while this holds.
     */
    private boolean hasVehicleData() {
        return arr(state, "stock").length() != 0 || arr(state, "jobs").length() != 0
            || state.optJSONObject("catalog") != null && state.optJSONObject("catalog").length() != 0
            || state.optJSONObject("mail_profiles") != null && state.optJSONObject("mail_profiles").length() != 0
            || prefs.getBoolean("dirty", false);
    }

    /**
     * Parses an invite link and confirms its origin. An invite for a different vehicle url is
     * refused while local vehicle data exists, so nothing is overwritten.
     */
    private void enterFleetInvite() {
        if (LoadSync.unresolved(prefs)) {
            alert("Ladebuchungen offen", "Bitte erst unter Laden synchronisieren.");
            return;
        }
        EditText invite = input("Einladungslink aus der Nachricht einfügen", 400, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        form("Fahrzeug-Einladung", invite, "Weiter", () -> {
            try {
                FleetInvite parsed = FleetInvite.parse(value(invite));
                if (!parsed.vehicleUrl.equals(prefs.getString("url", "")) && hasVehicleData()) {
                    alert("Fahrzeugwechsel blockiert", "Auf diesem Handy liegen schon Bestandsdaten. Die neue Einladung wurde nicht verwendet und nichts wurde überschrieben.");
                    return;
                }
                confirm("Einladung einlösen?", parsed.origin + "\nNur Einladungen vom eigenen Administrator verwenden.", () -> redeemFleetInvite(parsed));
            } catch (IllegalArgumentException e) {
                alert("Einladungslink prüfen", "Bitte den vollständigen HTTPS-Link aus der Nachricht einfügen.");
            }
        });
    }

    /**
     * Redeems the invite on a worker thread and stores the vehicle url, token and id under both
     * locks. A different vehicle starts with an empty state carrying the returned plate, revision
     * 0 and the initial-restore flag, followed by a restore. On the UI thread the state is re-read
     * and planning reset.
     */
    private void redeemFleetInvite(FleetInvite invite) {
        boolean[] saved = new boolean[1];
        runNetwork(() -> {
            JSONObject response;
            try {
                response = invite.redeem();
            } catch (FleetInvite.Rejected e) {
                return e.getMessage();
            }
            boolean sameVehicle = invite.vehicleUrl.equals(prefs.getString("url", ""));
            synchronized (AutoSync.TRANSFER) {
                synchronized (AutoSync.STORE) {
                    SharedPreferences.Editor edit = prefs.edit().putString("url", invite.vehicleUrl)
                        .putString("token", response.getString("token")).putString("fleet_vehicle", invite.vehicle)
                        .remove("sync_blocked");
                    if (!sameVehicle) {
                        // A different vehicle starts from an empty local state
                        edit.putString("state", new JSONObject("{\"stock\":[],\"jobs\":[],\"active\":null}")
                            .put("plate", response.getString("plate")).toString())
                            .putInt("revision", 0).putBoolean("dirty", false)
                            .putBoolean("fleet_initial", true).remove("sync_pull_ready")
                            .remove("sync_inflight").remove("sync_inflight_revision");
                    }
                    // `commit` is synchronous, so the new credentials are on disk before the locks
                    // are released.
                    if (!edit.commit()) throw new IOException("Fahrzeugzugang konnte nicht gespeichert werden.");
                }
            }
            saved[0] = true;
            if (!sameVehicle) {
                try {
                    AutoSync.restore(prefs);
                } catch (Exception e) {
                    return "Fahrzeug verbunden. Der erste Abruf ist fehlgeschlagen. Bitte den Serverstand wiederherstellen, bevor du Material erfasst.";
                }
            }
            return "Fahrzeug verbunden: " + response.getString("plate");
        }, message -> {
            if (saved[0]) {
                try {
                    state = new JSONObject(prefs.getString("state", "{\"stock\":[],\"jobs\":[],\"active\":null}"));
                } catch (JSONException ignored) {
                }
                livePlans = null;
                plansFailed = false;
                render();
                kickSync();
            }
            alert("Fahrzeug-Einladung", message);
        });
    }

    /**
     * Stores url and token from a setup QR after confirmation. The stock itself is left unchanged.
     */
    private void applySetupQr(String text) {
        try {
            ServerSetup parsed = ServerSetup.fromQr(text);
            confirm("Server verbinden?", parsed.url + "\n\nDer Bestand wird dabei nicht verändert.", () -> {
                try {
                    saveServer(parsed.url, parsed.token);
                    Toast.makeText(this, "Serveradresse und Schlüssel gespeichert.", Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    alert("Nicht gespeichert", "Die Servereinstellungen konnten nicht gespeichert werden.");
                }
            });
        } catch (IllegalArgumentException e) {
            alert("Kein gültiger Einrichtungs-QR", "Bitte den Einrichtungs-QR vom eigenen Server scannen.");
        }
    }

    /**
     * Saves server credentials, refused while loading scans are unresolved. When url or token
     * change, the revision and sync markers are reset and the plans cleared, since they belonged
     * to the old server.
     */
    private void saveServer(String url, String token) throws IOException {
        if (LoadSync.unresolved(prefs)) throw new IOException("Bitte erst die Ladebuchungen synchronisieren.");
        synchronized (AutoSync.STORE) {
            SharedPreferences.Editor edit = prefs.edit();
            if (!url.equals(prefs.getString("url", "")) || !token.equals(prefs.getString("token", ""))) {
                edit.putInt("revision", 0).remove("sync_pull_ready").remove("sync_blocked")
                    .remove("sync_inflight").remove("sync_inflight_revision");
                livePlans = null;
                plansFailed = false;
            }
            if (!edit.putString("url", url).putString("token", token).commit()) throw new IOException("Konnte nicht gespeichert werden.");
        }
        render();
        kickSync();
    }

    /**
     * Registers a one-time browser login code for the plate and shows it only after the server
     * confirms it. FLAG_SECURE keeps the code out of screenshots and the recent-apps preview.
     */
    private void plateLoginCode() {
        String plate = JobBook.plate(state);
        if (plate.isEmpty()) {
            alert("Kennzeichen fehlt", "Bitte zuerst unter Bestand das Fahrzeugkennzeichen eintragen.");
            return;
        }
        final String code = LoginCode.create();
        boolean[] stored = new boolean[1];
        network(() -> {
            JSONObject result = request("POST", "/api/planung/login-code", new JSONObject().put("plate", plate).put("code", code));
            boolean ok = result.optBoolean("ok", false) && result.optInt("expires_in", 0) > 0;
            stored[0] = ok;
            return ok ? "" : "Der Server hat den Einmalcode nicht bestätigt.";
        }, error -> {
            if (!stored[0]) {
                alert("Code nicht eingerichtet", error);
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Browser-Login · " + plate)
                .setMessage(code + "\n\nDer Code gilt 5 Minuten und kann nur einmal verwendet werden.")
                .setPositiveButton("Schließen", null).create();
            if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.show();
        });
    }

    /**
     * Manual server setup: an HTTPS url with a host and no user info, query or fragment (trailing
     * slashes removed), plus a token of 32–256 characters from letters, digits, "_" and "-".
     */
    private void config() {
        LinearLayout layout = col();
        EditText url = input("https://material.example", 400, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText key = input("Zugangsschlüssel (TK_TOKEN)", 256, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        url.setText(prefs.getString("url", ""));
        key.setText(prefs.getString("token", ""));
        layout.addView(url);
        layout.addView(key);
        form("Server einrichten", layout, "Speichern", () -> {
            try {
                String clean = url.getText().toString().trim().replaceAll("/+$", "");
                URL parsed = new URL(clean);
                String secret = key.getText().toString().trim();
                if (!"https".equals(parsed.getProtocol()) || parsed.getHost().isEmpty()
                        || parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getRef() != null
                        || !secret.matches("[A-Za-z0-9_-]{32,256}")) throw new IOException();
                saveServer(clean, secret);
            } catch (Exception e) {
                alert("Eingaben prüfen", "Bitte eine HTTPS-Adresse und den Zugangsschlüssel vom Server verwenden.");
            }
        });
    }

    /**
     * A server counts as configured only when both url and token are stored.
     */
    private boolean configured() {
        return !prefs.getString("url", "").isEmpty() && !prefs.getString("token", "").isEmpty();
    }

    /**
     * Static variant that reads profiles from any state JSON, such as the state returned by
     * `pushLatest`.
     */
    private static JSONObject mailProfileIn(JSONObject source, String plate) {
        JSONObject profiles = source.optJSONObject("mail_profiles");
        return profiles == null ? null : profiles.optJSONObject(mailPlate(plate));
    }

    /**
     * True if a closed job is still unmailed and its plate has a mail profile.
     */
    private boolean hasPending() {
        JSONArray jobs = arr(state, "jobs");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.optJSONObject(i);
            if (!job.isNull("closed") && !prefs.getBoolean("mail:" + job.optString("id"), false)
                    && mailProfileIn(state, job.optString("plate", "")) != null) return true;
        }
        return false;
    }

    /**
     * One server request with the credentials stored at call time.
     */
    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        return new AutoSync.Credentials(prefs).request(method, path, body, null);
    }


    private void network(Network action) {
        network(action, message -> alert("Serverstatus", message));
    }

    /**
     * Refuses server actions before a server is configured. Otherwise it runs the action through
     * `runNetwork`.
     */
    private void network(Network action, Consumer<String> done) {
        if (!configured()) {
            alert("Server fehlt", "Unter Server zuerst das Fahrzeug verbinden.");
            return;
        }
        runNetwork(action, done);
    }

    /**
     * Runs a blocking action behind an uncancellable progress dialog with `busy` set. HTTP errors
     * keep their message, and other failures become a generic "no confirmed answer" text. Back on
     * the UI thread the page is rebuilt before `done` gets the message.
     */
    private void runNetwork(Network action, Consumer<String> done) {
        busy = true;
        AlertDialog progress = new AlertDialog.Builder(this).setMessage("Server wird kontaktiert …").setCancelable(false).show();
        new Thread(() -> {
            String result;
            try {
                result = action.run();
            } catch (AutoSync.HttpError e) {
                result = e.getMessage();
            } catch (Exception e) {
                result = "Keine bestätigte Serverantwort. Lokale Daten bleiben erhalten. Bitte Verbindung und HTTPS-Zertifikat prüfen.";
            }
            String message = result;
            runOnUiThread(() -> {
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                progress.dismiss();
                render();
                done.accept(message);
            });
        }, "automaterial-network").start();
    }

    /**
     * Pushes the state and, with `mail`, mails every closed, unmailed list that has a profile,
     * newest first. A 409 skips to the next list, and any other error stops the loop. The summary
     * counts accepted lists and reports the last error.
     */
    private void sync(boolean mail) {
        if (LoadSync.unresolved(prefs)) {
            kickSync();
            alert("Ladebuchungen offen", "Bitte erst unter Laden synchronisieren.");
            return;
        }
        network(() -> {
            JSONObject result = AutoSync.pushLatest(prefs);
            if (!mail) return "Bestand und Einsätze wurden auf dem Server gesichert.";
            JSONArray jobs = arr(result, "jobs");
            String detail = "";
            int sent = 0;
            int failed = 0;
            for (int i = jobs.length() - 1; i >= 0; i--) {
                JSONObject job = jobs.getJSONObject(i);
                String id = job.getString("id");
                if (job.isNull("closed") || prefs.getBoolean("mail:" + id, false)
                        || mailProfileIn(result, job.optString("plate", "")) == null) continue;
                try {
                    JSONObject response = request("POST", "/api/mail/" + id, null);
                    if (!"sent".equals(response.optString("status"))) throw new IOException("Versandstatus nicht bestätigt.");
                    prefs.edit().putBoolean("mail:" + id, true).commit();
                    sent++;
                } catch (AutoSync.HttpError e) {
                    failed++;
                    detail = e.getMessage();
                    if (e.status == 409) continue;
                    break;
                } catch (Exception e) {
                    failed++;
                    detail = "Keine Bestätigung für den E-Mail-Versand.";
                    break;
                }
            }
            return "Serverkopie gespeichert. " + sent + " Materialliste(n) vom Mailserver angenommen."
                + (failed > 0 ? "\nMindestens eine E-Mail bleibt offen: " + detail : detail);
        });
    }

    /**
     * Replaces the local state with the server copy. The assignment is posted to the UI thread
     * before the action returns, so it runs before the re-render that `runNetwork` posts
     * afterwards.
     */
    private void restore() {
        if (LoadSync.unresolved(prefs)) {
            alert("Ladebuchungen offen", "Bitte erst unter Laden synchronisieren.");
            return;
        }
        network(() -> {
            JSONObject restored = AutoSync.restore(prefs);
            runOnUiThread(() -> state = restored);
            return "Der Serverstand wurde auf dieses Handy übernommen.";
        });
    }



    /**
     * Cable type, colour and length inputs. They start hidden unless editing or the row already is
     * a cable, and the hints show the parts from `Shelf.cableParts`.
     */
    final class CableFields {
        final EditText type;
        final EditText color;
        final EditText length;

        CableFields(LinearLayout parent, JSONObject item, boolean edit) {
            JSONObject row = item == null ? new JSONObject() : item;
            String[] old = Shelf.cableParts(row);
            LinearLayout detail = col();
            boolean open = edit || Shelf.isCable(row);
            if (!open) {
                detail.setVisibility(LinearLayout.GONE);
                action(parent, "Kabeltyp, Farbe und Länge", false, () -> detail.setVisibility(
                    detail.getVisibility() == LinearLayout.VISIBLE ? LinearLayout.GONE : LinearLayout.VISIBLE));
            }
            parent.addView(detail);
            type = labeled(detail, "Kabeltyp", row.optString("cable_type"), 60);
            color = labeled(detail, "Kabelfarbe", row.optString("cable_color"), 40);
            length = labeled(detail, "Kabellänge", row.optString("cable_length"), 40);
            type.setHint(old[0].isEmpty() ? "z. B. Cat 6" : old[0]);
            color.setHint(old[1].isEmpty() ? "z. B. Magenta" : old[1]);
            length.setHint(old[2].isEmpty() ? "z. B. 2 m" : old[2]);
        }

        /**
         * Writes non-empty fields after validation (type up to 60, colour and length up to 40
         * characters). In edit mode, empty fields remove their keys.
         */
        void set(JSONObject row, boolean edit) throws Exception {
            EditText[] fields = {type, color, length};
            String[] keys = {"cable_type", "cable_color", "cable_length"};
            for (int i = 0; i < fields.length; i++) {
                String text = value(fields[i]);
                if (!text.isEmpty()) {
                    if (!valid(text, i == 0 ? 60 : 40)) throw new IOException("Bitte Kabelangaben prüfen.");
                    row.put(keys[i], text);
                } else if (edit) row.remove(keys[i]);
            }
        }
    }

    /**
     * Category and bin inputs with suggestions from the fixed categories and known places.
     * Existing items get an "automatic" box that clears both keys.
     */
    final class ShelfFields {
        final Shelf.Place prefilled;
        final EditText category;
        final EditText bin;
        final CheckBox automatic;

        ShelfFields(LinearLayout parent, JSONObject item) {
            prefilled = Shelf.selected(item == null ? new JSONObject() : item);
            label(parent, "Regal: Kategorie und Kiste", 15, GREEN, true);
            AutoCompleteTextView suggestions = new AutoCompleteTextView(MainActivity.this);
            suggestions.setSingleLine(true);
            suggestions.setThreshold(0);
            suggestions.setHint("Kategorie");
            suggestions.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            suggestions.setText(prefilled.category);
            parent.addView(suggestions);
            LinkedHashSet<String> values = new LinkedHashSet<>(Arrays.asList(Shelf.CATEGORIES));
            ArrayList<Shelf.Place> known = new ArrayList<>(Shelf.known(state).values());
            for (Shelf.Place place : known) values.add(place.category);
            suggestions.setAdapter(new ArrayAdapter<>(MainActivity.this,
                android.R.layout.simple_dropdown_item_1line, new ArrayList<>(values)));
            suggestions.setOnClickListener(v -> suggestions.showDropDown());
            category = suggestions;
            bin = labeled(parent, "Kiste / Fach", prefilled.bin, 80);
            automatic = item == null ? null : new CheckBox(MainActivity.this);
            if (automatic != null) {
                automatic.setText("Automatisch neu einsortieren");
                parent.addView(automatic);
            }
            if (!known.isEmpty()) action(parent, "Vorhandene Kiste wählen", false, () -> {
                String[] labels = new String[known.size()];
                for (int i = 0; i < labels.length; i++) labels[i] = known.get(i).category + " · " + known.get(i).bin;
                new AlertDialog.Builder(MainActivity.this).setTitle("Kiste auswählen")
                    .setItems(labels, (dialog, choice) -> {
                        Shelf.Place selected = known.get(choice);
                        category.setText(selected.category);
                        bin.setText(selected.bin);
                        if (automatic != null) automatic.setChecked(false);
                    }).setNegativeButton("Abbrechen", null).show();
            });
        }

        /**
         * A category or bin is written only if the row already has that key or the value differs
         * from the prefilled place, so an unchanged automatic placement is not pinned on the row.
         * In edit mode, empty fields remove their keys.
         */
        void set(JSONObject row, boolean edit) throws Exception {
            if (automatic != null && automatic.isChecked()) {
                row.remove("category");
                row.remove("storage_bin");
                return;
            }
            String newCategory = value(category);
            String newBin = value(bin);
            if (!newCategory.isEmpty() && !valid(newCategory, 80) || !newBin.isEmpty() && !valid(newBin, 80)) {
                throw new IOException("Bitte Kategorie und Fach prüfen.");
            }
            if (!newCategory.isEmpty() && (row.has("category") || !newCategory.equals(prefilled.category))) {
                row.put("category", newCategory);
            } else if (newCategory.isEmpty() && edit) {
                row.remove("category");
            }
            if (!newBin.isEmpty() && (row.has("storage_bin") || !newBin.equals(prefilled.bin))) {
                row.put("storage_bin", newBin);
            } else if (newBin.isEmpty() && edit) {
                row.remove("storage_bin");
            }
        }
    }

    /**
     * Maker, model, serial and MAC inputs. The model, serial and MAC fields each have a scan
     * button.
     */
    final class DeviceFields {
        final EditText maker;
        final EditText model;
        final EditText serial;
        final EditText mac;

        DeviceFields(LinearLayout parent, String makerValue, String modelValue, String serialValue, String macValue) {
            maker = labeled(parent, "Hersteller / Marke (optional)", makerValue, 80);
            model = labeled(parent, "Modell (optional)", modelValue, 80);
            // SCAN_MODEL, SCAN_SERIAL and SCAN_MAC are distinct request codes, so each scan result goes
            // back to its own field.
            scanButton(parent, "Modell scannen", model, SCAN_MODEL);
            serial = labeled(parent, "Seriennummer (optional)", serialValue, 64);
            scanButton(parent, "Seriennummer scannen", serial, SCAN_SERIAL);
            mac = labeled(parent, "MAC-Adresse (optional)", macValue, 23);
            scanButton(parent, "MAC-Adresse scannen", mac, SCAN_MAC);
        }

        /**
         * Validates the lengths (maker and model up to 80, serial up to 64 characters) and
         * normalizes the MAC. A null MAC from `LabelFields.mac` is refused. All four keys are then
         * written, including empty values.
         */
        void set(JSONObject row) throws Exception {
            String newModel = value(model);
            String newSerial = value(serial);
            String newMac = LabelFields.mac(value(mac));
            String newMaker = value(maker);
            if (!newMaker.isEmpty() && !valid(newMaker, 80) || !newModel.isEmpty() && !valid(newModel, 80) || !newSerial.isEmpty() && !valid(newSerial, 64)) {
                throw new IOException("Bitte Modell und Seriennummer prüfen.");
            }
            if (newMac == null) throw new IOException("MAC-Adresse ungültig. Beispiel: 00:11:22:33:44:55.");
            row.put("maker", newMaker).put("model", newModel).put("serial", newSerial).put("mac", newMac);
        }
    }
}
