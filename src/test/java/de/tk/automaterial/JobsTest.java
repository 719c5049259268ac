/*
 * Exercises the customer-list workflow through the UI, using the AppTest helpers to drive buttons,
 * dialogs and scan results. Each test seeds the same vehicle state from STOCK before starting the
 * activity. That stock has two assets sharing one serial, an asset with a maker and a bin, and a
 * bulk article with 9 pieces, so searches, ambiguous serials and quantity limits can be checked.
 * The assertions read back the state stored in preferences and the text shown on the page or in
 * the open dialog.
 */
package de.tk.automaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JobsTest extends AppTest {
    static final int OK = DialogInterface.BUTTON_POSITIVE;
    /**
     * RD1 and RD2 share serial SN-77, and the return test expects that serial to be refused. RD3
     * carries a maker and a storage_bin for the search test, and 4260 is the only bulk article,
     * with 9 pieces.
     */
    static final String STOCK = "{\"stock\":["
        + "{\"code\":\"RD1\",\"name\":\"Firewall\",\"kind\":\"asset\",\"manufacturer\":\"\",\"qty\":1,\"serial\":\"SN-77\"},"
        + "{\"code\":\"RD2\",\"name\":\"Switch\",\"kind\":\"asset\",\"manufacturer\":\"\",\"qty\":1,\"serial\":\"SN-77\"},"
        + "{\"code\":\"RD3\",\"name\":\"Router\",\"kind\":\"asset\",\"manufacturer\":\"\",\"maker\":\"Zyxel\",\"storage_bin\":\"Kiste Blau\",\"qty\":1,\"serial\":\"R-9\"},"
        + "{\"code\":\"4260\",\"name\":\"Patchkabel\",\"kind\":\"bulk\",\"manufacturer\":\"\",\"qty\":9}"
        + "],\"jobs\":[],\"active\":null,\"plate\":\"AB C 1\"}";

    /**
     * The newline makes the prefix match only the menu entry, whose text continues on a second
     * line.
     */
    void jobsPage() { click("☰"); click("Kundenlisten\n"); }

    void newList(String customer, String address, String date) {
        click("Neue Kundenliste anlegen");
        type("Kunde oder Auftrag", customer);
        type("Straße", address);
        type("Termin", date);
        press(OK);
    }

    /**
     * Returns null when no list has that customer.
     */
    static JSONArray items(String customer) throws Exception {
        JSONArray jobs = state().getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++)
            if (jobs.getJSONObject(i).getString("customer").equals(customer)) return jobs.getJSONObject(i).getJSONArray("items");
        return null;
    }

    /**
     * Returns 0 both for a missing code and for an item whose quantity is zero.
     */
    static int stockQty(String code) throws Exception {
        JSONArray stock = state().getJSONArray("stock");
        for (int i = 0; i < stock.length(); i++) if (stock.getJSONObject(i).getString("code").equals(code)) return stock.getJSONObject(i).getInt("qty");
        return 0;
    }

    @Test public void newListWithDatePickerAndChecks() throws Exception {
        putState(STOCK);
        start();
        jobsPage();
        click("Neue Kundenliste anlegen");
        // Saving without a customer must set an error on the field and leave the dialog open.
        press(OK);
        assertNotNull(field("Kunde oder Auftrag").getError());
        type("Kunde oder Auftrag", "Müller GmbH");
        // An impossible day in February is refused on the date field.
        type("Termin", "2026-02-30");
        press(OK);
        assertNotNull(field("Termin").getError());
        click("Datum wählen");
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePicker months start at 0, so month index 2 is March and the field then shows the
        // 14th of March.
        picker.updateDate(2026, 2, 14);
        press(OK);
        assertEquals("2026-03-14", field("Termin").getText().toString());
        type("Ticketnummer", "T-42");
        press(OK);
        JSONObject job = state().getJSONArray("jobs").getJSONObject(0);
        // A newly saved list becomes the active one and takes the vehicle's plate.
        assertEquals(job.getString("id"), state().getString("active"));
        assertEquals("2026-03-14", job.getString("planned_for"));
        assertEquals("AB C 1", job.getString("plate"));
        assertTrue(page().contains("Aktiv: Müller GmbH · T-42"));
    }

    @Test public void bookingScanTypeUndoSelectAndSwitchDuringScan() throws Exception {
        putState(STOCK);
        start();
        jobsPage();
        newList("Alpha", "", "");
        newList("Beta", "", "");
        // With two lists, the first such button belongs to Alpha, so Alpha becomes the active
        // list.
        click("Für Scans auswählen");
        assertTrue(page().contains("Aktiv: Alpha"));
        click("Einzelnen Barcode scannen");
        // A lowercase scan with a space still books RD1, and the scan is routed through
        // ScanActivity.
        Intent scan = scanned("rd 1");
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        click("Barcode manuell eingeben");
        type(0, "4260");
        press(OK);
        // RD1 and one piece of 4260 are booked, so 4260 drops from 9 to 8.
        assertEquals(2, items("Alpha").length());
        assertEquals(8, stockQty("4260"));
        click("Barcode manuell eingeben");
        type(0, "RD99");
        press(OK);
        assertTrue(screen().startsWith("Nicht im Fahrzeugbestand"));
        press(OK);
        // Undoing the last booking returns that one piece, bringing 4260 back to 9.
        click("1 Stück in den Fahrzeugbestand zurück");
        assertEquals(9, stockQty("4260"));
        click("Einzelnen Barcode scannen");
        // The scanner is opened first and Beta is selected while it is out. The late result must
        // not be booked into Beta, so RD2 stays in stock.
        click("Für Scans auswählen");
        assertTrue(page().contains("Aktiv: Beta"));
        scanned("RD2");
        assertTrue(screen().startsWith("Kundenliste gewechselt"));
        assertEquals(0, items("Beta").length());
        assertEquals(1, stockQty("RD2"));
    }

    @Test public void takeSeveralFromStockWithSearchAndQuantity() throws Exception {
        putState(STOCK);
        start();
        jobsPage();
        newList("Alpha", "", "");
        click("Aus Fahrzeugbestand übernehmen");
        android.widget.ListView list = views(root(), android.widget.ListView.class).get(0);
        // Each pair is a query and the expected first lines of all hits joined together. Maker and
        // bin text are searched, and every term must match, so "switch blau" finds nothing.
        for (String[] search : new String[][] {{"zyxel", "Router"}, {"kiste blau", "Router"}, {"switch blau", ""}, {"patch", "Patchkabel"}}) {
            type("Bezeichnung", search[0]);
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < list.getCount(); i++) names.append(list.getItemAtPosition(i).toString().split("\n")[0]);
            assertEquals(search[0], search[1], names.toString());
        }
        // Ticks Patchkabel, the only hit of the last query. Switch is then ticked under another
        // filter, and both ticks survive clearing the search.
        tick(0);
        type("Bezeichnung", "switch");
        tick(0);
        type("Bezeichnung", "");
        assertTrue(screen().contains("4 Treffer · 2 ausgewählt"));
        press(OK);
        // A quantity of 10 exceeds the 9 in stock and is refused; 3 leaves 6, while the asset RD2
        // leaves stock entirely.
        type("Stückzahl", "10");
        press(OK);
        assertNotNull(field("Stückzahl").getError());
        type("Stückzahl", "3");
        press(OK);
        assertEquals(6, stockQty("4260"));
        assertEquals(0, stockQty("RD2"));
        assertEquals(2, items("Alpha").length());
    }

    @Test public void closeViewAndDeleteLists() throws Exception {
        putState(STOCK);
        start();
        jobsPage();
        newList("Alpha", "", "");
        click("Barcode manuell eingeben");
        type(0, "RD1");
        press(OK);
        // Closing the list asks for a recipient address. After confirming, the page reports the
        // mail as unconfirmed and RD1 stays out of stock.
        click("Abschließen und Materialliste mailen");
        assertTrue(screen().contains("Empfängeradresse"));
        press(OK);
        assertTrue(page().contains("E-Mail noch nicht bestätigt"));
        assertEquals(0, stockQty("RD1"));
        click("Materialliste ansehen");
        assertTrue(screen().contains("Firewall | RD1"));
        press(OK);
        newList("Beta", "", "");
        click("Barcode manuell eingeben");
        type(0, "RD2");
        press(OK);
        // Deleting an open list puts its booked item back, so RD2 returns to 1. Deleting the
        // closed list does not restore RD1.
        click("Offene Liste löschen");
        press(OK);
        assertEquals(1, stockQty("RD2"));
        click("Abgeschlossene Liste löschen");
        press(OK);
        assertEquals(0, state().getJSONArray("jobs").length());
        assertEquals(0, stockQty("RD1"));
    }

    @Test public void editAddressAndNavigationChooser() throws Exception {
        putState(STOCK);
        start();
        jobsPage();
        newList("Alpha", "", "");
        click("Adresse und Termin bearbeiten");
        type("Straße", "Hauptstr. 1, 10115 Berlin");
        type("Termin", "2026-05-01");
        press(OK);
        assertTrue(page().contains("Geplant: 2026-05-01"));
        // Each row holds a menu label, the package the intent must target and its URL prefix; the
        // address must appear URL-encoded with %20.
        String[][] choices = {{"Google Maps", "com.google.android.apps.maps", "https://www.google.com/maps/dir/"}, {"Waze", "com.waze", "https://waze.com/ul"}};
        for (String[] choice : choices) {
            click("Navigation öffnen");
            choose(choice[0]);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(choice[1], started.getPackage());
            assertTrue(started.getDataString().startsWith(choice[2]) && started.getDataString().contains("Hauptstr.%201"));
        }
        click("Navigation öffnen");
        // Any other map app is reached through a system chooser that wraps a geo: query.
        choose("Andere Karten-App");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString().startsWith("geo:0,0?q=Hauptstr."));
        click("Navigation öffnen");
        choose("Adresse kopieren");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hauptstr. 1, 10115 Berlin", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void dailyTourOrderIsKeptAndLongToursSplit() throws Exception {
        putState(STOCK);
        start();
        jobsPage();
        String day = java.time.LocalDate.now().toString();
        // Creates five lists for today and one for tomorrow. Only today's lists enter the tour,
        // numbered in creation order. Each route link covers at most four addresses, so five
        // addresses give the ranges 1 to 4 and 5 to 5.
        for (int i = 1; i <= 5; i++) newList("Kunde " + i, "Weg " + i + ", Berlin", day);
        newList("Morgen", "Weg 9", java.time.LocalDate.now().plusDays(1).toString());
        click("Tagestour");
        assertTrue(screen().contains("1. Kunde 1\n"));
        assertTrue(!screen().contains("Morgen"));
        assertTrue(screen().contains("Google Maps · Adressen 1 bis 4") && screen().contains("Google Maps · Adressen 5 bis 5"));
        // The second "Nach oben" lifts Kunde 2 above Kunde 1. The third "Nach unten" then lowers
        // Kunde 3 below Kunde 4, giving the order 2, 1, 4, 3, 5.
        click("Nach oben", 1);
        click("Nach unten", 2);
        assertTrue(screen().contains("1. Kunde 2\n") && screen().contains("2. Kunde 1\n") && screen().contains("3. Kunde 4\n"));
        dismissAll();
        // Reopening the tour shows the same order, so the order was stored.
        click("Tagestour");
        assertTrue(screen().contains("1. Kunde 2\n") && screen().contains("3. Kunde 4\n") && screen().contains("4. Kunde 3\n"));
        click("Google Maps · Adressen 1 bis 4");
        Intent route = shadowOf(app).getNextStartedActivity();
        // The route for the first four stops ends at the fourth stop, Weg 3, and passes Weg 2 as a
        // waypoint.
        assertTrue(route.getDataString().contains("destination=Weg%203") && route.getDataString().contains("waypoints=Weg%202"));
    }

    @Test public void warehouseReturnIdentifiesExactlyOneItem() throws Exception {
        putState(STOCK);
        start();
        click("☰");
        click("Zurück ans Lager\n");
        // RD99 was never in stock and SN-77 fits two items, so both scans are refused.
        for (String refused : new String[]{"RD99", "SN-77"}) {
            click("Rückgabe scannen");
            scanned(refused);
            assertTrue(screen().startsWith("Nicht ausgebucht"));
            press(OK);
        }
        // Each row holds the scanned text and the stock code it must resolve to; a serial with an
        // "S/N: " prefix finds RD3.
        String[][] scans = {{"RD1", "RD1"}, {"4260", "4260"}, {"S/N: R-9", "RD3"}};
        for (String[] scan : scans) {
            click("Rückgabe scannen");
            scanned(scan[0]);
            if (scan[0].equals("4260")) { type("Stückzahl", "4"); }
            press(OK);
            // A return removes the item from the vehicle, so assets drop to 0 and the bulk article
            // drops from 9 to 5.
            assertEquals(scan[0], scan[0].equals("4260") ? 5 : 0, stockQty(scan[1]));
        }
        // RD2, which shares the refused serial, is left untouched.
        assertEquals(1, stockQty("RD2"));
    }
}
