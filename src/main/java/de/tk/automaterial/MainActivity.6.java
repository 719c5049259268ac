package de.tk.automaterial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Request codes passed to scan() and startActivityForResult must match the branches in
 * onActivityResult. Branches return early, so their order matters.
 */
public class MainActivity extends Activity {
    private boolean busy;
    private SharedPreferences prefs;
    private JSONObject state;
    private boolean foreground;
    private EditText photoRdInput;
    private EditText photoVendorInput;
    private Consumer<LabelFields> fieldPhoto;
    private EditText fieldScan;
    private Consumer<String> productScan;
    private boolean supplyFetching;
    private long supplyLastFetch;
    private TextView syncBadge;
    private String loadTour = "";
    private String loadScanTour = "";
    private String supplyStatus = "";
    private int checkedQty = 1;
    private String tab = "Bestand";
    private String pendingRd = "";
    private String scanJobId = "";
    private String exportRd = "";
    private int exportWidth = 65;
    private final Handler liveHandler = new Handler(Looper.getMainLooper());

    private static final long SUPPLY_REFRESH_MS = 15_000L;

    private void supplyCatalogQuantity(org.json.JSONObject article) {
        LinearLayout layout = col();
        String name = article.optString("name");
        String code = article.optString("code");
        label(layout, name, 18, 0xFF123B36, true);
        label(layout, article.optString("category"), 14, 0xFF435B55, false);
        EditText qty = input("Stückzahl", 5, InputType.TYPE_CLASS_NUMBER);
        qty.setText("1");
        layout.addView(qty);
        saveForm("Stückzahl wählen", layout, "Zur Nachbestellung hinzufügen", () -> {
            int count;
            // Non-numeric input becomes 0, which the range check rejects.
            try { count = Integer.parseInt(value(qty)); } catch (NumberFormatException exception) { count = 0; }
            if (count < 1 || count > 10_000) { qty.setError("Bitte 1 bis 10.000 eingeben."); return false; }
            try {
                org.json.JSONArray drafts = SupplySync.drafts(prefs);
                org.json.JSONObject existing = null;
                for (int index = 0; index < drafts.length(); index += 1) {
                    org.json.JSONObject item = drafts.optJSONObject(index);
                    // Drafts are merged on name plus code. A draft stored without "code" reads as
                    // "", so it matches an article whose code is empty.
                    if (item != null && name.equals(item.optString("name")) && code.equals(item.optString("code"))) { existing = item; break; }
                }
                if (existing != null) {
                    int total = existing.optInt("qty") + count;
                    // The merged total is capped at 10,000. On rejection the existing draft stays
                    // unchanged.
                    if (total > 10_000) { qty.setError("Zusammen höchstens 10.000 Stück."); return false; }
                    existing.put("qty", total);
                } else {
                    org.json.JSONObject item = new org.json.JSONObject().put("name", name).put("qty", count);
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

    private void editSupplyItem(int index, org.json.JSONObject existing) {
        // A new position starts from an empty object, so qty defaults to 1.
        org.json.JSONObject source = existing == null ? new org.json.JSONObject() : existing;
        LinearLayout layout = col();
        EditText name = labeled(layout, "Artikelbezeichnung", source.optString("name"), 320);
        EditText code = labeled(layout, "Artikelcode / EAN (optional)", source.optString("code"), 256);
        label(layout, "Menge", 14, 0xFF435B55, true);
        EditText qty = input("Stückzahl", 5, InputType.TYPE_CLASS_NUMBER);
        qty.setText(String.valueOf(source.optInt("qty", 1)));
        layout.addView(qty);
        android.widget.CheckBox delete = new android.widget.CheckBox(this);
        // Only existing positions (index >= 0) can be deleted. For new ones the checkbox is never
        // shown.
        if (index >= 0) {
            delete.setText("Position aus dem Entwurf entfernen");
            layout.addView(delete);
        }
        saveForm(index < 0 ? "Artikel nachbestellen" : "Position bearbeiten", layout, () -> {
            if (index >= 0 && delete.isChecked()) {
                try {
                    org.json.JSONArray rows = SupplySync.drafts(prefs);
                    // The draft list may have shrunk since the dialog opened, so an index past the
                    // end is skipped.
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
                org.json.JSONArray rows = SupplySync.drafts(prefs);
                // If the edited position no longer exists, the dialog closes without saving rather
                // than appending.
                if (index >= 0 && index >= rows.length()) return true;
                org.json.JSONObject item = new org.json.JSONObject().put("name", valueName).put("qty", count);
                if (!valueCode.isEmpty()) item.put("code", valueCode);
                // put(index, item) replaces the existing position in place.
                if (index < 0) rows.put(item); else rows.put(index, item);
                SupplySync.draft(prefs, rows);
                paintSupply();
                return true;
            } catch (Exception exception) { alert("Nicht gespeichert", exception.getMessage()); return false; }
        });
    }

    private void reviewSupplyOrder() {
        LinearLayout layout = col();
        org.json.JSONArray drafts = SupplySync.drafts(prefs);
        for (int index = 0; index < drafts.length(); index += 1) {
            org.json.JSONObject item = drafts.optJSONObject(index);
            if (item != null) label(layout, item.optInt("qty") + " × " + item.optString("name"), 15, 0xFF123B36, false);
        }
        EditText note = labeled(layout, "Hinweis für den Einkauf (optional)", "", 500);
        saveForm("Nachbestellung an Dispo", layout, "An Dispo senden", () -> {
            String value = value(note);
            if (!value.isEmpty() && !valid(value, 500)) { note.setError("Bitte den Hinweis prüfen."); return false; }
            // The order is queued before kickSync so the sync run can find it.
            try { SupplySync.enqueue(prefs, value); paintSupply(); kickSync(); return true; }
            catch (Exception exception) { alert("Nicht gespeichert", exception.getMessage()); return false; }
        });
    }

    private void refreshSupply(boolean userInitiated) {
        if (!configured() || supplyFetching || busy) return;
        long now = SystemClock.elapsedRealtime();
        // Automatic refreshes run at most once per SUPPLY_REFRESH_MS. The timestamp is set before
        // the requests, so a failed fetch also holds off the next automatic one.
        if (!userInitiated && now - supplyLastFetch < SUPPLY_REFRESH_MS) return;
        supplyLastFetch = now;
        supplyFetching = true;
        // The credentials are captured on the main thread so the posted result can be checked
        // against the current prefs with matches().
        AutoSync.Credentials credentials = new AutoSync.Credentials(prefs);
        new Thread(() -> {
            boolean requestsOk = false;
            boolean shipmentsOk = false;
            int denied = 0;
            try { SupplySync.cache(prefs, credentials, "catalog", credentials.request("GET", "/api/artikelkatalog", null, null).getJSONArray("articles")); }
            catch (AutoSync.HttpError error) {
                // Only 401 or 403 empties the cached catalog. Any other failure keeps the last
                // cached copy on screen.
                if (error.status == 401 || error.status == 403) SupplySync.cache(prefs, credentials, "catalog", new org.json.JSONArray());
            } catch (Exception ignored) {}
            try { SupplySync.cache(prefs, credentials, "requests", credentials.request("GET", "/api/nachbestellungen", null, null).getJSONArray("requests")); requestsOk = true; }
            catch (AutoSync.HttpError error) {
                if (error.status == 401 || error.status == 403) denied += 1;
            } catch (Exception ignored) {}
            try { SupplySync.cache(prefs, credentials, "shipments", credentials.request("GET", "/api/sendungen", null, null).getJSONArray("shipments")); shipmentsOk = true; }
            catch (AutoSync.HttpError error) {
                if (error.status == 401 || error.status == 403) denied += 1;
            } catch (Exception ignored) {}
            // After a denial, any list that was not loaded in this run is emptied, so cached data
            // stays hidden once access is lost.
            if (denied > 0) {
                if (!requestsOk) SupplySync.cache(prefs, credentials, "requests", new org.json.JSONArray());
                if (!shipmentsOk) SupplySync.cache(prefs, credentials, "shipments", new org.json.JSONArray());
            }
            // A denial takes precedence. "Aktuell" needs both requests and shipments to succeed,
            // while the catalog does not count.
            final String status = denied > 0 ? "Kein Zugriff. Bitte die Fahrzeugverbindung prüfen."
                : requestsOk && shipmentsOk ? "Aktuell vom Server"
                : "Keine aktuelle Serverantwort. Anzeige aus dem letzten Abruf.";
            liveHandler.post(() -> {
                supplyFetching = false;
                // The worker's result is dropped if the saved credentials changed, the screen went
                // to the background, or another tab opened meanwhile. supplyFetching is cleared
                // before that check so a later refresh can still start.
                if (!credentials.matches(prefs) || !foreground || !DriverNavigation.SUPPLY.key.equals(tab)) return;
                supplyStatus = status;
                paintSupply();
            });
        }, "fahrzeugbestand-nachschub").start();
    }

    private void warehouseReturnPage() {
        LinearLayout layout = card();
        label(layout, "Rückgabe buchen", 21, 0xFF123B36, true);
        String truck = JobBook.plate(state);
        if (!truck.isEmpty()) label(layout, "Fahrzeug: " + truck, 15, 0xFF435B55, true);
        label(layout, "Scanne das Etikett vom Gerät oder den Artikelbarcode. Nur der gescannte Artikel wird nach Bestätigung ausgebucht. Kundenlisten bleiben unverändert.",
            15, 0xFF435B55, false);
        syncBadge(layout);
        action(layout, "Rückgabe scannen", true, () -> scan(123));
    }

    private void reviewWarehouseReturn(String code, String format) {
        try {
            org.json.JSONObject match = WarehouseReturn.identify(arr(state, "stock"), code, format);
            String articleCode = match.optString("code");
            String name = match.optString("name");
            int available = Inventory.qty(match);
            LinearLayout layout = col();
            label(layout, name, 17, 0xFF123B36, true);
            label(layout, itemLine(match), 15, 0xFF435B55, false);
            EditText qty = null;
            // Only bulk articles ask for a quantity. All others always book exactly 1.
            if (Inventory.bulk(match)) {
                label(layout, "Stückzahl der Rückgabe · verfügbar: " + available, 14, 0xFF435B55, true);
                qty = input("Stückzahl", 5, InputType.TYPE_CLASS_NUMBER);
                qty.setText("1");
                layout.addView(qty);
            }
            EditText finalQty = qty;
            saveForm("Zurück ans Lager", layout, "Rückgabe buchen", () -> {
                int count = 1;
                if (finalQty != null) {
                    try { count = Integer.parseInt(value(finalQty)); } catch (NumberFormatException exception) { count = 0; }
                    // The upper limit is the quantity available when the dialog opened.
                    if (count < 1 || count > available) {
                        finalQty.setError("Bitte 1 bis " + available + " Stück eingeben."); return false;
                    }
                }
                int amount = count;
                // Booking works on the current state inside change() and identifies the item again
                // by code, format and articleCode.
                boolean booked = change(current -> WarehouseReturn.book(arr(current, "stock"), code, format, articleCode, amount));
                if (booked) Toast.makeText(this, amount + " × " + name + " ausgebucht", Toast.LENGTH_SHORT).show();
                return booked;
            });
        } catch (java.io.IOException exception) {
            alert("Nicht ausgebucht", exception.getMessage());
        }
    }

    private void scan(int request) {
        // This picks a default prompt. The checks below override it for specific request codes.
        String prompt = request == 101 || request == 107 ? "Inventaretikett scannen"
            : request == 103 || request == 108 || request == 109 ? "Herstellerbarcode scannen"
            : request == 104 ? "Artikelbarcode scannen" : "Inventar- oder Artikelbarcode scannen";
        if (request == 116) prompt = "Barcode oder QR-Code für Modell scannen";
        if (request == 117) prompt = "Seriennummer (S/N) scannen";
        if (request == 118) prompt = "MAC-Adresse scannen";
        if (request == 119) prompt = "Öffentliche EAN / UPC vom Karton scannen";
        if (request == 111) prompt = "Einrichtungs-QR scannen";
        if (request == 123) prompt = "Zurück ans Lager: Etikett scannen";
        if (request == 112) prompt = "Dispo-QR-Code vom PC scannen";
        if (request == 113) prompt = "Dispo: Geräte- oder Artikelbarcode scannen";
        if (request == 114 || request == 115) {
            // This snapshot of the tour is compared in onActivityResult. A scan that finishes
            // after the tour changed is not booked.
            loadScanTour = loadTour;
            prompt = request == 114 ? "Gerät oder Artikel beim Einladen scannen" : "QR-Code der Position auf der Packliste scannen";
        }
        if (request == 124) prompt = "QR-Code oben auf der Prüfladeliste scannen";
        if (request == 125) {
            // Check-list scanning (125) is refused until a list for this vehicle's plate is open.
            if (!checkedPlateMatches(cachedLoading())) {
                alert("Prüfladeliste gesperrt", "Bitte zuerst den QR-Code einer Liste für dieses Fahrzeug öffnen."); return;
            }
            loadScanTour = loadTour; prompt = "Material scannen · Menge " + checkedQty;
        }
        if (request == 102) {
            org.json.JSONObject active = active(state);
            // The active job id is remembered so the result for 102 can be rejected if another
            // customer list became active during the scan.
            if (active == null) return; scanJobId = active.optString("id"); prompt = "Aktiv: " + JobBook.caption(active);
        }
        startActivityForResult(new Intent(this, ScanActivity.class)
            .putExtra("prompt", prompt)
            .putExtra("setupMode", request == 111 || request == 112), request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 122) { adoptSavedWebState(); kickSync(); return; }
        if (request == 124 || request == 125) {
            // Results for 124/125 are applied only while the "Laden" tab is still shown.
            if (result == RESULT_OK && data != null && "Laden".equals(tab)) {
                String code = data.getStringExtra("code");
                if (request == 124) openCheckedQr(code);
                else if (loadScanTour.equals(loadTour)) appendCheckedScan(code, checkedQty);
            }
            return;
        }
        if (request == 123) {
            if (result == RESULT_OK && data != null && DriverNavigation.RETURN.key.equals(tab))
                reviewWarehouseReturn(data.getStringExtra("code"), data.getStringExtra("format"));
            return;
        }
        if (request == 120 || request == 121) {
            // The photo receiver is one-shot and is cleared before the result is checked, so a
            // cancelled capture leaves no stale callback.
            Consumer<LabelFields> receiver = fieldPhoto;
            fieldPhoto = null;
            if (result == RESULT_OK && data != null) {
                String photoPath = request == 120 ? data.getStringExtra("photoPath") : null;
                if (receiver == null) {
                    // With no receiver waiting, the captured camera file would be orphaned, so it
                    // is deleted.
                    if (photoPath != null) new File(photoPath).delete();
                    return;
                }
                photoRead(request == 121 ? data.getData() : null, photoPath == null ? null : new File(photoPath), receiver);
            }
            return;
        }
        if (request >= 116 && request <= 119) {
            // Both one-shot targets are cleared even on cancel.
            EditText target = fieldScan; fieldScan = null;
            Consumer<String> receiver = productScan; productScan = null;
            if (result != RESULT_OK || data == null) return;
            String code = data.getStringExtra("code"), format = data.getStringExtra("format");
            if (request == 119) {
                String gtin = DeviceCodes.gtin(code);
                // Codes starting with "(01)" or "]d201" are accepted whatever format the scanner
                // reports. Other codes need a product barcode format.
                boolean publicCode = code != null && (code.startsWith("(01)") || code.startsWith("]d201"));
                // This reads as: reject if no GTIN was derived, or if the code is neither a public
                // prefix nor a product format.
                if (gtin.isEmpty() || !publicCode && !DeviceCodes.productFormat(format)) {
                    alert("Keine EAN oder UPC", "Bitte den Produktbarcode vom Karton verwenden. Seriennummer und MAC bleiben lokal."); return;
                }
                if (receiver != null) receiver.accept(gtin);
                return;
            }
            // A detached field means its dialog was closed during the scan, so the value is
            // discarded.
            if (target == null || !target.isAttachedToWindow()) return;
            String value = DeviceCodes.metadata(request == 116 ? "model" : request == 117 ? "serial" : "mac", code);
            if (value == null) { target.setError("Dieser Barcode passt nicht zum Feld."); target.requestFocus(); }
            else { target.setText(value); target.setError(null); }
            return;
        }
        if (request == 112 || request == 113 || request == 114 || request == 115) {
            if (result != RESULT_OK || data == null) return;
            String code = data.getStringExtra("code");
            if (request == 112) pairDispatch(code);
            else if (request == 113) sendDispatch(code, LoadSync.id());
            else if (loadScanTour.equals(loadTour)) checkLoad(code, request == 115);
            else alert("Tour geändert", "Dieser Scan wurde nicht gebucht.");
            return;
        }
        if (request == 111) {
            if (result == RESULT_OK && data != null) applySetupQr(data.getStringExtra("code"));
            return;
        }
        // Writing to the chosen document requires exportRd to still be a valid RD value.
        if (request == 110 && result == RESULT_OK && data != null && data.getData() != null && RdLabel.rd(exportRd)) {
            try {
                writeLabel(getContentResolver().openOutputStream(data.getData(), "w"), exportRd, exportWidth);
                Toast.makeText(this, "Etikett gespeichert", Toast.LENGTH_SHORT).show();
            } catch (Exception exception) { alert("Etikett nicht gespeichert", exception.getMessage()); }
            return;
        }
        if (result == RESULT_OK && data != null && (request == 107 || request == 108)) {
            EditText target = request == 107 ? photoRdInput : photoVendorInput;
            String code = data.getStringExtra("code");
            if (target != null && code != null) { target.setText(code.trim()); target.setError(null); }
            return;
        }
        if (result == RESULT_OK && data != null && request == 105) { photoRead(data.getData(), null); return; }
        if (result == RESULT_OK && data != null && request == 106) {
            String photoPath = data.getStringExtra("photoPath");
            if (photoPath != null) photoRead(null, new File(photoPath));
            return;
        }
        // For 102 a job change aborts here, before handleCode can book the code to the wrong list.
        if (request == 102 && result == RESULT_OK) {
            org.json.JSONObject active = active(state);
            if (active == null || !scanJobId.equals(active.optString("id"))) {
                alert("Kundenliste gewechselt", "Dieser Scan wurde nicht gebucht. Bitte erneut scannen."); return;
            }
        }
        if (result == RESULT_OK && data != null && (request == 101 || request == 104 || request == 102 || request == 103 || request == 109))
            handleCode(request, data.getStringExtra("code"), data.getStringExtra("format"));
        else if (request == 103 && !pendingRd.isEmpty()) manufacturerStep();
    }

    private void manual(int request) {
        EditText input = input(request == 101 ? "z. B. RD108795" : "Barcode oder Seriennummer", 256, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        form("Barcode eingeben", input, "Weiter", () -> handleCode(request, input.getText().toString()));
    }

    private void manufacturerStep() {
        // "Kein Barcode" continues naming the device with an empty manufacturer code.
        new AlertDialog.Builder(this).setTitle(pendingRd + " · Herstellerbarcode").setMessage("Den Barcode vom Typenschild oder Karton des gleichen Geräts ergänzen.").setPositiveButton("Scannen", (dialog, which) -> scan(103)).setNeutralButton("Manuell", (dialog, which) -> manual(103)).setNegativeButton("Kein Barcode", (dialog, which) -> nameDevice(pendingRd, "", false)).show();
    }

    /**
     * Manual entry has no scanner format, so "" is passed.
     */
    private void handleCode(int request, String raw) { handleCode(request, raw, ""); }

}
