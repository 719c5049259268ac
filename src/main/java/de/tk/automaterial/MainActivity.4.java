package de.tk.automaterial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

  private SharedPreferences prefs;
  private JSONObject state;
  private String tab = "Bestand";
  private boolean busy;
  private boolean foreground;
  private final Handler liveHandler = new Handler(Looper.getMainLooper());
  private LinearLayout plansBox;
  private JSONArray livePlans;
  private boolean plansLoading;
  private boolean plansFailed;

  // Lädt die Dispo-Tour wiederholt nach, solange der Dialog offen ist. Verbindungsfehler
  // ersetzen bereits angezeigte Tourdaten nicht, sondern ändern nur den Status.
  private void showDispatchRoute(LocalDate day) {
    LinearLayout dialog = col(); dialog.setPadding(dp(18), dp(6), dp(18), dp(12));
    ScrollView scrollable = new ScrollView(this); scrollable.addView(dialog);
    String label = day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    AlertDialog routeDialog = new AlertDialog.Builder(this)
        .setTitle("Geplante Dispo-Tour · " + label).setView(scrollable)
        .setNegativeButton("Zurück", null).create();
    TextView status = text("Tour wird geladen …", 14, -12362923, false); dialog.addView(status);
    LinearLayout stops = col(); dialog.addView(stops);
    var credentials = new AutoSync.Credentials(prefs);
    byte[] credentialHash;
    try {
      credentialHash = MessageDigest.getInstance("SHA-256").digest(
          (credentials.url + "\n" + credentials.token).getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException impossible) { return; }
    // The cache scope is a SHA-256 digest of server URL and token, so a tour cached under one
    // connection is never shown under another. Its 32 bytes encode to a 44-character Base64
    // string.
    final String cacheScope = Base64.encodeToString(credentialHash, Base64.NO_WRAP);
    final String scheduledDay = day.toString();
    // This is a one-element array so the loop and its callbacks can replace the displayed tour.
    JSONArray[] displayed = new JSONArray[1];
    try {
      JSONObject cached = new JSONObject(prefs.getString("dispo-itinerary-cache", "{}"));
      // The cache is used only when both the connection scope and the requested day match.
      if (cacheScope.equals(cached.optString("scope")) && scheduledDay.equals(cached.optString("day"))) {
        displayed[0] = cached.getJSONArray("stops");
        status.setText("Gespeicherte Tour · wird aktualisiert …");
        drawDispatchStops(stops, displayed[0]);
      }
    } catch (JSONException invalidCache) { /* Ein ungültiger Cache wird beim ersten erfolgreichen Live-Abruf ersetzt. */ }
    Runnable liveLoop = new Runnable() {
      @Override public void run() {
        if (!routeDialog.isShowing() || !credentials.matches(prefs)) return;
        // In the background no request is sent, and the check repeats every 8 s until the activity
        // is in the foreground again.
        if (!foreground) { liveHandler.postDelayed(this, 8000); return; }
        new Thread(() -> {
          JSONArray fresh = null; int authStatus = 0;
          try {
            JSONObject payload = credentials.request("GET", "/api/dispo-route?day=" + scheduledDay, null, null);
            // A payload for a different day is ignored. It is then handled like a network error
            // with status 0 and shows the offline text.
            if (scheduledDay.equals(payload.getString("day"))) fresh = payload.getJSONArray("stops");
          } catch (AutoSync.HttpError error) { authStatus = error.status;
          } catch (Exception network) { /* Der nächste Lauf fragt die Tour erneut ab. */ }
          JSONArray finalFresh = fresh; int finalStatus = authStatus;
          liveHandler.post(() -> {
            // This is checked again on the main thread because the dialog may have closed, or the
            // connection changed, while the request was running.
            if (!routeDialog.isShowing() || !credentials.matches(prefs)) return;
            if (finalFresh != null) {
              // Comparing the serialized arrays avoids rebuilding the stop views when the server
              // returns the same tour.
              if (displayed[0] == null || !displayed[0].toString().equals(finalFresh.toString())) {
                displayed[0] = finalFresh; drawDispatchStops(stops, finalFresh);
              }
              try { prefs.edit().putString("dispo-itinerary-cache",
                  new JSONObject().put("scope", cacheScope).put("day", scheduledDay)
                  .put("stops", finalFresh).toString()).apply(); } catch (JSONException unreachable) { /* Ein JSONArray lässt sich immer speichern. */ }
              status.setText("Aktuell vom Server");
            } else if (finalStatus == 401 || finalStatus == 403) {
              // On 401 or 403 the shown stops and the cached tour are both cleared, so data
              // fetched with rejected credentials is not kept.
              displayed[0] = null; stops.removeAllViews();
              prefs.edit().remove("dispo-itinerary-cache").apply();
              status.setText("Kein Zugriff. Bitte die Serververbindung prüfen.");
            } else if (finalStatus == 404) status.setText("Die Dispo-Tour fehlt auf diesem Server. Server-Update erforderlich.");
            else status.setText(displayed[0] == null ? "Tour nicht erreichbar. Erneuter Abruf folgt."
                : "Offline · auf dem Handy gespeicherte Tour");
            // Every result, including errors, schedules the next run after 10 s. The loop only
            // ends through the early returns once the dialog is closed or the credentials differ.
            liveHandler.postDelayed(this, 10000);
          });
        }, "fahrzeugbestand-dispo-route").start();
      }
    };
    // removeCallbacks only drops a pending liveLoop run. A request already in flight still posts
    // its result, which the isShowing check inside that post then discards.
    routeDialog.setOnDismissListener(ignored -> liveHandler.removeCallbacks(liveLoop));
    routeDialog.show(); liveHandler.post(liveLoop);
  }

  private void drawDispatchStops(LinearLayout stops, JSONArray payloadStops) {
    stops.removeAllViews();
    if (payloadStops.length() == 0) { label(stops, "Für diesen Tag hat die Dispo keine Stopps geplant.", 15, -12362923, false); return; }
    ArrayList<String> addresses = new ArrayList<>();
    for (int source = 0; source < payloadStops.length(); source++) {
      JSONObject source2 = payloadStops.optJSONObject(source);
      if (source2 != null && !source2.optString("address").trim().isEmpty()) addresses.add(source2.optString("address"));
    }
    List<DailyRoute.Segment> segments = DailyRoute.split(addresses);
    for (DailyRoute.Segment segment : segments) {
      // For example, first 0 and end 10 label the button "Adressen 1 bis 10". There is one button
      // per segment that has a URL.
      if (segment.url != null) action(stops, segments.size() == 1 ? "Route in Google Maps öffnen"
          : "Google Maps · Adressen " + (segment.first + 1) + " bis " + segment.end, true,
          () -> openNavigation(segment.url, "com.google.android.apps.maps"));
    }
    for (int source = 0; source < payloadStops.length(); source++) {
      JSONObject stop = payloadStops.optJSONObject(source);
      if (stop == null) continue;
      String kind = stop.optString("kind"), time = stop.optString("time"), address = stop.optString("address");
      // Any kind other than hotel or customer is shown as "Sonstiger Stopp".
      String kindText = kind.equals("hotel") ? "Hotel / Übernachtung" : kind.equals("customer") ? "Kunde" : "Sonstiger Stopp";
      LinearLayout card = col(); card.setPadding(0, dp(9), 0, dp(9)); stops.addView(card);
      // Numbers follow the position in the payload, so a skipped non-object entry leaves a gap.
      label(card, (source + 1) + ". " + stop.optString("name"), 17, -15582410, true);
      label(card, kindText + (time.isEmpty() ? "" : " · " + time + " Uhr"), 14, -12362923, true);
      label(card, address, 14, -12362923, false);
      String note = stop.optString("note"); if (!note.isEmpty()) label(card, note, 14, -12362923, false);
      if (!address.isEmpty()) action(card, "Zu diesem Stopp navigieren", false, () -> chooseNavigation(address));
    }
  }

  private void drawDailyStops(LinearLayout warning, List<JSONObject> stops, String key, ScrollView scroll) {
    warning.removeAllViews();
    if (stops.isEmpty()) {
      label(warning, "Keine offenen Kundenbesuche für dieses Datum. Unter Kundenlisten kannst du einen Termin zuweisen.", 15, -12362923, false);
      return;
    }
    label(warning, "Reihenfolge hier festlegen. Andere Navi-Apps kannst du für jeden Stopp einzeln öffnen.", 14, -12362923, false);
    ArrayList<String> addresses = new ArrayList<>();
    for (JSONObject stop : stops) {
      String address = stop.optString("address", "").trim();
      if (!address.isEmpty()) addresses.add(address);
    }
    // Stops without an address are still listed and can be reordered, but they are left out of the
    // map route.
    if (addresses.size() < stops.size()) label(warning, (stops.size() - addresses.size())
        + " ohne Adresse. Diese Stopps fehlen in der Kartenroute.", 14, -12362923, true);
    List<DailyRoute.Segment> segments = DailyRoute.split(addresses);
    for (DailyRoute.Segment segment : segments) {
      if (segment.url == null) continue;
      action(warning, segments.size() == 1 ? "Route in Google Maps öffnen"
          : "Google Maps · Adressen " + (segment.first + 1) + " bis " + segment.end, true,
          () -> openNavigation(segment.url, "com.google.android.apps.maps"));
    }
    for (int index = 0; index < stops.size(); index++) {
      JSONObject stop = stops.get(index);
      LinearLayout item = col();
      item.setPadding(0, dp(9), 0, dp(9));
      warning.addView(item);
      label(item, (index + 1) + ". " + JobBook.caption(stop), 17, -15582410, true);
      String address = stop.optString("address", "").trim();
      label(item, address.isEmpty() ? "Adresse fehlt" : address, 14, -12362923, false);
      if (!address.isEmpty()) action(item, "Zu diesem Stopp navigieren", false, () -> chooseNavigation(address));

      LinearLayout controls = new LinearLayout(this);
      item.addView(controls);
      // The loop index is copied into a local so the button lambdas can capture it.
      int required = index;
      Button up = btn("Nach oben", false, () -> moveDailyStop(warning, stops, key, scroll, required, -1));
      Button down = btn("Nach unten", false, () -> moveDailyStop(warning, stops, key, scroll, required, 1));
      // The first stop cannot move up and the last cannot move down. moveDailyStop also ignores
      // out-of-range targets.
      up.setEnabled(index > 0); down.setEnabled(index < stops.size() - 1);
      controls.addView(up, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      controls.addView(down, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
  }

  private void moveDailyStop(LinearLayout warning, List<JSONObject> stops, String key, ScrollView scroll, int index, int direction) {
    int target = index + direction;
    if (target < 0 || target >= stops.size()) return;
    // The caller's list is reordered in place. The new id order is then saved under key as a JSON
    // array.
    Collections.swap(stops, index, target);
    JSONArray ordered = new JSONArray();
    for (JSONObject value : stops) ordered.put(value.optString("id"));
    prefs.edit().putString(key, ordered.toString()).apply();
    int position = scroll.getScrollY();
    drawDailyStops(warning, stops, key, scroll);
    // Restoring the scroll position is posted so it runs after the rebuilt views have been laid
    // out.
    scroll.post(() -> scroll.scrollTo(0, position));
  }

  private void chooseNavigation(String address) {
    DestinationLinks links = new DestinationLinks(address);
    String[] options = {"Google Maps", "Waze", "Andere Karten-App", "Adresse kopieren"};
    new AlertDialog.Builder(this).setTitle("Navigation öffnen").setItems(options, (dialog, choice) -> {
      // The choice indexes follow the order of the options array.
      if (choice == 0) openNavigation(links.maps(), "com.google.android.apps.maps");
      if (choice == 1) openNavigation(links.waze(), "com.waze");
      if (choice == 2) openNavigation(links.geo(), null);
      if (choice == 3) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("Einsatzadresse", address));
      }
    }).setNegativeButton("Abbrechen", null).show();
  }

  private void openNavigation(String uri, String preferredPackage) {
    Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    if (preferredPackage != null) {
      try {
        // The preferred app is tried first. If it is missing or not allowed, the general chooser
        // is used instead.
        startActivity(new Intent(request).setPackage(preferredPackage));
        return;
      } catch (ActivityNotFoundException | SecurityException missing) { /* Android fragt mit der allgemeinen App-Auswahl nach. */ }
    }
    try { startActivity(Intent.createChooser(request, "Ziel in Karten-App öffnen")); }
    catch (ActivityNotFoundException | SecurityException missing) {
      alert("Keine passende App gefunden", "Wähle Google Maps oder Waze oder kopiere die Adresse.");
    }
  }

  private void updatePlanningBox() {
    // plansBox is null until the planning view exists, so early poll results are ignored.
    if (plansBox == null) return;
    plansBox.removeAllViews();
    if (!configured()) { label(plansBox, "Server verbinden, um die Planung automatisch zu sehen.", 14, -12362923, false); return; }
    label(plansBox, "Geplante Besuche · Live", 16, -15582410, true);
    if (plansFailed) label(plansBox, "Kurz offline: Die Planung wird automatisch erneut geladen.", 14, -12362923, false);
    if (livePlans == null) {
      if (!plansFailed) label(plansBox, "Planung wird geladen …", 14, -12362923, false);
      return;
    }
    JSONArray fresh = new JSONArray();
    for (int i = 0; i < livePlans.length(); i++) {
      JSONObject plan = livePlans.optJSONObject(i);
      // Only plans whose id is not yet in the book count. At most three are listed, but the button
      // shows the full count.
      if (plan != null && JobBook.find(state, plan.optString("id")) == null) {
        fresh.put(plan);
        if (fresh.length() <= 3) label(plansBox, JobBook.caption(plan) + (plan.optString("planned_for").isEmpty() ? "" : " · " + plan.optString("planned_for")), 14, -12362923, false);
      }
    }
    if (fresh.length() == 0) label(plansBox, "Keine neuen Besuche geplant.", 14, -12362923, false);
    else action(plansBox, "Geplante Besuche übernehmen (" + fresh.length() + ")", false, () -> choosePlanning(fresh));
  }

  // Verhindert gleichzeitige Abrufe der Planung.
  private void pollPlanning() {
    // At most one request runs at a time, and polling happens only on the "Einsatz" tab while the
    // activity is in the foreground and the server is configured.
    if (!foreground || busy || plansLoading || !configured() || !"Einsatz".equals(tab)) return;
    plansLoading = true;
    var credentials = new AutoSync.Credentials(prefs);
    new Thread(() -> {
      JSONArray fresh = null;
      try { fresh = credentials.request("GET", "/api/plans", null, null).getJSONArray("plans"); }
      catch (Exception offline) { /* Der nächste Takt versucht es erneut. */ }
      JSONArray loaded = fresh;
      liveHandler.post(() -> {
        // plansLoading is reset before the foreground check so the next poll can start even when
        // this result is discarded.
        plansLoading = false;
        if (!foreground || !credentials.matches(prefs)) return;
        // The box is redrawn only when the failure flag flips or the plan list text differs. A
        // failed poll keeps the last loaded plans.
        boolean changed = plansFailed != (loaded == null)
            || loaded != null && (livePlans == null || !livePlans.toString().equals(loaded.toString()));
        plansFailed = loaded == null;
        if (loaded != null) livePlans = loaded;
        if (changed) updatePlanningBox();
      });
    }, "fahrzeugbestand-planning-live").start();
  }

  private void choosePlanning(JSONArray plans) {
    ArrayList<JSONObject> choices = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();
    for (int i = 0; i < plans.length(); i++) {
      JSONObject plan = plans.optJSONObject(i);
      // Plans are filtered again because the book may have gained them since the box was drawn.
      // The checked indexes line up with choices, not with the input array.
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
    // The listener is set after show() because getButton returns null before then. Replacing the
    // default handler keeps the dialog open when nothing is checked or change() fails.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
      int selected = 0; for (boolean value : checked) if (value) selected++;
      if (selected == 0) { Toast.makeText(this, "Bitte mindestens einen Einsatz markieren.", Toast.LENGTH_SHORT).show(); return; }
      if (change(book -> {
        // All plans imported in one confirmation share the same timestamp.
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
    JSONObject job = active(state);
    if (job == null) { alert("Keine aktive Kundenliste", "Zuerst eine Kundenliste auswählen."); return; }
    String jobId = job.optString("id"), caption = JobBook.caption(job);
    JSONArray stock = arr(state, "stock");
    ArrayList<JSONObject> slips = new ArrayList<>();
    ArrayList<JSONObject> visible = new ArrayList<>();
    // Selections are keyed by code and survive filter changes. Items sharing a code count as one
    // selection. The map keeps click order.
    LinkedHashMap<String, JSONObject> chosen = new LinkedHashMap<>();
    // Slips are collected in reverse stock order. Items for which Inventory.unassigned is true are
    // left out.
    for (int i = stock.length() - 1; i >= 0; i--) {
      JSONObject item = stock.optJSONObject(i);
      if (item != null && !Inventory.unassigned(item)) slips.add(item);
    }
    if (slips.isEmpty()) { alert("Kein übernehmbares Material", "Im Fahrzeug ist kein passender Bestand. Einzelgeräte ohne Inventarnummer bitte zuerst zuweisen."); return; }
    LinearLayout box = col(); box.setPadding(dp(16), dp(6), dp(16), 0);
    label(box, "Buchung auf: " + caption, 16, -15582410, true);
    EditText search = input("Bezeichnung, Inventarnummer, S/N oder Artikelcode", 120, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    box.addView(search);
    TextView info = text("", 14, -12362923, true); box.addView(info);
    ListView list = new ListView(this);
    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    // List height in dp is the screen height in dp divided by 2.5, kept between 140 and 360. For
    // example, 2400 px at density 3 gives 800 dp, which becomes 320 dp.
    int height = Math.max(140, Math.min(360, (int) (getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density / 2.5)));
    box.addView(list, new LinearLayout.LayoutParams(-1, dp(height)));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
    list.setAdapter(adapter);
    Runnable[] redraw = new Runnable[1];
    Runnable refreshCount = () -> info.setText(visible.size() + " Treffer · " + chosen.size() + " ausgewählt");
    redraw[0] = () -> {
      String query = Inventory.folded(search.getText().toString());
      visible.clear(); adapter.clear();
      for (JSONObject item : slips) {
        if (query.isEmpty() || Inventory.folded(item.optString("kind")).contains(query)
            || Inventory.folded(item.optString("code")).contains(query)
            || Inventory.folded(item.optString("identifier")).contains(query)
            || Inventory.folded(item.optString("serial")).contains(query)) {
          visible.add(item);
          adapter.add(Inventory.identityLabel(item) + "\nBeim Scannen: " + (item.optInt("qty", 1) > 1 ? "1 abbuchen" : "Barcode prüfen"));
        }
      }
      // Rebuilding the adapter clears the check marks, so they are restored from chosen.
      for (int position = 0; position < visible.size(); position++) {
        list.setItemChecked(position, chosen.containsKey(visible.get(position).optString("code")));
      }
      if (visible.isEmpty()) adapter.add(slips.size() > 500 ? "Bitte Suchbegriff eingeben"
          : "Kein passender Bestand gefunden");
      refreshCount.run();
    };
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
      public void onTextChanged(CharSequence value, int start, int before, int count) { redraw[0].run(); }
      public void afterTextChanged(Editable value) { }
    });
    list.setOnItemClickListener((parent, view, position, id) -> {
      // This ignores the placeholder row added when nothing matches.
      if (position >= visible.size()) return;
      JSONObject item = visible.get(position);
      String code = item.optString("code");
      if (list.isItemChecked(position)) chosen.put(code, item); else chosen.remove(code);
      refreshCount.run();
    });
    redraw[0].run();
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Material auswählen").setView(box)
        .setNegativeButton("Abbrechen", null).setPositiveButton("Weiter", null).create();
    dialog.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
      if (chosen.isEmpty()) { Toast.makeText(this, "Bitte mindestens eine Position markieren.", Toast.LENGTH_SHORT).show(); return; }
      dialog.dismiss();
      confirmSelection(jobId, caption, chosen);
    });
  }

}
