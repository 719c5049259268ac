/*
 * Robolectric tests of the material and shipments page against a running Stub whose data holds one
 * vehicle with one shipment and a three-article catalog. supply builds that data, connects the app
 * with the stub's token and waits until the catalog is cached. fromCatalog then adds a catalog
 * article through the picker. Tests check the page text and the drafts and queue kept in prefs
 * through SupplySync.
 */
package de.tk.automaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import org.junit.After;
import org.junit.Test;

public class SupplyTest extends AppTest {
    static final int OK = DialogInterface.BUTTON_POSITIVE;
    /**
     * DATA leaves the outer object open so supply can append extra top-level fields, such as a row
     * limit, before the closing brace.
     */
    static final String DATA = "{\"vehicles\":[{\"token\":\"" + Stub.TOKEN + "\",\"plate\":\"AB C 1\",\"shipments\":["
        + "{\"kind\":\"site\",\"recipient\":\"Lager Ulm\",\"status\":\"delivered\",\"carrier\":\"DHL\",\"tracking\":\"00340434161094042557\",\"note\":\"Palette\"}]}],"
        + "\"catalog\":[{\"name\":\"Patchkabel Cat 6 3 m blau\",\"category\":\"Kabel\",\"code\":\"PK63B\"},"
        + "{\"name\":\"Patchkabel Cat 6 1 m gelb\",\"category\":\"Kabel\",\"code\":\"PK61G\"},"
        + "{\"name\":\"Kabelbinder 200 mm\",\"category\":\"Verbrauchsmaterial\",\"code\":\"KB200\"}]";
    Stub stub;

    /**
     * Stops the stub process after each test, and skips this when supply was never called and stub
     * is still null.
     */
    @After public void stop() { if (stub != null) stub.close(); }

    void supply(String extra) throws Exception {
        stub = new Stub(DATA + extra + "}");
        start();
        connect(stub.origin, Stub.TOKEN);
        online();
        page("Material & Sendungen");
        // Waiting for all three catalog entries keeps later picker searches from running against a
        // partial cache.
        waitFor(() -> SupplySync.cache(prefs(), "catalog").length() == 3);
    }

    void fromCatalog(String search, int row, String qty) {
        click("Artikel aus Katalog auswählen");
        type("Suchen", search);
        ListView list = views(root(), ListView.class).get(0);
        // Clicks the given row of the filtered list, and idle lets the quantity dialog appear
        // before the quantity is typed.
        list.performItemClick(null, row, row);
        idle();
        type("Stückzahl", qty);
        press(OK);
    }

    @Test public void catalogPickerManualArticleEditAndDelete() throws Exception {
        supply("");
        click("Artikel aus Katalog auswählen");
        type("Suchen", "cat6 3m blau");
        assertTrue(screen().contains("1 Artikel") && screen().contains("Patchkabel Cat 6 3 m blau"));
        dismissAll();
        // kb200 finds the article by its code. Quantities 40 and 60 of the same article merge into
        // one row of 100. 10001 alone is refused, and 9901 on top of the existing 100 is refused
        // as too many together.
        fromCatalog("kb200", 0, "40");
        fromCatalog("kabelbinder", 0, "10001");
        assertTrue(field("Stückzahl").getError() != null);
        dismissAll();
        fromCatalog("kabelbinder", 0, "60");
        fromCatalog("kabelbinder", 0, "9901");
        assertTrue(field("Stückzahl").getError().toString().startsWith("Zusammen höchstens"));
        dismissAll();
        click("Nicht im Katalog? Artikel manuell ergänzen");
        type("Artikelbezeichnung", "Spezialdübel");
        type("Stückzahl", "8");
        press(OK);
        assertTrue(page().contains("100 × Kabelbinder 200 mm · Bearbeiten") && page().contains("8 × Spezialdübel · Bearbeiten"));
        click("8 × Spezialdübel");
        type("Stückzahl", "12");
        press(OK);
        // Ticking the checkbox in the article's edit dialog deletes it, leaving only the manual
        // article, which has no code.
        click("100 × Kabelbinder");
        views(root(), android.widget.CheckBox.class).get(0).setChecked(true);
        press(OK);
        assertEquals("[{\"name\":\"Spezialdübel\",\"qty\":12}]", SupplySync.drafts(prefs()).toString());
    }

    @Test public void sendToDispoIsQueuedSentAndListed() throws Exception {
        supply("");
        fromCatalog("pk61g", 0, "5");
        click("An Dispo senden");
        type("Hinweis", "Bis Freitag");
        press(OK);
        // Sending moves the drafts into a queue, and the wait ends once the request shows as open
        // and the queue is empty.
        waitFor(() -> page().contains("Offen") && !SupplySync.has(prefs()));
        assertEquals(0, SupplySync.drafts(prefs()).length());
        // Requests are listed under today's UTC date in dd.MM.yyyy, and the detail shows the
        // status, the rows and the note.
        click(java.time.LocalDate.now(java.time.ZoneOffset.UTC).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " · Offen");
        assertEquals("Offen\n5 × Patchkabel Cat 6 1 m gelb\nBis Freitag", String.valueOf(org.robolectric.Shadows.shadowOf(dialog()).getMessage()));
    }

    @Test public void refusedRequestCanBeRetriedOrRecoveredAsDraft() throws Exception {
        // The stub accepts one row per request, so this two-row request is refused. Retrying fails
        // the same way, and recovering puts both rows back into drafts and empties the queue.
        supply(",\"max_request_rows\":1");
        fromCatalog("pk61g", 0, "5");
        fromCatalog("pk63b", 0, "2");
        click("An Dispo senden");
        press(OK);
        waitFor(() -> page().contains("Nachbestellung nicht übertragen: Zu viele Positionen."));
        click("Übertragung erneut versuchen");
        waitFor(() -> page().contains("Nachbestellung nicht übertragen: Zu viele Positionen."));
        click("Als Entwurf zurückholen");
        assertEquals(2, SupplySync.drafts(prefs()).length());
        assertTrue(!SupplySync.has(prefs()) && page().contains("An Dispo senden"));
    }

    @Test public void shipmentsListedAndTrackingCopied() throws Exception {
        supply("");
        // The delivered status is shown in words, with the carrier, tracking number and note on
        // separate lines.
        waitFor(() -> page().contains("Standort: Lager Ulm"));
        assertTrue(page().contains("Zugestellt laut Dispo\nDHL: 00340434161094042557\nPalette"));
        click("Sendungsnummer kopieren");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("00340434161094042557", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click("Jetzt aktualisieren");
    }
}
