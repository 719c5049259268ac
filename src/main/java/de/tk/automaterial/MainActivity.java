package de.tk.automaterial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    interface Network {
        String run() throws Exception;
    }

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
    private static final String CHECKED_BATCH = "checked-loading-batch";
    private static final String DISPO_ROUTE_CACHE = "dispo-itinerary-cache";
    private static final int MINT = -2494748;
    private static final int GREEN = -15582410;
    private static final int MUTED = -12362923;
    private static final int PAGE = -985614;
    private static final int WHITE = -1;
    private SharedPreferences prefs;
    private ConnectivityManager connectivity;
    private boolean foreground;
    private boolean busy;
    private boolean livePulling;
    private boolean liveSending;

    private JSONObject state;
    private JSONArray livePlans;
    private LinearLayout plansBox;
    private boolean plansFailed;
    private boolean plansLoading;
    private LinearLayout loadingBox;
    private boolean loadingPoll;
    private LinearLayout supplyBody;
    private boolean supplyFetching;
    private long supplyLastFetch;
    private TextView syncBadge;
    private LoadSync.Pair dispatchPair;
    private Consumer<LabelFields> fieldPhoto;
    private Consumer<String> productScan;
    private EditText fieldScan;
    private EditText photoRdInput;
    private EditText photoVendorInput;
    private String dispatchRetryId = "";

    private String tab = "Bestand", loadTour = "", loadScanTour = "", supplyStatus = "", pendingRd = "", scanJobId = "", stockQuery = "";
    private int checkedQty = 1;
    private String checkedQrTour = "";
    private String checkedQrPlate = "";
    private String checkedQrScope = "";
    private final Set<String> openedBins = new HashSet<>();
    private String exportRd = "", dispatchRetryCode = "";
    private int exportWidth = 65;
    private Button menuButton;
    private FrameLayout drawerHost, drawerOverlay;
    private LinearLayout workspaceContent;
    private boolean drawerOpen;
    private final Handler liveHandler = new Handler(Looper.getMainLooper());
    /**
     * Repeats every 4.5 seconds while the activity is in the foreground; once foreground is false
     * the loop ends without rescheduling, and onStart starts it again.
     */
    private final Runnable liveLoop = new Runnable() {
        @Override public void run() {
            if (!foreground) return;
            kickSync();
            pullWebUpdates();
            if ("Einsatz".equals(tab)) pollPlanning();
            if ("Laden".equals(tab)) refreshLoading();
            if (DriverNavigation.SUPPLY.key.equals(tab)) refreshSupply(false);
            liveHandler.postDelayed(this, 4_500);
        }
    };
    /**
     * UI work is posted to liveHandler so it runs on the main looper, and each branch rechecks tab
     * and foreground because the page may have changed by the time it runs.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (sharedPreferences, key) -> {
        if ("dirty".equals(key) || "sync_blocked".equals(key))
            liveHandler.post(this::updateSyncBadge);
        if ("supply_signal".equals(key)) liveHandler.post(() -> {
            if (foreground && DriverNavigation.SUPPLY.key.equals(tab)) {
                paintSupply();
                refreshSupply(true);
            }
        });
        if ("loading_queue".equals(key) || "loading_error".equals(key)
                || "loading_notice".equals(key) || "loading_pull_needed".equals(key))
            liveHandler.post(() -> {
                if ("Laden".equals(tab) && foreground) paintLoading();
            });
    };
    /**
     * When a network becomes validated, sync starts at once instead of waiting up to 4.5 seconds
     * for the next loop tick.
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
     * Restores the page state saved by onSaveInstanceState; every key and default here must match
     * the ones written there, or a rotation loses that value.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(GREEN);
        getWindow().setNavigationBarColor(GREEN);
        prefs = getSharedPreferences("auto_material", MODE_PRIVATE);
        try {
            // If the stored state is not valid JSON, the catch shows a dialog and closes the page
            // without ever writing "state", so the unreadable data stays untouched on the device.
            state = new JSONObject(prefs.getString("state", "{\"stock\":[],\"jobs\":[],\"active\":null}"));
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
            // Only on a fresh start, reopen the cached loading tour, and only if its local_scope
            // equals the configured url, so a tour cached for another server is not shown.
            if (saved == null) {
                JSONObject cached = new JSONObject(prefs.getString("loading_cache", "{}"));
                if (cached.optString("local_scope").equals(prefs.getString("url", ""))) loadTour = cached.optString("id");
            }
            // render must come after all fields are restored, because it builds the selected page
            // from tab and the other saved values.
            render();
        } catch (Exception ex) {
            new AlertDialog.Builder(this).setTitle("Lokaler Bestand nicht lesbar")
                    .setMessage("Die lokalen Daten wurden nicht überschrieben. Bitte den technischen Support kontaktieren.")
                    .setPositiveButton("Schließen", (dialog, which) -> finish()).show();
        }
    }

    @Override protected void onStart() {
        super.onStart();
        foreground = true;
        prefs.registerOnSharedPreferenceChangeListener(changes);
        connectivity = getSystemService(ConnectivityManager.class);
        // Failing to register the callback is ignored; the polling loop still retries sync every
        // 4.5 seconds.
        if (connectivity != null) try { connectivity.registerDefaultNetworkCallback(reception); }
        catch (RuntimeException ex) {}
        // Removing first keeps a single loop running when onStart follows an onStop whose removal
        // raced with a pending post.
        liveHandler.removeCallbacks(liveLoop);
        liveHandler.post(liveLoop);
        updateSyncBadge();
    }

    @Override protected void onStop() {
        foreground = false;
        liveHandler.removeCallbacks(liveLoop);
        if (connectivity != null) try { connectivity.unregisterNetworkCallback(reception); }
        catch (RuntimeException ex) {}
        prefs.unregisterOnSharedPreferenceChangeListener(changes);
        super.onStop();
    }

    private void kickSync() {
        // With nothing pending in any queue, neither the background job nor a live drain is
        // started.
        if (!AutoSync.pending(prefs) && !LoadSync.pending(prefs) && !SupplySync.pending(prefs)) return;
        // The background job is scheduled even when the live drain below is skipped, so pending
        // changes are still sent after the activity stops.
        AutoSync.schedule(this, prefs);
        if (!foreground || busy || liveSending || connectivity == null) return;
        android.net.Network reachable = connectivity.getActiveNetwork();
        NetworkCapabilities current = reachable == null ? null : connectivity.getNetworkCapabilities(reachable);
        // A live drain needs a validated network; without one the scheduled background job stays
        // responsible.
        if (current == null || !current.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;
        // liveSending allows only one live drain thread at a time; it is cleared on the main
        // thread once all three queues have been drained.
        liveSending = true;
        new Thread(() -> {
            // The three queues are drained one after another on the same network object, in this
            // order.
            AutoSync.drain(prefs, reachable);
            LoadSync.drain(prefs, reachable);
            SupplySync.drain(prefs, reachable);
            liveHandler.post(() -> {
                liveSending = false;
                if (foreground) {
                    // Saved state is only adopted while the window has focus, so an open dialog
                    // keeps working on the state it started with.
                    if (hasWindowFocus()) adoptSavedWebState();
                    updateSyncBadge();
                    if ("Laden".equals(tab)) refreshLoading();
                }
            });
        }, "fahrzeugbestand-sync-live").start();
    }

    private void pullWebUpdates() {
        // Pulling is skipped while local changes are dirty or a send is running, so server data
        // never replaces changes that have not been sent yet.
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
                // busy is checked again after the pull, because a blocking operation may have
                // started while the thread ran.
                if (foreground && !busy && hasWindowFocus()) adoptSavedWebState();
            });
        }, "fahrzeugbestand-web-pull").start();
    }

    private void adoptSavedWebState() {
        String saved = prefs.getString("state", "{\"stock\":[],\"jobs\":[],\"active\":null}");
        // An unchanged string skips the rebuild, so the 4.5 second loop does not redraw the page
        // and reset scroll and input.
        if (saved.equals(state.toString())) return;
        try {
            state = new JSONObject(saved);
            render();
        } catch (JSONException ignored) {}
    }

    private void updateSyncBadge() {
        if (syncBadge == null) return;
        // The checks below are ordered by priority: initial setup first, then missing server
        // setup, then a blocked status (409 conflict, 401 or 403 access, any other nonzero code),
        // then the dirty flag.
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

    private void syncBadge(LinearLayout parent) {
        syncBadge = text("", 14, MUTED, false);
        syncBadge.setPadding(0, dp(3), 0, dp(5));
        parent.addView(syncBadge);
        updateSyncBadge();
    }

    /**
     * Keys must match the ones read in onCreate.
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
     * Converts dp to pixels, rounded; for example 16 dp at density 2.75 gives 44 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable bg(int color, int radius) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(color); result.setCornerRadius(dp(radius)); return result;
    }
    private LinearLayout col() { LinearLayout result = new LinearLayout(this); result.setOrientation(LinearLayout.VERTICAL); return result; }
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
        parent.addView(btn(value, main, action), new LinearLayout.LayoutParams(-1, -2));
    }

    private LinearLayout card() {
        return card(body);
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout result = col();
        result.setBackground(bg(WHITE, 16));
        result.setPadding(dp(16), dp(13), dp(16), dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dp(10));
        parent.addView(result, params);
        return result;
    }

    private LinearLayout body;

    private void render() {
        // Clearing these references makes callbacks that arrive during or after the rebuild skip
        // views that are no longer shown.
        plansBox = null; syncBadge = null; loadingBox = null; supplyBody = null; drawerOverlay = null;
        // forKey maps the stored tab to a destination, and tab is then set to that destination's
        // key, so later string comparisons match the page actually shown.
        DriverNavigation selected = DriverNavigation.forKey(tab);
        tab = selected.key;
        drawerHost = new FrameLayout(this);
        workspaceContent = col();
        workspaceContent.setBackgroundColor(PAGE);
        drawerHost.addView(workspaceContent, new FrameLayout.LayoutParams(-1, -1));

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
        workspaceContent.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = col();
        body.setPadding(dp(12), dp(10), dp(12), dp(14));
        scroll.addView(body); workspaceContent.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(drawerHost);
        if (selected == DriverNavigation.STOCK) stockPage();
        else if (selected == DriverNavigation.CUSTOMERS) jobsPage();
        else if (selected == DriverNavigation.LOADING) loadingPage();
        else if (selected == DriverNavigation.RETURN) warehouseReturnPage();
        else if (selected == DriverNavigation.SUPPLY) { supplyBody = col(); body.addView(supplyBody); paintSupply(); }
        else serverPage();
        // A drawer that was open before the rebuild is reopened on the new view tree;
        // drawerOverlay was cleared above, so showDrawer does not return early.
        if (drawerOpen) showDrawer();
    }

    /**
     * Unlike btn, this click listener does not check busy, so the menu can still be opened and
     * closed during a blocking operation.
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

    private void showDrawer() {
        // A second call while the drawer is showing would add another overlay on top.
        if (drawerOverlay != null) return;
        drawerOpen = true;
        drawerOverlay = new FrameLayout(this);
        View scrim = new View(this);
        scrim.setBackgroundColor(-2012141790);
        scrim.setImportantForAccessibility(View.IMPORTANCE_NO);
        scrim.setOnClickListener(view -> closeDrawer());
        drawerOverlay.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        ScrollView panel = new ScrollView(this);
        panel.setFillViewport(true);
        panel.setBackgroundColor(WHITE);
        panel.setElevation(dp(14));
        // A clickable panel consumes its own taps, so they do not reach the scrim and close the
        // drawer.
        panel.setClickable(true);
        // The panel is the screen width minus 42 dp, clamped to 160 to 328 dp; at density 2 on a
        // 1080 px screen that is min(656, max(320, 996)) = 656 px, and on a 360 px screen max(320,
        // 276) = 320 px.
        int maximum = Math.min(dp(328), Math.max(dp(160), getResources().getDisplayMetrics().widthPixels - dp(42)));
        // Once the host has been laid out, its own width is used instead of the screen width, with
        // the same clamping.
        int panelWidth = drawerHost.getWidth() > 0 ? Math.min(maximum, Math.max(dp(160), drawerHost.getWidth() - dp(42))) : maximum;
        drawerOverlay.addView(panel, new FrameLayout.LayoutParams(panelWidth, -1, Gravity.START | Gravity.TOP));
        LinearLayout list = col();
        panel.addView(list, new FrameLayout.LayoutParams(-1, -2));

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
        list.addView(header, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout destinations = col();
        destinations.setPadding(dp(10), dp(10), dp(10), dp(12));
        list.addView(destinations);
        for (DriverNavigation item : DriverNavigation.values()) {
            boolean active = item.key.equals(tab);
            Button entry = btn(item.title + "\n" + item.description, false, () -> navigateTo(item));
            entry.setMinHeight(dp(68));
            entry.setTextSize(15);
            entry.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            entry.setPadding(dp(13), dp(7), dp(12), dp(7));
            entry.setSelected(active);
            entry.setContentDescription(item.title + (active ? ", ausgewählt, " : ", ") + item.description);
            entry.setBackgroundTintList(ColorStateList.valueOf(active ? MINT : WHITE));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(3);
            destinations.addView(entry, params);
        }
        // Hide the page behind the open drawer from accessibility services.
        workspaceContent.setImportantForAccessibility(View.IMPORTANCE_NO_HIDE_DESCENDANTS);
        drawerHost.addView(drawerOverlay, new FrameLayout.LayoutParams(-1, -1));
        // Focus moves into the drawer and the state change is announced, so screen reader users
        // land on the close button.
        close.requestFocus();
        drawerOverlay.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    private void closeDrawer() {
        // drawerOpen is cleared even when no overlay exists, so a later render does not reopen the
        // drawer.
        drawerOpen = false;
        if (drawerOverlay == null) return;
        drawerHost.removeView(drawerOverlay);
        drawerOverlay = null;
        // Restores accessibility for the page that was hidden while the drawer was open.
        workspaceContent.setImportantForAccessibility(View.IMPORTANCE_AUTO);
        menuButton.requestFocus();
    }

    private void navigateTo(DriverNavigation destination) {
        // The drawer is closed before render, because render reopens it whenever drawerOpen is
        // still set.
        closeDrawer();
        // Picking the current page only closes the drawer and does not rebuild it.
        if (destination.key.equals(tab)) return;
        tab = destination.key;
        render();
        // After switching, the new page fetches its data at once instead of waiting for the next
        // loop tick.
        if (destination == DriverNavigation.CUSTOMERS) pollPlanning();
        if (destination == DriverNavigation.LOADING) refreshLoading();
        if (destination == DriverNavigation.SUPPLY) refreshSupply(true);
    }

}
