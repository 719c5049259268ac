package de.tk.automaterial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private SharedPreferences prefs;
  private JSONObject state;
  private TextView syncBadge;
  private EditText photoRdInput, photoVendorInput;
  private String pendingRd = "";
  private LoadSync.Pair dispatchPair;
  private String dispatchRetryId = "";
  private String dispatchRetryCode = "";
  private String tab = "Bestand";

  private final Set<String> openedBins = new HashSet<>();

  /**
   * Builds the review form from values read off a label photo. The user must either give a valid
   * inventory number or mark it as not yet assigned.
   */
  private void reviewPhoto(LabelFields photo) {
    LinearLayout box = col();
    label(box, "Vorschläge prüfen. Eine handgeschriebene Inventarnummer bitte mit dem Geräteaufkleber abgleichen.",
        14, 0xff435b55, false);
    // A conflicting barcode number takes precedence over the other hints.
    if (photo.conflictingBarcodeRd()) {
      label(box, "Mehrere Inventarnummern erkannt. Bitte das Inventaretikett des richtigen Geräts separat scannen.",
          14, 0xff435b55, true);
    } else if (!photo.usable()) {
      label(box, "Keine eindeutigen Werte gelesen. Bitte die beiden Etiketten näher und scharf fotografieren oder das Inventaretikett direkt scannen.",
          14, 0xff435b55, true);
    } else if (photo.decodedCount > 0) {
      label(box, photo.decodedCount + " Barcode(s) gelesen. Beschriftung und Vorschläge unten prüfen.",
          14, 0xff435b55, true);
    }
    EditText rdInput = labeled(box, "Inventarnummer", photo.barcodeRd(), 36);
    photoRdInput = rdInput;
    CheckBox notAssigned = new CheckBox(this);
    notAssigned.setText("Inventarnummer noch nicht zugeteilt");
    box.addView(notAssigned);
    // A suggestion is offered only when no barcode gave a number, there is no conflict, and a
    // preview crop exists.
    if (photo.barcodeRd().isEmpty() && !photo.conflictingBarcodeRd() && photo.rdPreview != null) {
      List<?> suggestions = photo.rdSuggestions.values();
      if (!suggestions.isEmpty()) {
        label(box, "Vorschlag für die Inventarnummer: " + suggestions.get(0) + " · bitte im Foto abgleichen",
            15, 0xff123b36, true);
      }
      action(box, suggestions.isEmpty() ? "Foto ansehen und Nummer eingeben" : "Inventarnummer im Foto prüfen",
          false, () -> showRdPhoto(photo, rdInput, notAssigned));
    }
    action(box, "Inventaretikett scannen", false, () -> scan(107));
    EditText vendor = labeled(box, "Herstellerbarcode (optional)", photo.vendor(), 256);
    photoVendorInput = vendor;
    action(box, "Herstellerbarcode scannen", false, () -> scan(108));
    DeviceFields device = new DeviceFields(box, photo.maker, photo.model, photo.serial, photo.mac);
    String catalog = Inventory.model(state, photo.vendor(), false);
    // A catalog name for the vendor code is preferred over the model read from the photo.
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
      // These two checks make the checkbox and a typed number exclusive. Exactly one of them must
      // be given.
      if (notAssigned.isChecked() && !rd.isEmpty()) {
        rdInput.setError("Bitte die Inventarnummer leeren oder die Option abwählen.");
        return false;
      }
      if (!notAssigned.isChecked() && !RdLabel.rd(rd)) {
        rdInput.setError("Inventarnummer eingeben oder „Inventarnummer noch nicht zugeteilt“ wählen.");
        return false;
      }
      // Only reached with an empty field, because the check above rejects the checkbox plus a
      // typed number. The unassigned key then stands in as the row's rd.
      if (notAssigned.isChecked()) rd = Inventory.unassignedKey();
      // && binds tighter than ||, so the length check applies only to a non-empty code, but the
      // RD-pattern test runs on every value, including an empty field.
      if (!vendorCode.isEmpty() && !valid(vendorCode, 256) || Inventory.rd(vendorCode).matches("RD[0-9]+")) {
        vendor.setError("Hier den Herstellerbarcode, nicht die Inventarnummer, eintragen.");
        return false;
      }
      String typed = value(name);
      // An empty name falls back to the device model field.
      String model = typed.isEmpty() ? value(device.model) : typed;
      if (!valid(model, 320)) {
        name.setError("Materialbezeichnung oder Modell eingeben.");
        return false;
      }
      // rd is reassigned above, so the lambda needs this effectively final copy.
      String finalRd = rd;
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
   * Loads one device, or a bulk article with a quantity. Bulk forms have no vendor or device
   * fields, so those stay null.
   */
  private void nameDevice(String rd, String maker, boolean bulk, String gtin) {
    EditText name = input("z. B. 8-Port-Switch, Firewall oder Patchkabel 2 m", 320,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    String catalog = Inventory.model(state, maker, bulk);
    if (!catalog.isEmpty()) name.setText(catalog);
    LinearLayout box = col();
    String codeTitle = bulk ? "Artikelcode: " : "Inventarnummer: ";
    label(box, Inventory.unassigned(rd) ? "Inventarnummer noch nicht zugeteilt" : codeTitle + rd, 14,
        0xff435b55, false);
    if (!bulk && !maker.isEmpty()) label(box, "Herstellercode: " + maker, 14, 0xff435b55, false);
    label(box, catalog.isEmpty() ? "Noch unbekannt: Bezeichnung einmal vergeben."
        : "Im Artikelkatalog erkannt. Bezeichnung bei Bedarf ändern.", 14, 0xff435b55, false);
    box.addView(name);
    EditText qty = input("Stückzahl", 5, InputType.TYPE_CLASS_NUMBER);
    EditText prefix = input("Serienpräfix, optional", 80,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    if (bulk) {
      qty.setText("1");
      box.addView(qty);
    } else if (!maker.isEmpty()) {
      label(box, "Optional: Präfix nur speichern, wenn es bei euch eindeutig diesem Modell gehört.", 13, 0xff435b55, false);
      box.addView(prefix);
    }
    EditText vendor = bulk ? null : labeled(box, "Herstellerbarcode (optional)", maker, 256);
    DeviceFields device = bulk ? null : new DeviceFields(box, "",
        "QTC375820260701028".equals(maker) ? "RDS FW3" : "", "", "");
    TextView checkStatus = lookupControls(box, device, name);
    if (device != null) photoControls(box, rd, null, vendor, device, name, checkStatus);
    ShelfFields place = new ShelfFields(box, null);
    CableFields cable = new CableFields(box, null, bulk);
    String title = bulk ? "Artikel einladen" : "Gerät einladen";
    saveForm(title, box, () -> {
      String model = value(name);
      if (model.isEmpty() && device != null) model = value(device.model);
      if (!valid(model, 320)) {
        name.setError("Bitte einen Gerätenamen oder Artikelnamen eingeben.");
        return false;
      }
      // For bulk, the scanned code itself is the article code and is not checked against the RD
      // format.
      String vendorCode = bulk ? maker : value(vendor);
      if (!bulk && !vendorCode.isEmpty() && (!valid(vendorCode, 256)
          || RdLabel.rd(Inventory.rd(vendorCode)))) {
        vendor.setError("Bitte Herstellerbarcode statt Inventarnummer eingeben.");
        return false;
      }
      int count = 1;
      if (bulk) {
        // An empty or non-numeric quantity becomes 0 and is then rejected by the range check
        // below.
        try {
          count = Integer.parseInt(qty.getText().toString());
        } catch (NumberFormatException ignored) {
          count = 0;
        }
      }
      // The field takes up to 5 digits (99999), so this caps bulk quantities at 10,000. Single
      // devices always keep count 1.
      if (count < 1 || count > 10_000) {
        qty.setError("Erlaubt sind 1 bis 10.000 Stück.");
        return false;
      }
      // These copies exist because the lambda can only capture effectively final locals, and model
      // and count are reassigned above.
      String finalModel = model;
      String finalVendor = vendorCode;
      int finalCount = count;
      boolean saved = change(db -> {
        JSONArray stock = arr(db, "stock");
        if (!bulk && JobBook.inOpenJob(db, rd)) {
          throw new IOException("Diese Inventarnummer wurde bereits entnommen.");
        }
        Inventory.remember(db, finalVendor, finalModel, bulk, prefix.getText().toString().trim());
        // Bulk rows store no manufacturer code. For bulk, the scanned code is only passed to
        // remember above.
        JSONObject row = Inventory.row(rd, finalModel, bulk,
            bulk ? "" : finalVendor, finalCount);
        if (device != null) device.set(row);
        place.set(row, false);
        cable.set(row, false);
        if (Inventory.unassigned(rd)) Inventory.flagUnassigned(row);
        Inventory.putUnits(stock, row, finalCount);
        // A bulk row that already exists under this code gets the new name, place and cable
        // fields. A negative position means no such row.
        int position = find(stock, rd);
        if (bulk && position >= 0) {
          JSONObject existing = stock.getJSONObject(position);
          existing.put("name", finalModel);
          place.set(existing, false);
          cable.set(existing, false);
        }
      });
      // pendingRd is cleared only after a successful change.
      if (saved) pendingRd = "";
      return saved;
    });
    if (DeviceCodes.productFormat(gtin)) suggestProduct(DeviceCodes.gtin(maker), device, name, checkStatus);
  }

  /**
   * Edits an existing stock row. The vendor check runs inside change and reports by throwing, not
   * through setError.
   */
  private void rename(String rd, JSONObject row) {
    LinearLayout box = col();
    if (!Inventory.bulk(row)) label(box, itemLine(row), 14, 0xff435b55, false);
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
        // The row must still exist under rd. With a negative index, getJSONObject throws a
        // JSONException.
        JSONObject current = rows.getJSONObject(find(rows, rd));
        current.put("name", model);
        place.set(current, true);
        cable.set(current, true);
        // The key is taken after place.set, so the bin that opens is the row's new location.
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
        // Bulk rows are remembered under their article code; devices are remembered under their
        // manufacturer barcode.
        Inventory.remember(db, Inventory.bulk(current) ? rd : current.optString("manufacturer"),
            model, Inventory.bulk(current), "");
      });
    });
  }

  /**
   * Unlike saveForm, this dialog always closes on the positive button, whatever save does.
   */
  private void form(String title, View content, String button, Runnable save) {
    LinearLayout box = col(); box.setPadding(dp(20), dp(7), dp(20), 0); box.addView(content);
    new AlertDialog.Builder(this).setTitle(title).setView(box)
        .setNegativeButton("Abbrechen", null).setPositiveButton(button, (d, i) -> save.run()).show();
  }

  // Returns true once the form is saved and the dialog may close.
  interface SaveAction { boolean save(); }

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
    // This replaces the builder's auto-dismiss. The dialog closes only when save returns true, so
    // input errors stay visible.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(v -> { if (save.save()) dialog.dismiss(); });
  }

  private EditText input(String hint, int limit, int type) {
    EditText edit = new EditText(this);
    edit.setSingleLine(true); edit.setInputType(type); edit.setHint(hint);
    edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)}); return edit;
  }

  private void alert(String title, String text) {
    // alert can be called from a network callback. Showing a dialog on a finishing activity would
    // fail, so it is skipped.
    if (!isFinishing()) {
      new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }
  }

  private void confirm(String t, String m, Runnable y) {
    new AlertDialog.Builder(this).setTitle(t).setMessage(m).setNegativeButton("Abbrechen", null)
        .setPositiveButton("Bestätigen", (d, i) -> y.run()).show();
  }

  private PackageInfo installedApp() throws PackageManager.NameNotFoundException {
    return getPackageManager().getPackageInfo(getPackageName(), 0);
  }

  private void checkAppUpdate() {
    final URI origin;
    final int current;
    try {
      // The catch covers both an invalid server URL and a failed lookup of the installed package.
      origin = AppUpdate.origin(prefs.getString("url", ""));
      current = installedApp().versionCode;
    } catch (Exception e) {
      alert("Update nicht verfügbar", "Bitte die HTTPS-Adresse unter Server prüfen."); return;
    }
    // The one-element array lets the background lambda hand the fetched release to the callback,
    // because captured locals must be final.
    final AppUpdate.Release[] remote = new AppUpdate.Release[1];
    runNetwork(() -> {
      remote[0] = AppUpdate.fetch(origin);
      // An empty message means a release was fetched.
      return remote[0] == null
          ? "Der Server stellt noch keine Versionsprüfung bereit. Bitte zuerst das Server-Update einspielen."
          : "";
    }, error -> {
      if (remote[0] == null) { alert("Update nicht verfügbar", error); return; }
      // Only the integer version codes are compared. An equal code counts as up to date.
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
              // This limits handlers to apps that accept links opened from a browser.
              intent.addCategory(Intent.CATEGORY_BROWSABLE);
              startActivity(intent);
            } catch (ActivityNotFoundException e) {
              alert("Kein Browser verfügbar", "Bitte einen Browser zum Herunterladen der APK öffnen.");
            }
          }).show();
    });
  }

  private void serverPage() {
    LinearLayout box = card(); label(box, "Serververbindung", 22, 0xff123b36, true);
    String url = prefs.getString("url", "");
    label(box, url.isEmpty() ? "Noch kein Server eingerichtet. Bestand und Einsätze funktionieren offline." : url,
        15, 0xff435b55, false);
    syncBadge(box);
    String version = "";
    try { version = installedApp().versionName; } catch (PackageManager.NameNotFoundException ignored) {}
    label(box, "App-Version " + version, 14, 0xff435b55, true);
    action(box, "Auf App-Updates prüfen", false, this::checkAppUpdate);
    action(box, "Fahrzeug-Einladung einlösen", true, this::enterFleetInvite);
    // Once a fleet vehicle is set, the setup QR and the server address/key entries are hidden.
    if (prefs.getString("fleet_vehicle", "").isEmpty()) {
      action(box, "Einrichtungs-QR scannen", false, () -> scan(111));
      action(box, "Serveradresse und Schlüssel", false, this::config);
    }
    action(box, "Dispo-Handy koppeln", false, () -> new AlertDialog.Builder(this)
        .setTitle("Dispo-Handy koppeln")
        .setItems(new String[]{"QR-Code vom PC scannen", "Kopplungscode einfügen"}, (d, which) -> {
          if (which == 0) { scan(112); return; }
          EditText code = input("Kopplungscode aus der Dispo-Seite", 320,
              InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
          form("Dispo-Kopplungscode", code, "Koppeln",
              () -> pairDispatch(code.getText().toString().trim()));
        }).show());
    if (dispatchPair != null) {
      label(box, "Dispo-Scanner aktiv für " + dispatchPair.origin, 14, 0xff435b55, true);
      // A pending retry replaces the scan button, so a new dispatch scan is only possible after
      // the last one is resent or the pairing is ended.
      if (dispatchRetryId.isEmpty()) {
        action(box, "Für Dispo scannen", true, () -> scan(113));
      }
      if (!dispatchRetryId.isEmpty()) {
        action(box, "Letzten Dispo-Scan erneut senden", false,
            () -> sendDispatch(dispatchRetryCode, dispatchRetryId));
      }
      action(box, "Dispo-Kopplung am Handy beenden", false, () -> {
        // Ending the pairing also drops the retry data, so no stale scan can be resent.
        dispatchPair = null; dispatchRetryId = ""; dispatchRetryCode = ""; render();
      });
    }
    action(box, "Browser-Login-Code erstellen", false, this::plateLoginCode);
    action(box, "E-Mail-Empfänger und Listenformat", false, this::editMailProfile);
    action(box, "Bestand sichern und offene E-Mails prüfen", false, () -> sync(true));
    action(box, "Serverstand wiederherstellen", false, () -> confirm("Lokalen Bestand ersetzen?",
        "Die Serverkopie ersetzt sämtliche lokalen Geräte und Einsätze. Ungesicherte Änderungen gehen verloren.",
        this::restore));
    label(box, "Testversion für ein Handy und einen Fahrzeugbestand. Ein zweites Handy kann denselben Serverstand nicht unabhängig überschreiben.", 14, 0xff435b55, false);
  }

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
            // Pairing takes effect only after confirmation. Any old retry is cleared so it is
            // never sent to the new pair.
            dispatchPair = pair; dispatchRetryId = ""; dispatchRetryCode = "";
            tab = "Server"; render(); scan(113);
          });
    } catch (Exception e) { alert("Kopplung fehlgeschlagen", e.getMessage()); }
  }

}
