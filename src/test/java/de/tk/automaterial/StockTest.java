/*
 * Robolectric tests that drive the vehicle stock screens through helpers inherited from AppTest
 * and then read the saved state back as JSON. Each test either starts empty or first seeds the
 * state with SHELF through putState, then clicks labels, fills fields and presses dialog buttons
 * in the order the dialogs appear. Assertions check the visible page or dialog text as well as the
 * stock array, where rows are looked up by code through item.
 */
package de.tk.automaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import org.json.JSONObject;
import org.junit.Test;

public class StockTest extends AppTest {
    /**
     * Shorthand for the three dialog button ids that are handed to press.
     */
    static final int OK = DialogInterface.BUTTON_POSITIVE, NEUTRAL = DialogInterface.BUTTON_NEUTRAL, NO = DialogInterface.BUTTON_NEGATIVE;

    /**
     * Scans the saved stock array for the first row whose code equals the argument and returns
     * null when no row matches. One test relies on that null to show a row was deleted, and the
     * bulk test counts it as quantity 0.
     */
    JSONObject item(String code) throws Exception {
        var stock = state().getJSONArray("stock");
        for (int i = 0; i < stock.length(); i++) if (stock.getJSONObject(i).optString("code").equals(code)) return stock.getJSONObject(i);
        return null;
    }

    /** "Codes manuell eingeben" → device with inventory number → manufacturer step by hand. */
    void deviceByHand(String rd, String barcode) {
        click("Codes manuell eingeben");
        choose("Gerät mit Inventarnummer");
        type(0, rd);
        press(OK);
        // An empty barcode declines the manufacturer step with the negative button. A "-" stops
        // right after the inventory number so the caller can inspect the next dialog, which is how
        // the duplicate notice is reached. Any other value goes through the neutral button and
        // types the barcode.
        if (barcode.isEmpty()) press(NO);
        else if (barcode.equals("-")) return;
        else { press(NEUTRAL); type(0, barcode); press(OK); }
    }

    /**
     * Invalid characters leave the dialog open with a field error. A valid entry is trimmed,
     * upper-cased and has its inner spaces collapsed, so " ab  c 12 " becomes "AB C 12", and
     * saving it sets the dirty flag in prefs.
     */
    @Test public void plateIsNormalizedAndInvalidRefused() throws Exception {
        start();
        click("Kennzeichen eintragen");
        type("Kfz-Kennzeichen", "AB#1");
        press(OK);
        assertNotNull(field("Kfz-Kennzeichen").getError());
        type("Kfz-Kennzeichen", " ab  c 12 ");
        press(OK);
        assertEquals("AB C 12", state().getString("plate"));
        assertTrue(prefs().getBoolean("dirty", false));
        assertTrue(page().contains("Kennzeichen: AB C 12"));
    }

    @Test public void deviceWithInventoryNumberAndNameCatalog() throws Exception {
        start();
        // The number is typed in lower case with a space but stored as RD108792, so inventory
        // numbers are normalized before they are saved and looked up.
        deviceByHand("rd 108792", "4012345678901");
        assertTrue(screen(), screen().contains("Herstellercode: 4012345678901"));
        type(0, "Switch 8 Port");
        type("Serienpräfix", "40123");
        type("Modell", "GS108");
        press(OK);
        JSONObject row = item("RD108792");
        assertEquals("Switch 8 Port", row.getString("name"));
        assertEquals("4012345678901", row.getString("manufacturer"));
        assertEquals("GS108", row.getString("model"));
        assertTrue(page().contains("1 Stück im Fahrzeug"));
        assertTrue(page().contains("Nur auf diesem Handy gespeichert."));
        // Entering the same number again brings up the duplicate notice instead of adding a second
        // row.
        deviceByHand("RD108792", "-");
        assertTrue(screen().contains("Schon im Bestand"));
        press(OK);
        // A new device whose barcode was seen before gets its name field prefilled with the name
        // saved for the first device.
        deviceByHand("RD108793", "4012345678901");
        assertEquals("Switch 8 Port", field(0).getText().toString());
        press(NO);
        // This barcode differs but starts with the saved serial prefix 40123 and still gets the
        // same name, so names are also matched by prefix.
        deviceByHand("RD108794", "4012399999999");
        assertEquals("Switch 8 Port", field(0).getText().toString());
    }

    @Test public void deviceWithoutInventoryNumber() throws Exception {
        start();
        click("Gerät ohne Inventarnummer erfassen");
        // The neutral button leads to manual entry of a manufacturer code, and the saved row is
        // flagged unassigned.
        press(NEUTRAL);
        type(0, "ONT-4711");
        press(OK);
        type(0, "Glasfasermodem");
        press(OK);
        JSONObject row = state().getJSONArray("stock").getJSONObject(0);
        assertTrue(row.getBoolean("unassigned"));
        assertEquals("ONT-4711", row.getString("manufacturer"));
        click("Gerät ohne Inventarnummer erfassen");
        press(NO);
        type(0, "Modem ohne Daten");
        press(OK);
        // The second run gives no code, so the app demands a barcode, serial or MAC. After the
        // notice is acknowledged, a serial alone is enough and a second row is saved.
        assertTrue(screen().contains("Herstellerbarcode, Seriennummer oder MAC"));
        press(OK);
        type("Seriennummer", "SN123");
        press(OK);
        assertEquals(2, state().getJSONArray("stock").length());
    }

    @Test public void bulkArticleAddsUpWithinLimits() throws Exception {
        start();
        // Each pair holds the quantity typed and the total expected afterwards. 0 and 10001 are
        // refused with a field error and leave no row, 5 creates the row, and 7 adds to it for a
        // total of 12.
        String[][] tries = {{"0", "0"}, {"10001", "0"}, {"5", "5"}, {"7", "12"}};
        for (String[] attempt : tries) {
            click("Codes manuell eingeben");
            choose("Artikel ohne Inventarnummer");
            type(0, "4260000000017");
            press(OK);
            type(0, "Patchkabel Cat 6 blau 2 m");
            type("Stückzahl", attempt[0]);
            press(OK);
            // After a refusal the dialog is still open, so dismissAll clears it before the next
            // round starts from the page.
            if (attempt[1].equals("0")) { assertNotNull(field("Stückzahl").getError()); dismissAll(); }
            JSONObject row = item("4260000000017");
            // A missing row counts as quantity 0.
            assertEquals(attempt[0], Integer.parseInt(attempt[1]), row == null ? 0 : row.getInt("qty"));
        }
        assertTrue(page().contains("Kabel · 12 Stück"));
        // Expanding the unboxed group shows the cable type, colour and length taken from the
        // free-text name.
        click("▸ Ohne Kiste");
        assertTrue(page().contains("Cat 6 · blau · 2 m"));
    }

    /**
     * Seed stock: RD1 is a fully described device in box Kiste A, RD2 is a bare device with no
     * box, and 4260 is a bulk cable with nine pieces. There are no jobs and no active job.
     */
    static final String SHELF = "{\"stock\":["
        + "{\"code\":\"RD1\",\"name\":\"Firewall\",\"kind\":\"asset\",\"manufacturer\":\"4011\",\"qty\":1,\"maker\":\"Acme\",\"model\":\"FW3\",\"serial\":\"SN9\",\"mac\":\"AA:BB:CC:DD:EE:FF\",\"category\":\"Netz\",\"storage_bin\":\"Kiste A\"},"
        + "{\"code\":\"RD2\",\"name\":\"Switch\",\"kind\":\"asset\",\"manufacturer\":\"\",\"qty\":1},"
        + "{\"code\":\"4260\",\"name\":\"Patchkabel\",\"kind\":\"bulk\",\"manufacturer\":\"\",\"qty\":9,\"cable_type\":\"Cat 6\",\"cable_color\":\"gelb\"}"
        + "],\"jobs\":[],\"active\":null}";

    @Test public void liveSearchAndsTermsOverAllFieldsAndOpensMatchingBoxes() {
        putState(SHELF);
        start();
        // Each pair is a query and the name it must bring up. The queries are brand plus model,
        // the MAC without colons, box plus category, the serial, the cable type without its space
        // plus colour, the manufacturer code, and a group label plus code. Every term is matched
        // on its own, ignoring case, across all fields.
        String[][] queries = {{"acme fw3", "Firewall"}, {"aabbcc", "Firewall"}, {"kiste a netz", "Firewall"}, {"sn9", "Firewall"},
            {"cat6 gelb", "Patchkabel"}, {"4011", "Firewall"}, {"geräte rd2", "Switch"}};
        for (String[] query : queries) {
            type("Artikel, Barcode", query[0]);
            assertTrue(query[0], page().contains(query[1] + "\n"));
            // The result must stay under 30 lines, and the scan action of the default page is
            // hidden while a query is active.
            assertTrue(query[0], page().split("\n").length < 30);
            assertTrue(!page().contains("Gerät mit Inventarnummer scannen"));
        }
        // No single row contains both names, so terms are combined with AND.
        type("Artikel, Barcode", "firewall switch");
        assertTrue(page().contains("Keine Treffer"));
        // Clearing the query restores the normal page, where the Firewall row is no longer listed
        // on a line of its own.
        type("Artikel, Barcode", "");
        assertTrue(page().contains("Gerät mit Inventarnummer scannen") && !page().contains("Firewall\n"));
    }

    @Test public void shelfBoxesAndItemPlaces() throws Exception {
        putState(SHELF);
        start();
        // A new box starts empty, and after renaming it stays open with a count of 0.
        click("Neue Kiste anlegen");
        type("Kategorie", "Werkzeug");
        type("Kistenname", "Koffer 1");
        press(OK);
        assertTrue(page().contains("Diese Kiste ist leer."));
        click("Kiste bearbeiten");
        type("Kistenname", "Koffer 2");
        press(OK);
        assertTrue(page().contains("▾ Koffer 2 · 0 Stück"));
        // Renaming a box that holds an item also rewrites storage_bin on that item.
        click("▸ Kiste A");
        click("Kiste bearbeiten");
        type("Kistenname", "Kiste B");
        press(OK);
        assertEquals("Kiste B", item("RD1").getString("storage_bin"));
        click("▸ Ohne Kiste");
        // Picking an existing box by its "category · name" label moves RD2 into it, and the box
        // count rises to 1.
        click("Gerät / Kiste bearbeiten");
        click("Vorhandene Kiste wählen");
        choose("Werkzeug · Koffer 2");
        press(OK);
        assertEquals("Koffer 2", item("RD2").getString("storage_bin"));
        assertTrue(page().contains("▾ Koffer 2 · 1 Stück"));
        // The assertion below shows that the edit dialog reached here belongs to RD2. Ticking its
        // first checkbox removes both storage_bin and category from that item.
        click("▾ Kiste B");
        click("Gerät / Kiste bearbeiten");
        views(root(), android.widget.CheckBox.class).get(0).setChecked(true);
        press(OK);
        assertTrue(!item("RD2").has("storage_bin") && !item("RD2").has("category"));
        assertTrue(page().contains("Kabel · 9 Stück"));
    }

    @Test public void editItemRefusesInventoryNumberAsBarcode() throws Exception {
        putState(SHELF);
        start();
        click("▸ Ohne Kiste");
        click("Gerät / Kiste bearbeiten");
        // A code shaped like an inventory number is refused as a manufacturer barcode. After the
        // notice is acknowledged, the edit fields are available again for the corrected barcode
        // and a new name.
        type("Herstellerbarcode", "RD77");
        press(OK);
        assertTrue(screen().contains("Bitte Herstellerbarcode statt Inventarnummer eingeben."));
        press(OK);
        type("Herstellerbarcode", "0815");
        type("Bezeichnung", "Switch 24");
        press(OK);
        assertEquals("Switch 24", item("RD2").getString("name"));
        assertEquals("0815", item("RD2").getString("manufacturer"));
    }

    @Test public void assignInventoryNumberThenLabelPreviewSaveShareAndSuprint() throws Exception {
        // Replaces RD2 with an unassigned item that has a serial, so the assign action is offered.
        putState(SHELF.replace("\"code\":\"RD2\"", "\"code\":\"UNASSIGNED-1\",\"unassigned\":true,\"serial\":\"S7\""));
        start();
        click("▸ Ohne Kiste");
        click("Inventarnummer zuweisen");
        // RD1 already exists and is refused. A bare 108792 is then accepted and stored with the RD
        // prefix, the unassigned flag is dropped, and the label dialog opens.
        type("Zugewiesene Inventarnummer", "RD1");
        press(OK);
        assertTrue(screen().contains("bereits im Fahrzeugbestand"));
        press(OK);
        type("Zugewiesene Inventarnummer", "108792");
        press(OK);
        assertTrue(!item("RD108792").has("unassigned"));
        assertTrue(screen().startsWith("Inventaretikett RD108792"));
        android.widget.Spinner size = views(root(), android.widget.Spinner.class).get(0);
        android.widget.ImageView preview = views(root(), android.widget.ImageView.class).get(0);
        // Selecting each of the three label sizes in turn must make the preview wider each time,
        // and idle lets the redraw finish first. The loop ends on the last size, which the saved
        // and shared files below show to be 68 mm.
        int[] widths = new int[3];
        for (int i = 0; i < 3; i++) {
            size.setSelection(i);
            idle();
            widths[i] = preview.getDrawable().getIntrinsicWidth();
        }
        assertTrue(widths[0] < widths[1] && widths[1] < widths[2]);
        click("Etikett als PNG speichern");
        android.net.Uri document = android.net.Uri.parse("content://documents/label.png");
        var written = new java.io.ByteArrayOutputStream();
        // The capture stream is registered on the document URI before the picker result is
        // delivered, so the PNG written on RESULT_OK lands in written.
        shadowOf(context().getContentResolver()).registerOutputStream(document, written);
        answer(android.app.Activity.RESULT_OK, new android.content.Intent().setData(document));
        android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
        assertEquals(RdLabel.dots(68), saved.getWidth());
        click("Etikett als PNG teilen");
        // Sharing starts a chooser that wraps an intent whose stream URI names both code and size.
        // Reading that URI back gives the same width and the PNG type.
        android.content.Intent chooser = shadowOf(app).getNextStartedActivity();
        android.net.Uri uri = ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals("content://de.tk.automaterial.labels/RD108792-68mm.png", uri.toString());
        var resolver = context().getContentResolver();
        try (var in = resolver.openInputStream(uri)) { assertEquals(RdLabel.dots(68), android.graphics.BitmapFactory.decodeStream(in).getWidth()); }
        assertEquals("image/png", resolver.getType(uri));
        // A path with an encoded parent segment and a name for a different code and size both fail
        // to open. The shared URI also cannot be opened for writing.
        for (String refused : new String[]{"content://de.tk.automaterial.labels/..%2Fsecret.png", "content://de.tk.automaterial.labels/RD1-50mm.png"})
            try { resolver.openInputStream(android.net.Uri.parse(refused)); org.junit.Assert.fail(refused); } catch (java.io.FileNotFoundException expected) { }
        try { resolver.openOutputStream(uri); org.junit.Assert.fail("write"); } catch (java.io.FileNotFoundException expected) { }
        // The SuPrint button copies the inventory number to the clipboard before it shows its
        // notice.
        click("Inventarnummer kopieren und SuPrint öffnen");
        var clip = ((android.content.ClipboardManager) context().getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("RD108792", clip.getItemAt(0).getText().toString());
        assertTrue(screen().startsWith("Inventarnummer kopiert"));
    }

    @Test public void deleteDeviceUnitsSeveralAndSortSeveral() throws Exception {
        // Adds a one-piece bulk item 4006 and a predefined box Werkbank in category Geräte to the
        // seed.
        putState(SHELF.replace("],\"jobs\"", ",{\"code\":\"4006\",\"name\":\"Schrauben\",\"kind\":\"bulk\",\"manufacturer\":\"\",\"qty\":1}],"
            + "\"boxes\":[{\"category\":\"Geräte\",\"bin\":\"Werkbank\"}],\"jobs\""));
        start();
        // Index 1 picks the second "Ohne Kiste" group, which is the one holding cable 4260.
        click("▸ Ohne Kiste", 1);
        click("Stückzahl löschen");
        // Ten exceeds the nine pieces held and is refused. Four needs a second OK to confirm and
        // leaves 9 − 4 = 5.
        type("Anzahl", "10");
        press(OK);
        assertNotNull(field("Anzahl").getError());
        type("Anzahl", "4");
        press(OK);
        press(OK);
        assertEquals(5, item("4260").getInt("qty"));
        click("▸ Ohne Kiste");
        click("Gerät aus Bestand löschen");
        press(OK);
        assertEquals(null, item("RD2"));
        // With RD2 gone, ticking rows 0 to 2 moves RD1, 4260 and 4006 into one box in a single
        // step.
        click("Mehrere Positionen einsortieren");
        tick(0, 1, 2);
        press(OK);
        click("Vorhandene Kiste wählen");
        choose("Geräte · Werkbank");
        press(OK);
        for (String code : new String[]{"RD1", "4260", "4006"})
            assertEquals(code, "Geräte · Werkbank", item(code).optString("category") + " · " + item(code).optString("storage_bin"));
        // Ticking two rows shows their combined pieces, here 5 + 1 = 6. Confirming the deletion
        // leaves one row.
        click("Mehrere Positionen löschen");
        tick(0, 1);
        press(OK);
        assertTrue(screen().contains("2 Positionen mit insgesamt 6 Stück"));
        press(OK);
        assertEquals(1, state().getJSONArray("stock").length());
    }
}
