/*
 * Exercises MainActivity against Stub, a server at stub.origin over HTTPS fed with vehicle JSON:
 * connecting, setup QR codes, fleet invites, push and restore, background sync, update checks,
 * mail jobs, login codes, dispatch plans and product lookup. Each test builds a Stub from JSON
 * such as DATA, starts the app and connects with the stub's origin and token, and stop() closes
 * the stub afterwards. A second client is simulated with AutoSync.Credentials talking to the same
 * stub, so the server revision moves apart from the app's. Assertions read the page, alert texts,
 * preferences ("url", "token", "revision", "dirty") and the stored state JSON.
 */
package de.tk.automaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class ServerTest extends AppTest {
    static final int OK = DialogInterface.BUTTON_POSITIVE;
    /**
     * Three vehicles: the one opened by Stub.TOKEN with plate "AB C 1", fleet vehicle Stub.FLEET
     * ("FL 1") at server revision 3 holding one RD5 router, and "FL 2" with no stored state; each
     * fleet vehicle has one invite. Tests append fields by cutting DATA's final brace.
     */
    static final String DATA = "{\"vehicles\":[{\"token\":\"" + Stub.TOKEN + "\",\"plate\":\"AB C 1\"},"
        + "{\"id\":\"" + Stub.FLEET + "\",\"token\":\"F0123456789012345678901234567890123\",\"plate\":\"FL 1\","
        + "\"revision\":3,\"state\":{\"stock\":[{\"code\":\"RD5\",\"name\":\"Router\",\"kind\":\"asset\",\"manufacturer\":\"\",\"qty\":1}],\"jobs\":[],\"active\":null,\"plate\":\"FL 1\"}},"
        + "{\"id\":\"fedcba9876543210fedcba9876543210\",\"token\":\"G0123456789012345678901234567890123\",\"plate\":\"FL 2\"}],"
        + "\"invites\":[{\"vehicle\":\"" + Stub.FLEET + "\",\"secret\":\"abcdefghijabcdefghijabcdefghijabcdefghij123\"},"
        + "{\"vehicle\":\"fedcba9876543210fedcba9876543210\",\"secret\":\"zbcdefghijabcdefghijabcdefghijabcdefghij123\"}]}";
    Stub stub;

    /**
     * Closes whatever stub the test left open; the loop in appUpdateCheckComparesVersionCodes
     * closes its own and sets the field to null at the end.
     */
    @After public void stop() { if (stub != null) stub.close(); }

    @Test public void serverAddressAndKeyAreCheckedAndStored() throws Exception {
        stub = new Stub(DATA);
        start();
        // A plain-http address is rejected with a hint about HTTPS and a too-short key with the
        // same "Eingaben prüfen" alert; only the third attempt is stored.
        connect(stub.origin.replace("https", "http"), Stub.TOKEN);
        assertTrue(alerted("Eingaben prüfen").contains("HTTPS-Adresse"));
        press(OK);
        connect(stub.origin + "/", "short");
        alerted("Eingaben prüfen");
        press(OK);
        connect(stub.origin + "/", Stub.TOKEN);
        // The trailing slash passed in is expected to be dropped before the address is stored.
        assertEquals(stub.origin, prefs().getString("url", ""));
        assertEquals(Stub.TOKEN, prefs().getString("token", ""));
        assertTrue(page().contains("Keine ausstehenden Änderungen."));
    }

    @Test public void setupQrConnects() throws Exception {
        stub = new Stub(DATA);
        start();
        page("Server");
        click("Einrichtungs-QR scannen");
        // The setup QR content from stub.printed is fed in as a scan result; the server address is
        // shown for confirmation and OK stores address and token.
        scanned(stub.printed("Einrichtungs-QR AB C 1"));
        assertTrue(screen().contains(stub.origin));
        press(OK);
        assertEquals(stub.origin, prefs().getString("url", ""));
        assertEquals(Stub.TOKEN, prefs().getString("token", ""));
    }

    @Test public void fleetInviteRedeemsOnceAndGuardsLocalData() throws Exception {
        stub = new Stub(DATA);
        start();
        page("Server");
        // link is the stub's invite for FL 1; neverPushed is built by hand as origin +
        // "/einladung/#" + vehicle id + "." + secret for FL 2, the vehicle with no stored state.
        String link = stub.printed("Einladung"), neverPushed = stub.origin + "/einladung/#fedcba9876543210fedcba9876543210.zbcdefghijabcdefghijabcdefghijabcdefghij123";
        click("Fahrzeug-Einladung einlösen");
        type(0, neverPushed);
        press(OK);
        // The first OK submits the link and the second confirms the next dialog before the result
        // alert.
        press(OK);
        assertEquals("Fahrzeug verbunden: FL 2", alerted("Fahrzeug-Einladung"));
        press(OK);
        page("Bestand");
        assertTrue(page().contains("Kennzeichen: FL 2"));
        page("Server");
        click("Fahrzeug-Einladung einlösen");
        type(0, link);
        press(OK);
        press(OK);
        assertEquals("Fahrzeug verbunden: FL 1", alerted("Fahrzeug-Einladung"));
        press(OK);
        // After redeeming FL 1 the stored address points at the vehicle path /v/<FLEET>, and its
        // server state (RD5) and revision 3 replace the local ones.
        assertEquals(stub.origin + "/v/" + Stub.FLEET, prefs().getString("url", ""));
        assertEquals("RD5", state().getJSONArray("stock").getJSONObject(0).getString("code"));
        assertEquals(3, prefs().getInt("revision", 0));
        page("Bestand");
        assertTrue(page().contains("1 Stück im Fahrzeug") && page().contains("vom Administrator zugewiesen"));
        page("Server");
        click("Fahrzeug-Einladung einlösen");
        type(0, link);
        press(OK);
        press(OK);
        // A second redemption of the same FL 1 link is refused as already used.
        assertTrue(alerted("Fahrzeug-Einladung").contains("bereits verwendet"));
        press(OK);
        click("Fahrzeug-Einladung einlösen");
        type(0, neverPushed);
        press(OK);
        // Returning to FL 2 now shows "Fahrzeugwechsel blockiert" right after the first OK, with
        // no confirmation step.
        assertEquals("Fahrzeugwechsel blockiert", String.valueOf(shadowOf(dialog()).getTitle()));
    }

    @Test public void pushConflictAndRestore() throws Exception {
        stub = new Stub(DATA);
        putState(StockTest.SHELF);
        start();
        connect(stub.origin, Stub.TOKEN);
        page("Bestand");
        click("Inventur auf Server sichern");
        assertTrue(alerted("Serverstatus").contains("gesichert"));
        press(OK);
        // The first push of the SHELF state succeeds and sets the local revision to 1.
        assertEquals(1, prefs().getInt("revision", 0));
        AutoSync.Credentials otherPhone = new AutoSync.Credentials(stub.origin, Stub.TOKEN);
        JSONObject newer = new JSONObject(AutoSync.EMPTY);
        // A second client writes an empty state on top of revision 1, so the server reaches
        // revision 2 while the app still holds 1.
        otherPhone.request("PUT", "/api/state", new JSONObject().put("revision", 1).put("state", newer), null);
        click("▸ Ohne Kiste");
        click("Gerät aus Bestand löschen");
        press(OK);
        click("Inventur auf Server sichern");
        alerted("Serverstatus");
        press(OK);
        // Pushing a local delete against the stale revision 1 conflicts; the page reports it and
        // keeps the local change.
        assertTrue(page().contains("Serverkonflikt. Lokale Änderungen bleiben erhalten."));
        page("Server");
        click("Serverstand wiederherstellen");
        press(OK);
        assertTrue(alerted("Serverstatus").contains("übernommen"));
        press(OK);
        assertEquals(0, state().getJSONArray("stock").length());
        // Restoring adopts the server's empty stock and revision 2 and leaves no pending changes.
        assertEquals(2, prefs().getInt("revision", 0));
        assertTrue(page().contains("Keine ausstehenden Änderungen."));
    }

    /**
     * Sets the plate through the stock page's "Kennzeichen" dialog; the sync tests rely on this
     * marking the state dirty.
     */
    void plate(String plate) {
        page("Bestand");
        click("Kennzeichen");
        type("Kfz-Kennzeichen", plate);
        press(OK);
    }

    @Test public void backgroundJobPushesAndLivePullShowsNewerState() throws Exception {
        stub = new Stub(DATA);
        start();
        connect(stub.origin, Stub.TOKEN);
        plate("AB C 2");
        assertTrue(prefs().getBoolean("dirty", false));
        var pending = context().getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs();
        // The local change schedules AutoSyncJob, expected as the first pending job.
        assertEquals(AutoSyncJob.class.getName(), pending.get(0).getService().getClassName());
        AutoSyncJob job = org.robolectric.Robolectric.setupService(AutoSyncJob.class);
        // The job is run by hand with parameters carrying the pending job's id; the other
        // constructor arguments are empty, null or false.
        android.app.job.JobParameters params = new android.app.job.JobParameters(null, null, pending.get(0).getId(),
            new android.os.PersistableBundle(), new android.os.Bundle(), null, 0, false, false, false, null, null, null);
        // onStartJob returning true means the work continues after the call, so the test polls
        // until the job reports itself finished; then dirty is false and revision is 1.
        assertTrue(job.onStartJob(params));
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertTrue(!prefs().getBoolean("dirty", true) && prefs().getInt("revision", 0) == 1);
        // A newer server state is derived from the local one with stock replaced by a single RD8
        // camera and written as a second client at revision 1, so the server reaches 2.
        JSONObject newer = state().put("stock", new org.json.JSONArray().put(new JSONObject("{\"code\":\"RD8\",\"name\":\"Kamera\",\"kind\":\"asset\",\"qty\":1}")));
        new AutoSync.Credentials(stub.origin, Stub.TOKEN).request("PUT", "/api/state", new JSONObject().put("revision", 1).put("state", newer), null);
        online();
        // Polls for up to 15 s of wall time: each round advances the main looper's clock by 4600
        // ms to run due work and sleeps 100 ms so work off the main thread can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!page().contains("1 Stück im Fahrzeug") && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4600));
            Thread.sleep(100);
        }
        assertTrue(page().contains("1 Stück im Fahrzeug"));
        assertEquals(2, prefs().getInt("revision", 0));
    }

    @Test public void appUpdateCheckComparesVersionCodes() throws Exception {
        String[][] cases = {{",\"app_version\":{\"versionCode\":2,\"version\":\"1.1\"}}", "Version 1.1 verfügbar"},
            {",\"app_version\":{\"versionCode\":1,\"version\":\"1.0\"}}", "Kein neueres Update"}, {"}", "Update nicht verfügbar"}};
        start();
        for (String[] test : cases) {
            // Each case swaps DATA's closing brace for a different top-level app_version, or none,
            // and starts a fresh stub.
            stub = new Stub(DATA.substring(0, DATA.length() - 1) + test[0]);
            connect(stub.origin, Stub.TOKEN);
            click("Auf App-Updates prüfen");
            alerted(test[1]);
            // Only versionCode 2 offers an update; confirming it opens the APK URL with ?v=2.
            if (test[1].startsWith("Version")) {
                press(OK);
                assertEquals(stub.origin + "/einladung/app.apk?v=2", shadowOf(app).getNextStartedActivity().getDataString());
            } else press(OK);
            stub.close();
        }
        // Every stub was closed in the loop, so stop() must find none.
        stub = null;
    }

    @Test public void mailProfilesStockAndListMails() throws Exception {
        stub = new Stub(DATA);
        putState(JobsTest.STOCK);
        start();
        page("Kundenlisten");
        // Two lists, Alpha with RD1 and Beta with RD2, are each finished with the mail option
        // before any server is connected.
        for (String customer : new String[]{"Alpha", "Beta"}) {
            click("Neue Kundenliste anlegen");
            type("Kunde oder Auftrag", customer);
            press(OK);
            click("Barcode manuell eingeben");
            type(0, customer.equals("Alpha") ? "RD1" : "RD2");
            press(OK);
            click("Abschließen und Materialliste mailen");
            press(OK);
        }
        page("Bestand");
        click("Fahrzeugbestand per E-Mail senden");
        // Without a recipient, mailing the stock is refused with "Empfänger fehlt".
        alerted("Empfänger fehlt");
        press(OK);
        connect(stub.origin, Stub.TOKEN);
        click("E-Mail-Empfänger und Listenformat");
        type("E-Mail-Empfänger", "kein@");
        press(OK);
        assertTrue(field("E-Mail-Empfänger").getError() != null);
        type("E-Mail-Empfänger", "dispo@firma.de");
        // Spinner position 1 selects the format stored as "pdf" below.
        views(root(), android.widget.Spinner.class).get(0).setSelection(1);
        press(OK);
        assertEquals("{\"recipient\":\"dispo@firma.de\",\"format\":\"pdf\"}", state().getJSONObject("mail_profiles").getJSONObject("ABC1").toString());
        page("Kundenlisten");
        // Index 1 picks the second list's send button.
        click("Materialliste per E-Mail senden", 1);
        press(OK);
        assertTrue(alerted("Serverstatus").contains("Materialliste zum Versand angenommen"));
        press(OK);
        // Server acceptance is shown apart from confirmation; the "not yet confirmed" note stays
        // until open mail jobs are checked.
        assertTrue(page().contains("Vom Mailserver angenommen") && page().contains("E-Mail noch nicht bestätigt"));
        click("Sichern und offene Mailaufträge prüfen");
        assertTrue(alerted("Serverstatus").contains("1 Materialliste(n) vom Mailserver angenommen"));
        press(OK);
        assertTrue(!page().contains("E-Mail noch nicht bestätigt"));
        page("Bestand");
        click("Fahrzeugbestand per E-Mail senden");
        press(OK);
        assertTrue(alerted("Serverstatus").contains("Bestandsliste zum Versand angenommen"));
        java.util.List<String> mails = stub.mails();
        // By now the stub holds three mails, the last being the stock list to the profile's
        // recipient as PDF.
        assertEquals(3, mails.size());
        assertTrue(mails.get(2).contains("To: dispo@firma.de") && mails.get(2).contains("application/pdf"));
        press(OK);
        click("Fahrzeugbestand per E-Mail senden");
        press(OK);
        // A repeat stock mail is answered as already sent and the stub still holds three mails.
        assertTrue(alerted("Serverstatus").contains("bereits versendet"));
        press(OK);
        assertEquals(3, stub.mails().size());
        page("Server");
        click("E-Mail-Empfänger und Listenformat");
        type("E-Mail-Empfänger", "");
        press(OK);
        // Clearing the recipient removes the vehicle's profile entry entirely.
        assertTrue(!state().getJSONObject("mail_profiles").has("ABC1"));
    }

    @Test public void loginCodeShowsOnlyAfterServerConfirms() throws Exception {
        stub = new Stub(DATA);
        start();
        connect(stub.origin, Stub.TOKEN);
        plate("AB C 1");
        page("Server");
        click("Browser-Login-Code erstellen");
        String message = alerted("Browser-Login · AB C 1");
        assertTrue(message.matches("[A-HJ-NP-Z2-9]{8}\\n\\nDer Code gilt 5 Minuten.*"));
        press(OK);
        stub.close();
        click("Browser-Login-Code erstellen");
        // With the stub closed no code can be confirmed, and "Code nicht eingerichtet" is shown
        // instead of a code.
        alerted("Code nicht eingerichtet");
    }

    /**
     * One vehicle for Stub.TOKEN with two plans, one dated today with an address and one with
     * neither, and a route for today: a customer stop at 08:00 with a note, then a hotel.
     */
    static String planned(String today) {
        return "{\"vehicles\":[{\"token\":\"" + Stub.TOKEN + "\",\"plate\":\"AB C 1\",\"plans\":["
            + "{\"id\":\"6f1c2b1e-0000-4000-8000-000000000001\",\"customer\":\"Bäckerei Kern\",\"ticket\":\"T-1\",\"planned_for\":\"" + today + "\",\"address\":\"Markt 1, Ulm\"},"
            + "{\"id\":\"6f1c2b1e-0000-4000-8000-000000000002\",\"customer\":\"Praxis Lang\",\"ticket\":\"T-2\",\"planned_for\":\"\",\"address\":\"\"}],"
            + "\"routes\":{\"" + today + "\":[{\"kind\":\"customer\",\"name\":\"Bäckerei Kern\",\"time\":\"08:00\",\"address\":\"Markt 1, Ulm\",\"note\":\"Hintereingang\"},"
            + "{\"kind\":\"hotel\",\"name\":\"Hotel Post\",\"time\":\"\",\"address\":\"Bahnhofstr. 2, Ulm\",\"note\":\"\"}]}}]}";
    }

    @Test public void plansImportAndDispoTourWithOfflineCacheAndAccessLoss() throws Exception {
        String today = java.time.LocalDate.now().toString();
        stub = new Stub(planned(today));
        start();
        connect(stub.origin, Stub.TOKEN);
        page("Kundenlisten");
        // Plans arrive after connecting, so the count in the button label is polled; importing the
        // first moves its address into a new job and lowers the count to 1.
        waitFor(() -> page().contains("Geplante Besuche übernehmen (2)"));
        assertTrue(page().contains("Bäckerei Kern · T-1 · " + today));
        click("Geplante Besuche übernehmen");
        tick(0);
        press(OK);
        assertEquals("Markt 1, Ulm", state().getJSONArray("jobs").getJSONObject(0).getString("address"));
        waitFor(() -> page().contains("Geplante Besuche übernehmen (1)"));
        click("Tagestour");
        assertTrue(screen().contains("1. Bäckerei Kern · T-1"));
        click("Geplante Tour der Dispo ansehen");
        waitFor(() -> screen().contains("Aktuell vom Server"));
        assertTrue(screen().contains("2. Hotel Post\nHotel / Übernachtung") && screen().contains("Kunde · 08:00 Uhr") && screen().contains("Hintereingang"));
        dismissAll();
        int port = Integer.parseInt(stub.origin.substring(stub.origin.lastIndexOf(':') + 1));
        stub.close();
        // Waits for the stub's process to end so the server is gone before the offline path is
        // tested and the port is free again.
        stub.process.waitFor();
        click("Tagestour");
        click("Geplante Tour der Dispo ansehen");
        waitFor(() -> screen().contains("Offline · auf dem Handy gespeicherte Tour"));
        assertTrue(screen().contains("2. Hotel Post"));
        dismissAll();
        // The same address now lists no vehicles, so the tour gives way to "Kein Zugriff" and the
        // cached tour preference is deleted.
        stub = new Stub("{\"vehicles\":[]}", port);
        click("Tagestour");
        click("Geplante Tour der Dispo ansehen");
        waitFor(() -> screen().contains("Kein Zugriff"));
        assertTrue(!screen().contains("Hotel Post") && !prefs().contains("dispo-itinerary-cache"));
    }

    @Test public void productLookupFillsOnlyEmptyFields() throws Exception {
        // The product key has a leading zero (14 digits) while the scan delivers the 13-digit EAN,
        // and the test expects a match.
        stub = new Stub(DATA.substring(0, DATA.length() - 1)
            + ",\"products\":{\"04006381333931\":{\"maker\":\"Acme\",\"model\":\"X1\",\"title\":\"Acme X1 Router\"}}}");
        start();
        connect(stub.origin, Stub.TOKEN);
        page("Bestand");
        click("Codes manuell eingeben");
        choose("Gerät mit Inventarnummer");
        type(0, "RD4711");
        press(OK);
        press(DialogInterface.BUTTON_NEGATIVE);
        type("Modell", "Eigenes Modell");
        click("EAN / UPC online erkennen");
        answer(android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("code", "4006381333931").putExtra("format", "EAN_13"));
        waitFor(() -> screen().contains("Vorschlag aus UPCitemdb: Acme X1"));
        assertEquals("Acme", field("Hersteller /").getText().toString());
        assertEquals("Eigenes Modell", field("Modell").getText().toString());
        // Only empty fields are filled: manufacturer and the first field get maker and title,
        // while the typed model stays.
        assertEquals("Acme X1 Router", field(0).getText().toString());
        click("EAN / UPC online erkennen");
        // An EAN-8 code missing from the table yields "Kein eindeutiger Treffer".
        answer(android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("code", "96385074").putExtra("format", "EAN_8"));
        waitFor(() -> screen().contains("Kein eindeutiger Treffer"));
    }
}
