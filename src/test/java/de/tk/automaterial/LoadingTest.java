/*
 * Runs the loading, checked-list and dispo-pairing flows against a Stub server seeded with DATA,
 * using the shared UI helpers. Every test calls connected() first. It starts the app, saves the
 * server address and key, restores the server state onto the phone and marks the network as
 * validated, so syncs run live. stop() closes the stub after each test. Network work runs on
 * threads, so the assertions wait through waitFor or alerted instead of checking at once.
 */
package de.tk.automaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class LoadingTest extends AppTest {
    static final int OK = DialogInterface.BUTTON_POSITIVE;
    /**
     * 32-character ids: one for a regular tour and one for a checked list.
     */
    static final String TOUR = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa1", CHECKED = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa2";
    static final String ROW_SWITCH = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb1", ROW_CABLE = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb2", ROW_AP = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb3";
    /**
     * Tour Ulm holds 1 + 5 + 1 = 7 pieces. The switch and the access point share manufacturer
     * 4011, which makes that code ambiguous. The checked list holds 3 Dübel and 1 Kamera, and the
     * dispo entry carries the same plate.
     */
    static final String DATA = "{\"vehicles\":[{\"token\":\"" + Stub.TOKEN + "\",\"plate\":\"AB C 1\","
        + "\"state\":{\"stock\":[],\"jobs\":[],\"active\":null,\"plate\":\"AB C 1\"},\"tours\":["
        + "{\"id\":\"" + TOUR + "\",\"title\":\"Tour Ulm\",\"rows\":["
        + "{\"id\":\"" + ROW_SWITCH + "\",\"name\":\"Switch\",\"code\":\"RD10\",\"manufacturer\":\"4011\",\"serial\":\"SW1\",\"kind\":\"asset\",\"qty\":1},"
        + "{\"id\":\"" + ROW_CABLE + "\",\"name\":\"Patchkabel\",\"code\":\"4260\",\"manufacturer\":\"\",\"serial\":\"\",\"kind\":\"bulk\",\"qty\":5},"
        + "{\"id\":\"" + ROW_AP + "\",\"name\":\"Access Point\",\"code\":\"RD11\",\"manufacturer\":\"4011\",\"serial\":\"AP1\",\"kind\":\"asset\",\"qty\":1}]},"
        + "{\"id\":\"" + CHECKED + "\",\"title\":\"Prüfliste\",\"checked\":true,\"rows\":["
        + "{\"id\":\"bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb4\",\"name\":\"Dübel\",\"code\":\"4711\",\"manufacturer\":\"\",\"serial\":\"\",\"kind\":\"bulk\",\"qty\":3},"
        + "{\"id\":\"bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb5\",\"name\":\"Kamera\",\"code\":\"RD12\",\"manufacturer\":\"\",\"serial\":\"\",\"kind\":\"asset\",\"qty\":1}]}]}],"
        + "\"dispo\":[{\"secret\":\"" + "c".repeat(64) + "\",\"plate\":\"AB C 1\"}]}";
    Stub stub;

    @After public void stop() { if (stub != null) stub.close(); }

    void connected() throws Exception {
        stub = new Stub(DATA);
        start();
        connect(stub.origin, Stub.TOKEN);
        page("Server");
        // Restoring copies the server's stored state onto the phone. It needs a confirmation and
        // ends with a status alert that must be dismissed.
        click("Serverstand wiederherstellen");
        press(OK);
        alerted("Serverstatus");
        press(OK);
        online();
    }

    static int stock(String code) {
        JSONArray stock;
        try { stock = state().getJSONArray("stock"); } catch (Exception unreadable) { throw new AssertionError(unreadable); }
        // Returns 0 when the code is absent.
        for (int i = 0; i < stock.length(); i++) if (stock.optJSONObject(i).optString("code").equals(code)) return stock.optJSONObject(i).optInt("qty");
        return 0;
    }

    @Test public void toursScansQueueSyncAndArriveInStock() throws Exception {
        connected();
        page("Laden");
        // Nothing is loaded yet: 0 of the 7 pieces.
        waitFor(() -> page().contains("Tour Ulm · 0/7 geladen"));
        click("Alle Touren anzeigen");
        choose("Tour Ulm");
        waitFor(() -> page().contains("Vorgemerkt · 0/5 · Patchkabel · 4260"));
        click("Gerät oder Artikel scannen");
        scanned("rd 10");
        // The test also waits for loading_pull_needed to clear, so the server's reply has been
        // pulled before stock is checked.
        waitFor(() -> page().contains("Geladen: Switch") && !prefs().getBoolean("loading_pull_needed", false));
        assertEquals(1, stock("RD10"));
        click("Barcode eingeben");
        // 4011 is the manufacturer on two rows, so the app asks for the packing-list QR instead of
        // picking one.
        type(0, "4011");
        press(OK);
        assertTrue(alerted("Mehrdeutiger Barcode").contains("Packlisten-QR"));
        press(OK);
        click("Barcode eingeben");
        type(0, "9999");
        press(OK);
        alerted("Nicht auf der Packliste");
        press(OK);
        // Books 4 of the 5 cables directly on the server, without the app, so only 1 stays open.
        new AutoSync.Credentials(stub.origin, Stub.TOKEN).request("POST", "/api/loading/confirm",
            new JSONObject().put("tour", TOUR).put("code", "4260").put("qty", 4).put("id", LoadSync.id()), null);
        click("Barcode eingeben");
        type(0, "4260");
        press(OK);
        // The 3 is stored in the queue first and then rejected by the server, which names the 1
        // still open. A resend gets the same answer, and removing the rejected scan empties the
        // queue.
        type(0, "3");
        press(OK);
        assertTrue(page().contains("1 Scan(s) zur Übertragung gespeichert."));
        waitFor(() -> page().contains("Mehr als die offene Menge (1)."));
        click("Erneut übertragen");
        waitFor(() -> page().contains("Mehr als die offene Menge (1)."));
        click("Abgelehnten Scan entfernen");
        press(OK);
        assertEquals(0, LoadSync.queued(prefs()));
        click("QR-Code von Packliste scannen");
        // The row QR names the tour and the cable row. Confirming loads the open remainder, so the
        // row reaches 5/5 and stock shows 5, counting the 4 booked on the server.
        scanned("FZLOAD1:" + TOUR + ":" + ROW_CABLE);
        press(OK);
        waitFor(() -> page().contains("Geladen: Patchkabel") && !prefs().getBoolean("loading_pull_needed", false));
        waitFor(() -> page().contains("Geladen · 5/5 · Patchkabel"));
        assertEquals(5, stock("4260"));
    }

    @Test public void checkedListUnlocksByPlateAndBooksMatchingRound() throws Exception {
        connected();
        page("Laden");
        click("Prüfladeliste per QR öffnen");
        // The plate travels base64url-encoded in the QR, and "XY1" does not match the vehicle.
        scanned("FZPACK2:" + CHECKED + ":" + Base64.getUrlEncoder().encodeToString("XY1".getBytes(StandardCharsets.UTF_8)));
        alerted("Falsches Kennzeichen");
        press(OK);
        click("Prüfladeliste per QR öffnen");
        // Unpadded "ABC1" is accepted for plate "AB C 1", so padding and spaces do not decide the
        // match.
        scanned("FZPACK2:" + CHECKED + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString("ABC1".getBytes(StandardCharsets.UTF_8)));
        waitFor(() -> page().contains("Kennzeichen: AB C 1"));
        click("Mehrere Stück eines Artikels scannen");
        type("Stückzahl", "3");
        press(OK);
        scanned("4711");
        // RD12 is on the list and XY-000 is not; one foreign scan fails the round.
        for (String code : new String[]{"RD12", "XY-000"}) {
            click("Material scannen · 1 Stück");
            scanned(code);
        }
        click("Prüfrunde abschließen");
        assertTrue(alerted("Prüfrunde").startsWith("Prüfrunde nicht bestanden"));
        press(OK);
        click("Material scannen · 1 Stück");
        scanned("RD12");
        // Discarding clears every scan of the round, including the RD12 just added.
        click("Prüfrunde verwerfen");
        press(OK);
        assertTrue(!page().contains("Scans erfasst"));
        click("Mehrere Stück eines Artikels scannen");
        type("Stückzahl", "3");
        press(OK);
        scanned("4711");
        click("Material scannen · 1 Stück");
        scanned("RD12");
        assertTrue(page().contains("2 Scans erfasst."));
        click("Prüfrunde abschließen");
        // 3 Dübel plus 1 Kamera make 4 pieces, and the wait confirms they reach stock after the
        // server round trip.
        assertEquals("4 Stück bestätigt.", alerted("Prüfrunde"));
        press(OK);
        waitFor(() -> stock("4711") == 3);
        assertEquals(1, stock("RD12"));
    }

    @Test public void dispoPairingSendsScansAndKeepsFailedOneForResend() throws Exception {
        connected();
        String pairing = stub.printed("Dispo-Kopplung");
        page("Server");
        click("Dispo-Handy koppeln");
        choose("Kopplungscode einfügen");
        // A pairing code naming another server is refused even though it carries the right secret.
        type(0, "FZDISPO1:https://other.example#" + "c".repeat(64));
        press(OK);
        assertTrue(alerted("Kopplung fehlgeschlagen").contains("nicht vom verbundenen Server"));
        press(OK);
        click("Dispo-Handy koppeln");
        choose("QR-Code vom PC scannen");
        scanned(pairing);
        press(OK);
        scanned("RD4711");
        assertTrue(alerted("Am PC angekommen").contains("AB C 1 · RD4711"));
        press(DialogInterface.BUTTON_NEGATIVE);
        // The pairing is bound to the server origin, so the port is kept and the stub is restarted
        // on it later.
        int port = Integer.parseInt(stub.origin.substring(stub.origin.lastIndexOf(':') + 1));
        stub.close();
        // Waiting for the process to end makes sure the next send cannot reach the server.
        stub.process.waitFor();
        click("Für Dispo scannen");
        scanned("4260");
        alerted("Scan nicht bestätigt");
        press(OK);
        // After a failed send, the resend button replaces the scan button.
        assertTrue(page().contains("Letzten Dispo-Scan erneut senden") && !page().contains("Für Dispo scannen"));
        stub = new Stub(DATA, port);
        click("Letzten Dispo-Scan erneut senden");
        assertTrue(alerted("Am PC angekommen").contains("4260"));
        press(DialogInterface.BUTTON_NEGATIVE);
        click("Dispo-Kopplung am Handy beenden");
        assertTrue(!page().contains("Dispo-Scanner aktiv"));
    }
}
