package de.tk.automaterial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private SharedPreferences prefs;
    private JSONObject state;
    private EditText fieldScan;
    private Consumer<String> productScan;
    private Consumer<LabelFields> fieldPhoto;
    private boolean busy;
    private String pendingRd = "";
    private final Set<String> openedBins = new HashSet<>();
    private final Handler liveHandler = new Handler(Looper.getMainLooper());

    private void handleCode(int request, String scanned, String format) {
        // Null becomes empty and surrounding blanks are dropped before validation. Invalid input
        // stops before any request branch.
        String raw = scanned == null ? "" : scanned.trim();
        if (!valid(raw, 256)) {
            alert("Barcode nicht verwendbar", "Bitte einen gültigen Barcode eingeben oder erneut scannen.");
            return;
        }
        JSONArray stock = arr(state, "stock");
        if (request == 101) {
            String rd = Inventory.rd(raw);
            // Only "RD" followed by 1 to 32 digits is accepted here. Example: RD108795.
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
            // Stored before the manufacturer step, because a following 103 scan is only accepted
            // while pendingRd is set.
            pendingRd = rd;
            manufacturerStep();
        } else if (request == 103) {
            if (pendingRd.isEmpty()) {
                alert("Inventarnummer fehlt", "Bitte mit dem Inventaretikett beginnen.");
                return;
            }
            // A second inventory label is refused, so pendingRd cannot be paired with another RD
            // number as its manufacturer code.
            if (Inventory.rd(raw).matches("RD[0-9]+")) {
                alert("Noch ein Inventaretikett", "Bitte stattdessen den Herstellerbarcode scannen.");
                return;
            }
            nameDevice(pendingRd, raw, false, format);
        } else if (request == 109) {
            if (RdLabel.rd(Inventory.rd(raw))) {
                alert("Inventaretikett erkannt", "Für dieses Gerät bitte \u201eGerät mit Inventarnummer scannen\u201c verwenden.");
                return;
            }
            nameDevice(Inventory.unassignedKey(), raw, false, format);
        } else if (request == 104) {
            if (Inventory.rd(raw).matches("RD[0-9]+")) {
                alert("Das ist eine Inventarnummer", "Unter \u201eGerät mit Inventarnummer scannen\u201c erfassen.");
                return;
            }
            // The scanned code is passed both as key and as code for devices without an inventory
            // label.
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
                // The move is computed from the state handed to change, not from the outer state.
                // The toast appears only when change reports success. Name and target are read
                // beforehand from the current state.
                if (change(next -> Inventory.moveOne(arr(next, "stock"), arr(active(next), "items"), rd))) {
                    Toast.makeText(this, name + " · 1 Stück für " + target, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void photoSource() {
        new AlertDialog.Builder(this)
                .setTitle("Etikett vom Foto erfassen")
                .setMessage("Bitte das ganze Etikett eines Geräts scharf fotografieren, einschließlich der Beschriftung neben den Strichcodes. Die App liest das Foto auf diesem Handy.")
                .setPositiveButton("Foto aufnehmen", (d, w) -> startActivityForResult(new Intent(this,
                        ScanActivity.class).putExtra("photoMode", true), 106))
                .setNeutralButton("Foto auswählen", (d, w) -> {
                    try {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                                .addCategory(Intent.CATEGORY_OPENABLE), 105);
                    } catch (ActivityNotFoundException e) {
                        alert("Fotoauswahl fehlt", "Bitte ein Foto aufnehmen oder manuell erfassen.");
                    }
                })
                .setNegativeButton("Abbrechen", null).show();
    }

    private void photoRead(Uri photo, File temporary) {
        photoRead(photo, temporary, this::reviewPhoto);
    }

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
                // Deleted in finally so the temporary file goes away whether reading succeeded,
                // threw, or ran out of memory.
                if (temporary != null) temporary.delete(); // the temporary photo is not kept
            }
            // Copied into a final local because the lambda below cannot capture the reassigned
            // variable.
            LabelFields result = read;
            runOnUiThread(() -> {
                // busy is cleared before the lifecycle check, so it is reset even when the
                // activity is finishing and the dialog is left alone.
                busy = false;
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

    private void scanButton(LinearLayout root, String title, EditText target, int request) {
        action(root, title, false, () -> {
            // Set before scan so the scan result lands in this particular field.
            fieldScan = target;
            scan(request);
        });
    }

    private TextView lookupControls(LinearLayout root, DeviceFields fields, EditText title) {
        TextView status = text("Für die Suche wird nur die öffentliche Produktnummer übertragen.",
                13, 0xff435b55, false);
        root.addView(status);
        action(root, "EAN / UPC online erkennen", false, () -> {
            // The consumer is set before scan(119), so the scanned code goes to the product lookup
            // for this form.
            productScan = code -> suggestProduct(code, fields, title, status);
            scan(119);
        });
        return status;
    }

    private void suggestProduct(String gtin, DeviceFields fields, EditText title, TextView status) {
        if (gtin.isEmpty()) return;
        if (!configured()) {
            status.setText("Für die Produktsuche zuerst das Fahrzeug mit dem Server verbinden.");
            return;
        }
        status.setText("Produktkatalog wird abgefragt …");
        // Credentials are captured on the UI thread before the request. The reply is applied only
        // if they still match the stored preferences.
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
            // Results are posted to the main looper because views may only be touched there.
            liveHandler.post(() -> {
                // The reply is dropped if the form was closed or the vehicle's server settings
                // changed while the request ran.
                if (!status.isAttachedToWindow() || !credentials.matches(prefs)) return;
                if (product == null) {
                    status.setText(error);
                } else if (!product.optBoolean("found")) {
                    status.setText("Kein eindeutiger Treffer. Bitte Gerätedaten scannen oder eintragen.");
                } else {
                    // Only empty fields are filled, so values the user already typed or scanned
                    // are never overwritten by the catalog.
                    if (fields != null) {
                        if (value(fields.maker).isEmpty()) fields.maker.setText(product.optString("maker"));
                        if (value(fields.model).isEmpty()) fields.model.setText(product.optString("model"));
                    }
                    if (title != null && value(title).isEmpty()) {
                        title.setText(product.optString("title"));
                    }
                    // Example: maker "" and model "" trim to "", so the title is shown instead.
                    String matched = (product.optString("maker") + " " + product.optString("model")).trim();
                    status.setText("Vorschlag aus UPCitemdb: "
                            + (matched.isEmpty() ? product.optString("title") : matched) + " · Bitte am Gerät prüfen.");
                }
            });
        }, "fahrzeugbestand-produkt").start();
    }

    private void photoControls(
            LinearLayout root, String rd, EditText rdInput, EditText vendorInput, DeviceFields fields,
            EditText title, TextView lookupStatus) {
        photoControls(root, rd, rdInput, vendorInput, fields, title, lookupStatus, "Barcodes / Typenschild vom Foto übernehmen");
    }

    private void photoControls(
            LinearLayout root, String rd, EditText rdInput, EditText vendorInput, DeviceFields fields,
            EditText title, TextView lookupStatus, String label) {
        action(root, label, false, () -> {
            Consumer<LabelFields> result = fields3 -> previewPhotoFields(
                    fields3, rd, rdInput, vendorInput, fields, title, lookupStatus);
            new AlertDialog.Builder(this)
                    .setTitle("Foto vom selben Gerät ergänzen")
                    .setMessage("Alle gestapelten Barcodes und die Beschriftung eines Geräts möglichst scharf fotografieren. Das Foto bleibt auf dem Handy.")
                    .setPositiveButton("Foto machen", (d, w) -> {
                        // The consumer is stored before the activity starts, because the result
                        // arrives later through the activity callback.
                        fieldPhoto = result;
                        startActivityForResult(new Intent(this, ScanActivity.class)
                                .putExtra("photoMode", true), 120);
                    })
                    .setNeutralButton("Foto auswählen", (d, w) -> {
                        fieldPhoto = result;
                        try {
                            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
                                    121);
                        } catch (ActivityNotFoundException e) {
                            // Cleared when no picker exists, so a stale consumer is not run by a
                            // later photo result.
                            fieldPhoto = null;
                            alert("Fotoauswahl fehlt", "Bitte ein Foto aufnehmen.");
                        }
                    })
                    .setNegativeButton("Abbrechen", null).show();
        });
    }

    private void previewPhotoFields(
            LabelFields values, String existingRd, EditText rdInput, EditText vendorInput,
            DeviceFields fields, EditText title, TextView lookupStatus) {
        // The form may have been closed while the photo was read. Nothing is applied then.
        if (!fields.model.isAttachedToWindow()) return;
        // With no inventory input, the RD number the form was opened with is compared instead.
        String rd = rdInput == null ? existingRd : Inventory.rd(value(rdInput));
        if (values.conflictingBarcodeRd()) {
            alert("Mehrere Inventarnummern erkannt", "Bitte nur das Etikett eines Geräts fotografieren.");
            return;
        }
        // A differing RD on the photo aborts the whole preview, so no field from a different
        // device is filled.
        if (RdLabel.rd(rd) && !values.barcodeRd().isEmpty() && !rd.equals(values.barcodeRd())) {
            alert("Inventarnummer stimmt nicht überein", "Im Formular steht " + rd
                    + ", auf dem Foto " + values.barcodeRd() + ". Nichts wurde übernommen.");
            return;
        }
        List<EditText> targets = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // controls, values6 and names are parallel by index and must keep the same order and
        // length. Null controls, such as a missing RD or vendor input, are skipped.
        EditText[] controls = {rdInput, vendorInput, fields.maker, fields.model, fields.serial, fields.mac};
        String[] values6 = {values.barcodeRd(), values.vendor(), values.maker,
                values.model, values.serial, values.mac};
        String[] names = {"Inventarnummer", "Herstellerbarcode", "Hersteller / Marke",
                "Modell", "Seriennummer", "MAC-Adresse"};
        for (int i = 0; i < controls.length; i++) {
            if (controls[i] != null && !values6[i].isEmpty() && !values6[i].equals(value(controls[i]))) {
                targets.add(controls[i]);
                suggestions.add(values6[i]);
                String previous = value(controls[i]);
                labels.add(names[i] + ": " + values6[i]
                        + (previous.isEmpty() ? "" : " (bisher: " + previous + ")"));
            }
        }
        final List<String> unassigned = values.unassigned();
        boolean rdSuggestion = rdInput != null && values.barcodeRd().isEmpty()
                && values.rdPreview != null;
        // The RD crop preview is shown directly only when nothing else is new and no RD barcode
        // was read.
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
        // Only empty targets are preselected, so existing values are replaced only when the user
        // ticks them.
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
        // Leftover codes or an RD check are chained after applying, so they are offered in the
        // same pass.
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

    private void reviewUnassignedPhotoCodes(List<String> values, EditText vendorInput, DeviceFields fields) {
        // An empty list ends the recursive chain of dialogs. So does a closed form.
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
                        // Index 3 is the MAC field and gets the normalized MAC form. A null result
                        // leaves that target out.
                        String candidateValue = i == 3 ? mac : selectedCode;
                        // Per-target length limits by candidate index: vendor 256, model 80,
                        // serial 64, MAC 17.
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
                                    // Works on a copy, so the list behind the still-open chain is
                                    // untouched. remove drops only the first equal entry.
                                    List<String> remaining = new ArrayList<>(values);
                                    remaining.remove(selectedCode);
                                    reviewUnassignedPhotoCodes(remaining, vendorInput, fields);
                                };
                                // Confirmation is asked only when a different non-empty value
                                // would be overwritten.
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

    private void editBox(Shelf.Place old) {
        LinearLayout form = col();
        EditText category = labeled(form, "Kategorie", old == null ? "" : old.category, 80);
        EditText bin = labeled(form, "Kistenname", old == null ? "" : old.bin, 80);
        if (old != null) {
            label(form, "Alle Artikel, die gerade in dieser Kiste liegen, ziehen mit. Mengen und Codes bleiben gleich.",
                    14, 0xff435b55, false);
        }
        // old == null means a new box is being created. Returning false signals invalid input and
        // sets the error on the field.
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
                // The key of the renamed box replaces the old one in openedBins inside the same
                // change.
                if (old != null) openedBins.remove(old.key());
                openedBins.add(replacement.key());
            });
        });
    }

    private EditText labeled(LinearLayout root, String name, String value, int max) {
        label(root, name, 14, 0xff435b55, true);
        EditText field = input(name, max, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setText(value);
        root.addView(field);
        return field;
    }

    private String value(EditText field) {
        // Trimmed, so whitespace-only input counts as empty everywhere it is checked.
        return field.getText().toString().trim();
    }

    private void showRdPhoto(LabelFields values, EditText target, CheckBox precheck) {
        if (!target.isAttachedToWindow()) return;
        LinearLayout form = col();
        form.setPadding(dp(18), dp(8), dp(18), dp(12));
        if (values.rdPreview != null) {
            // decodeByteArray returns null for unreadable bytes. The preview image is then left
            // out, and the number can still be typed.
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
                14, 0xff435b55, false);
        // The first candidate prefills the input. With no candidates, the current field value is
        // kept for editing.
        EditText suggestion = labeled(form, "Inventarnummer prüfen",
                candidates.isEmpty() ? value(target) : candidates.get(0), 36);
        // Remaining candidates start at index 1 and only replace the input text when tapped.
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
        // The click listener is replaced after show() because getButton returns null before the
        // dialog is shown. Overriding it keeps the dialog open when the number is invalid, which
        // the builder's default listener would not.
        preview.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String rd = Inventory.rd(value(suggestion));
            if (!RdLabel.rd(rd)) {
                suggestion.setError("Bitte eine gültige Inventarnummer eingeben, z. B. RD108795.");
                return;
            }
            if (target.isAttachedToWindow()) {
                target.setText(rd);
                target.setError(null);
                // The precheck box is reset only when the number actually reached a visible
                // target.
                if (precheck != null) precheck.setChecked(false);
            }
            preview.dismiss();
        });
    }

}
