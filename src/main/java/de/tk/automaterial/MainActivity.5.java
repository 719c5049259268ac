package de.tk.automaterial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private SharedPreferences prefs;
	private JSONObject state;

	/**
	 * Rebuilds matches and the adapter labels in one pass, so list row N always shows matches[N].
	 * The picked map is keyed by "code" and survives filtering, so check marks are restored by
	 * code and not by position.
	 */
	void refreshMatches(ArrayList<JSONObject> matches, ArrayList<JSONObject> items, EditText words,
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
		// Notification stays off during clear and addAll, so the list is redrawn once by the
		// explicit notify and not after every single change.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		adapter.addAll(labels);
		adapter.notifyDataSetChanged();
		// Row positions shift with each filter, so every visible row whose code is already in
		// picked is checked again.
		for (int row = 0; row < matches.size(); row++)
			if (picked.containsKey(matches.get(row).optString("code")))
				list.setItemChecked(row, true);
		// Runs last, so the callback sees the restored check states.
		onPick.run();
	}

	/**
	 * Only bulk items get a quantity field, prefilled with 1; every other picked item is
	 * transferred with quantity 1. Quantities keep the order of picked.
	 */
	private void confirmSelection(String job, String customer, LinkedHashMap<String, JSONObject> picked) {
		LinearLayout layout = col();
		label(layout, "Ziel: " + customer, 16, -15582410, true);
		label(layout, "Aus dem Fahrzeugbestand in diese Kundenliste übernehmen.", 14, -12362923, false);
		Map<String, EditText> counts = new HashMap<>();
		for (Map.Entry<String, JSONObject> entry : picked.entrySet()) {
			JSONObject item = entry.getValue();
			label(layout, item.optString("name") + " · " + itemLine(item), 15, -15582410, true);
			if (Inventory.bulk(item)) {
				EditText qty = input("Stückzahl", 5, 2);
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
						// Non-numeric input becomes 0, so the range check below reports it with
						// the same message.
						quantity = 0;
					}
					// Allowed range is 1 up to the item's current Inventory.qty; any invalid field
					// returns false before JobBook.transfer runs.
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

	private void deleteJob(JSONObject job) {
		String id = job.optString("id");
		boolean open = JobBook.open(job);
		confirm("Kundenliste löschen?", job.optString("customer") + "\n"
				+ (open ? "Entnommenes Material wird in den Fahrzeugbestand zurückgebucht."
						: "Die Liste wird gelöscht, ohne Material zurückzubuchen. Eine bereits verschickte E-Mail bleibt beim Empfänger."),
				() -> {
			// The stored mail flag for this list is removed only when change reports success.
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

	private void undo(String code) {
		change(current -> Inventory.moveOne(arr(active(current), "items"), arr(current, "stock"), code));
	}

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
	 * Plates are compared without spaces and hyphens, e.g. "AB-C 12" and "ABC12" both become
	 * "ABC12" and share one mail profile.
	 */
	private static String mailPlate(String value) {
		return value.replace(" ", "").replace("-", "");
	}

	private JSONObject mailProfile(String plate) {
		JSONObject all = state.optJSONObject("mail_profiles");
		return all == null ? null : all.optJSONObject(mailPlate(plate));
	}

	private void editMailProfile() {
		String plate = JobBook.plate(state);
		String normalized = mailPlate(plate);
		// A plate that is empty after normalization would give no usable profile key, so editing
		// is refused.
		if (normalized.isEmpty()) {
			alert("Kennzeichen fehlt", "Bitte zuerst unter Bestand das Fahrzeugkennzeichen eintragen.");
			return;
		}
		JSONObject existing = mailProfile(plate);
		LinearLayout layout = col();
		label(layout, "Empfänger für " + plate + " · Der Server nutzt sein zentrales Absenderpostfach.",
				14, -12362923, false);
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
		label(layout, "Adresse leer lassen, um die Zuordnung zu entfernen.", 13, -12362923, false);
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
				// An empty address removes this plate's mapping and does not store an empty
				// recipient.
				if (address.isEmpty())
					profiles.remove(normalized);
				else {
					// The limit of 50 applies only when adding a new plate; an existing plate can
					// always be overwritten.
					if (!profiles.has(normalized) && profiles.length() >= 50)
						throw new IOException("Zu viele Fahrzeugeinstellungen.");
					// Spinner position 0 is the TXT entry and 1 the PDF entry, matching the order
					// of the formats array.
					profiles.put(normalized, new JSONObject()
							.put("recipient", address)
							.put("format", format.getSelectedItemPosition() == 0 ? "txt" : "pdf"));
				}
			});
		});
	}

	private String destination(JSONObject profile) {
		// Locale.ROOT keeps the upper-casing independent of the device language, e.g. "pdf"
		// becomes "PDF".
		return profile.optString("recipient") + " (" + profile.optString("format").toUpperCase(Locale.ROOT) + ")";
	}

	private void sendStockReport() {
		JSONObject profile = mailProfile(JobBook.plate(state));
		if (profile == null) {
			alert("Empfänger fehlt", "Unter Server → E-Mail-Empfänger und Listenformat zuerst eine "
					+ "Adresse für dieses Fahrzeug hinterlegen.");
			return;
		}
		confirm("Fahrzeugbestand senden?", destination(profile), () -> network(() -> {
			// The latest local state is pushed first, so the server mails the current stock and
			// not an older copy.
			AutoSync.pushLatest(prefs);
			JSONObject response = request("POST", "/api/mail/stock", null);
			// Anything other than status "sent" counts as failure, even if the request itself
			// succeeded.
			if (!"sent".equals(response.optString("status")))
				throw new IOException("Mailstatus nicht bestätigt.");
			// already_sent is only reflected in the message. The call still counts as success.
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

	private void sendClosed(String id) {
		network(() -> {
			AutoSync.pushLatest(prefs);
			JSONObject response = request("POST", "/api/mail/" + id, null);
			if (!"sent".equals(response.optString("status")))
				throw new IOException("Mailstatus nicht bestätigt.");
			// commit writes the flag synchronously before the success message is returned. It is
			// set only after the server confirmed "sent".
			prefs.edit().putBoolean("mail:" + id, true).commit();
			return response.optBoolean("already_sent")
					? "Diese Materialliste wurde bereits versendet."
					: "Das Absenderpostfach hat die Materialliste zum Versand angenommen.";
		});
	}

	private void closeJob() {
		JSONObject job = active(state);
		if (job == null)
			return;
		String id = job.optString("id");
		String plate = job.optString("plate", "");
		// A list without its own plate falls back to the vehicle plate for the recipient lookup.
		JSONObject profile = mailProfile(plate.isEmpty() ? JobBook.plate(state) : plate);
		// Whether to send is decided before the dialog opens. Mail goes out only if closing the
		// list succeeded.
		boolean send = configured() && profile != null;
		String suffix = send
				? "\nMaterialliste an " + destination(profile) + " senden. Bei fehlendem Netz erneut aus der abgeschlossenen Liste versenden."
				: "\nDie Liste wird gespeichert. Für den Mailversand ist eine Empfängeradresse für das Fahrzeug nötig.";
		confirm("Kundenliste abschließen", JobBook.caption(job) + suffix, () -> {
			if (change(current -> JobBook.close(current, id, Instant.now().toString())) && send)
				sendClosed(id);
		});
	}

	private void startRdSeries() {
		JSONObject job = active(state);
		if (job == null)
			return;
		// 122: request code for the scan series result
		startActivityForResult(new Intent(this, ScanActivity.class)
				.putExtra("seriesJob", job.optString("id"))
				.putExtra("prompt", JobBook.caption(job)), 122);
	}

	private LinearLayout supplyBody;
	private String supplyStatus = "";

	private void paintSupply() {
		LinearLayout body = supplyBody;
		if (body == null)
			return;
		// Old content is cleared first, so each repaint rebuilds all three cards from current
		// prefs and cache.
		body.removeAllViews();
		LinearLayout layout = card(supplyBody);
		label(layout, "Material nachbestellen", 21, -15582410, true);
		if (!configured()) {
			label(layout, "Bitte zuerst mit dem Fahrzeugserver verbinden.", 15, -12362923, false);
			return;
		}
		label(layout, "Die Liste geht an die Dispo / den Einkauf. Sie löst keine Bestellung beim Lieferanten aus.",
				14, -12362923, false);
		JSONArray drafts = SupplySync.drafts(prefs);
		for (int index = 0; index < drafts.length(); index++) {
			JSONObject item = drafts.optJSONObject(index);
			if (item == null)
				continue;
			String line = item.optInt("qty") + " × " + item.optString("name");
			// The loop index is copied because the lambda needs a final value. Editing with -1 and
			// null adds a new manual item.
			int position = index;
			action(layout, line + " · Bearbeiten", false, () -> editSupplyItem(position, item));
		}
		action(layout, "Artikel aus Katalog auswählen", true, this::pickSupplyCatalog);
		action(layout, "Nicht im Katalog? Artikel manuell ergänzen", false, () -> editSupplyItem(-1, null));
		if (SupplySync.has(prefs)) {
			String error = SupplySync.error(prefs);
			if (error.isEmpty()) {
				label(layout, "Nachbestellung auf dem Handy gespeichert. Wird bei Verbindung übertragen.",
						14, -15582410, true);
			} else {
				// the stored error carries a status prefix up to the first colon
				label(layout, "Nachbestellung nicht übertragen: " + error.substring(error.indexOf(':') + 1), 14,
						-8114908, true);
				action(layout, "Übertragung erneut versuchen", false, () -> {
					SupplySync.retry(prefs);
					kickSync();
				});
				// Only 400 and 413 rejections offer recovery as a draft; other errors only offer a
				// retry.
				if (error.startsWith("400:") || error.startsWith("413:")) {
					action(layout, "Als Entwurf zurückholen", false, () -> {
						try {
							SupplySync.recoverRejected(prefs);
							// Repaints after recovery so the recovered drafts appear.
							paintSupply();
						} catch (Exception failure) {
							alert("Nicht wiederhergestellt", failure.getMessage());
						}
					});
				}
			}
		} else if (drafts.length() > 0) {
			// Sending is offered only when drafts exist and no earlier order is still pending in
			// SupplySync.
			action(layout, "An Dispo senden", true, this::reviewSupplyOrder);
		}

		LinearLayout sent = card(supplyBody);
		label(sent, "Gesendete Nachbestellungen", 18, -15582410, true);
		JSONArray requests = SupplySync.cache(prefs, "requests");
		if (requests.length() == 0)
			label(sent, "Noch keine übermittelten Anforderungen angezeigt.", 14, -12362923, false);
		// At most the first five sent requests are listed.
		for (int index = 0; index < requests.length() && index < 5; index++) {
			JSONObject request = requests.optJSONObject(index);
			if (request == null)
				continue;
			String status = request.optString("status");
			String statusText;
			// Any status other than "done" or "processing", including an empty one, is shown as
			// open.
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
		label(shipments, "Sendungen", 21, -15582410, true);
		if (!supplyStatus.isEmpty())
			label(shipments, supplyStatus, 14, -12362923, false);
		JSONArray parcels = SupplySync.cache(prefs, "shipments");
		if (parcels.length() == 0)
			label(shipments, "Keine Sendungsnummern für dieses Fahrzeug angezeigt.", 14, -12362923, false);
		for (int index = 0; index < parcels.length(); index++) {
			JSONObject parcel = parcels.optJSONObject(index);
			if (parcel == null)
				continue;
			String target = ("site".equals(parcel.optString("kind")) ? "Standort: " : "Kunde: ")
					+ parcel.optString("recipient");
			String tracking = parcel.optString("tracking");
			String carrier = parcel.optString("carrier");
			label(shipments, target, 16, -15582410, true);
			label(shipments, "delivered".equals(parcel.optString("status")) ? "Zugestellt laut Dispo" : "Versendet",
					14, -12362923, false);
			label(shipments, (carrier.isEmpty() ? "" : carrier + ": ") + tracking, 15, -12362923, false);
			if (!parcel.optString("note").isEmpty())
				label(shipments, parcel.optString("note"), 14, -12362923, false);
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
	 * Expects a yyyy-MM-dd prefix and shows it as dd.MM.yyyy. Shorter or unparsable input falls
	 * back to the generic word.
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

	private void pickSupplyCatalog() {
		JSONArray catalog = SupplySync.cache(prefs, "catalog");
		// With an empty cached catalog a refresh is started, and the user is asked to reopen
		// instead of seeing an empty picker.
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
		TextView count = text("", 14, -12362923, false);
		layout.addView(count);
		ListView list = new ListView(this);
		layout.addView(list, new LinearLayout.LayoutParams(-1, dp(300)));
		ArrayList<JSONObject> matches = new ArrayList<>();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
			android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		// Refills matches and adapter together, so clicked positions index matches directly.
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
			// Guards against a click on a row whose match was already removed by a newer filter
			// run.
			if (index >= matches.size())
				return;
			JSONObject item = matches.get(index);
			// The picker closes before the quantity dialog opens, so the two dialogs never stack.
			dialog.dismiss();
			supplyCatalogQuantity(item);
		});
		// One initial run fills the list before the first keystroke.
		filter.run();
		dialog.show();
	}

}
