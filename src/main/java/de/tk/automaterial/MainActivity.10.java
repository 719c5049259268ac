package de.tk.automaterial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private SharedPreferences prefs;
    private JSONObject state;
    private boolean busy;
    private JSONArray livePlans;
    private boolean plansFailed;

    private void queueLoad(String tab, String message, int now) {
        try {
            LoadSync.enqueue(prefs, tab, message, now);
            paintLoading();
            kickSync();
        } catch (Exception e) {
            alert("Nicht gebucht", e.getMessage());
        }
    }

    private boolean hasVehicleData() {
        // && binds tighter than ||. A set dirty flag counts as data even when all lists are empty.
        return arr(state, "stock").length() != 0 || arr(state, "jobs").length() != 0
            || state.optJSONObject("catalog") != null && state.optJSONObject("catalog").length() != 0
            || state.optJSONObject("mail_profiles") != null && state.optJSONObject("mail_profiles").length() != 0
            || prefs.getBoolean("dirty", false);
    }

    private void enterFleetInvite() {
        if (LoadSync.unresolved(prefs)) {
            alert("Ladebuchungen offen", "Bitte erst unter Laden synchronisieren.");
            return;
        }
        EditText invite = input("Einladungslink aus der Nachricht einfügen", 400, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        form("Fahrzeug-Einladung", invite, "Weiter", () -> {
            try {
                FleetInvite parsed = FleetInvite.parse(value(invite));
                // Switching to another vehicle URL is refused while anything local exists. The
                // same URL passes, because redeeming it keeps the local data.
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

    private void redeemFleetInvite(FleetInvite invite) {
        // Set only after the new access data is committed, so the UI callback reloads state only
        // when prefs really changed. A rejected invite or a failed commit leaves this false.
        boolean[] saved = new boolean[1];
        runNetwork(() -> {
            JSONObject response;
            try {
                response = invite.redeem();
            } catch (FleetInvite.Rejected e) {
                return e.getMessage();
            }
            boolean sameVehicle = invite.vehicleUrl.equals(prefs.getString("url", ""));
            // Same lock order as saveServer's STORE block (TRANSFER, then STORE) so a running sync
            // never sees url, token and state half switched.
            synchronized (AutoSync.TRANSFER) {
                synchronized (AutoSync.STORE) {
                    // sync_blocked is cleared for both cases, so a fresh token always lifts an
                    // earlier block.
                    SharedPreferences.Editor edit = prefs.edit().putString("url", invite.vehicleUrl)
                        .putString("token", response.getString("token")).putString("fleet_vehicle", invite.vehicle)
                        .remove("sync_blocked");
                    // Redeeming for the vehicle already stored keeps local stock and jobs and only
                    // renews the token. Otherwise the revision and in-flight markers are reset
                    // together with the state, so no pending push targets the new vehicle.
                    if (!sameVehicle) {
                        // A different vehicle starts from an empty local state
                        edit.putString("state", new JSONObject("{\"stock\":[],\"jobs\":[],\"active\":null}")
                            .put("plate", response.getString("plate")).toString())
                            .putInt("revision", 0).putBoolean("dirty", false)
                            .putBoolean("fleet_initial", true).remove("sync_pull_ready")
                            .remove("sync_inflight").remove("sync_inflight_revision");
                    }
                    // If the commit fails, nothing is marked saved and the generic "no confirmed
                    // answer" message is shown, since runNetwork maps any non-HTTP exception to
                    // it.
                    if (!edit.commit()) throw new IOException("Fahrzeugzugang konnte nicht gespeichert werden.");
                }
            }
            saved[0] = true;
            // The first pull runs outside the locks. If it fails, the vehicle stays connected with
            // an empty state, and the user must restore before recording material.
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
                    // Falls back to an empty state if prefs has none. On a parse error, the
                    // previous in-memory state is kept.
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

    private void saveServer(String url, String token) throws IOException {
        // Checked before taking the lock so pending load bookings are never orphaned by a server
        // change.
        if (LoadSync.unresolved(prefs)) throw new IOException("Bitte erst die Ladebuchungen synchronisieren.");
        synchronized (AutoSync.STORE) {
            SharedPreferences.Editor edit = prefs.edit();
            // Any change of url or token restarts the sync bookkeeping at revision 0 and drops the
            // cached plans, since revisions belong to one server and key.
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
            // Both a true "ok" and a positive lifetime are required. A missing field counts as not
            // stored, and the code is never shown then.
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
            // FLAG_SECURE keeps the one-time code out of screenshots and the recent-apps preview.
            if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.show();
        });
    }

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
                // Trailing slashes are stripped so paths like "/api/..." can be appended directly.
                // Only plain https URLs with a host and no user info, query or fragment pass. The
                // key must be 32 to 256 chars of [A-Za-z0-9_-].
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

    private boolean configured() {
        return !prefs.getString("url", "").isEmpty() && !prefs.getString("token", "").isEmpty();
    }

    private static JSONObject mailProfileIn(JSONObject source, String plate) {
        JSONObject profiles = source.optJSONObject("mail_profiles");
        return profiles == null ? null : profiles.optJSONObject(mailPlate(plate));
    }

    private boolean hasPending() {
        JSONArray jobs = arr(state, "jobs");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.optJSONObject(i);
            // A null "closed" means the job is still open. Only closed, unmailed jobs with a mail
            // profile count as pending.
            if (!job.isNull("closed") && !prefs.getBoolean("mail:" + job.optString("id"), false)
                    && mailProfileIn(state, job.optString("plate", "")) != null) return true;
        }
        return false;
    }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        return new AutoSync.Credentials(prefs).request(method, path, body, null);
    }

    interface Network {
        String run() throws Exception;
    }

    private void network(Network action) {
        network(action, message -> alert("Serverstatus", message));
    }

    private void network(Network action, Consumer<String> done) {
        if (!configured()) {
            alert("Server fehlt", "Unter Server zuerst das Fahrzeug verbinden.");
            return;
        }
        runNetwork(action, done);
    }

    private void runNetwork(Network action, Consumer<String> done) {
        // busy is cleared on the UI thread even if the activity is finishing. The dialog and
        // callback are skipped then, because the window is gone.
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
            // Only closed jobs that are not yet marked mailed and whose plate has a mail profile
            // in the pushed result are sent.
            for (int i = jobs.length() - 1; i >= 0; i--) {
                JSONObject job = jobs.getJSONObject(i);
                String id = job.getString("id");
                if (job.isNull("closed") || prefs.getBoolean("mail:" + id, false)
                        || mailProfileIn(result, job.optString("plate", "")) == null) continue;
                try {
                    JSONObject response = request("POST", "/api/mail/" + id, null);
                    if (!"sent".equals(response.optString("status"))) throw new IOException("Versandstatus nicht bestätigt.");
                    // The per-job flag is committed right after a confirmed "sent", so a later run
                    // or a break further on never mails that job twice.
                    prefs.edit().putBoolean("mail:" + id, true).commit();
                    sent++;
                } catch (AutoSync.HttpError e) {
                    failed++;
                    detail = e.getMessage();
                    // A 409 affects only this job, so the loop moves on. Any other error stops it
                    // and leaves the remaining jobs open for the next run.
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

    private void restore() {
        if (LoadSync.unresolved(prefs)) {
            alert("Ladebuchungen offen", "Bitte erst unter Laden synchronisieren.");
            return;
        }
        network(() -> {
            JSONObject restored = AutoSync.restore(prefs);
            // The network lambda runs off the UI thread, so the field is swapped on the UI thread
            // before render runs in the done callback.
            runOnUiThread(() -> state = restored);
            return "Der Serverstand wurde auf dieses Handy übernommen.";
        });
    }

    interface SaveAction {
        boolean save();
    }

    interface Change {
        void apply(JSONObject job) throws Exception;
    }

    final class CableFields {
        final EditText type;
        final EditText color;
        final EditText length;

        CableFields(LinearLayout parent, JSONObject item, boolean edit) {
            JSONObject row = item == null ? new JSONObject() : item;
            String[] old = Shelf.cableParts(row);
            LinearLayout detail = col();
            // The detail block starts expanded when editing or when the row is already a cable.
            // Otherwise a toggle button shows it.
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
            // Hints show the parts Shelf.cableParts finds in the row, so old values stay visible
            // while the explicit fields are empty.
            type.setHint(old[0].isEmpty() ? "z. B. Cat 6" : old[0]);
            color.setHint(old[1].isEmpty() ? "z. B. Magenta" : old[1]);
            length.setHint(old[2].isEmpty() ? "z. B. 2 m" : old[2]);
        }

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

    final class ShelfFields {
        final Shelf.Place prefilled;
        final EditText category;
        final EditText bin;
        final CheckBox automatic;

        ShelfFields(LinearLayout parent, JSONObject item) {
            prefilled = Shelf.selected(item == null ? new JSONObject() : item);
            label(parent, "Regal: Kategorie und Kiste", 15, 0xff123b36, true);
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
            // The checkbox exists only when editing an existing item. New items have none, so
            // set() never takes the automatic branch for them.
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
                        // Picking a concrete bin overrides automatic sorting.
                        if (automatic != null) automatic.setChecked(false);
                    }).setNegativeButton("Abbrechen", null).show();
            });
        }

        void set(JSONObject row, boolean edit) throws Exception {
            // Removing both keys hands placement back to automatic sorting.
            if (automatic != null && automatic.isChecked()) {
                row.remove("category");
                row.remove("storage_bin");
                return;
            }
            String newCategory = value(category);
            String newBin = value(bin);
            // && binds tighter than ||. Empty values skip validation, and only non-empty ones are
            // length-checked.
            if (!newCategory.isEmpty() && !valid(newCategory, 80) || !newBin.isEmpty() && !valid(newBin, 80)) {
                throw new IOException("Bitte Kategorie und Fach prüfen.");
            }
            // An unchanged prefilled suggestion is not written into a row that had no explicit
            // category, so shown defaults never become stored values. The bin follows the same
            // rule.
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

    final class DeviceFields {
        final EditText maker;
        final EditText model;
        final EditText serial;
        final EditText mac;

        DeviceFields(LinearLayout parent, String makerValue, String modelValue, String serialValue, String macValue) {
            maker = labeled(parent, "Hersteller / Marke (optional)", makerValue, 80);
            model = labeled(parent, "Modell (optional)", modelValue, 80);
            // 116, 117 and 118 are distinct request codes, so each scan result goes back to its
            // own field.
            scanButton(parent, "Modell scannen", model, 116);
            serial = labeled(parent, "Seriennummer (optional)", serialValue, 64);
            scanButton(parent, "Seriennummer scannen", serial, 117);
            mac = labeled(parent, "MAC-Adresse (optional)", macValue, 23);
            scanButton(parent, "MAC-Adresse scannen", mac, 118);
        }

        void set(JSONObject row) throws Exception {
            String newModel = value(model);
            String newSerial = value(serial);
            String newMac = LabelFields.mac(value(mac));
            String newMaker = value(maker);
            if (!newMaker.isEmpty() && !valid(newMaker, 80) || !newModel.isEmpty() && !valid(newModel, 80) || !newSerial.isEmpty() && !valid(newSerial, 64)) {
                throw new IOException("Bitte Modell und Seriennummer prüfen.");
            }
            // LabelFields.mac returns null for an unusable MAC, which rejects the whole save. All
            // four keys are then always written, including empty strings.
            if (newMac == null) throw new IOException("MAC-Adresse ungültig. Beispiel: 00:11:22:33:44:55.");
            row.put("maker", newMaker).put("model", newModel).put("serial", newSerial).put("mac", newMac);
        }
    }
}
