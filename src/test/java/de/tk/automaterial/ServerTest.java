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
    static final String DATA = "{\"vehicles\":[{\"token\":\"" + Stub.TOKEN + "\",\"plate\":\"AB C 1\"},"
        + "{\"id\":\"" + Stub.FLEET + "\",\"token\":\"F0123456789012345678901234567890123\",\"plate\":\"FL 1\","
        + "\"revision\":3,\"state\":{\"stock\":[{\"code\":\"RD5\",\"name\":\"Router\",\"kind\":\"asset\",\"manufacturer\":\"\",\"qty\":1}],\"jobs\":[],\"active\":null,\"plate\":\"FL 1\"}},"
        + "{\"id\":\"fedcba9876543210fedcba9876543210\",\"token\":\"G0123456789012345678901234567890123\",\"plate\":\"FL 2\"}],"
        + "\"invites\":[{\"vehicle\":\"" + Stub.FLEET + "\",\"secret\":\"abcdefghijabcdefghijabcdefghijabcdefghij123\"},"
        + "{\"vehicle\":\"fedcba9876543210fedcba9876543210\",\"secret\":\"zbcdefghijabcdefghijabcdefghijabcdefghij123\"}]}";
    Stub stub;

    @After public void stop() { if (stub != null) stub.close(); }

    @Test public void serverAddressAndKeyAreCheckedAndStored() throws Exception {
        stub = new Stub(DATA);
        start();
        connect(stub.origin.replace("https", "http"), Stub.TOKEN);
        assertTrue(alerted("Eingaben prüfen").contains("HTTPS-Adresse"));
        press(OK);
        connect(stub.origin + "/", "short");
        alerted("Eingaben prüfen");
        press(OK);
        connect(stub.origin + "/", Stub.TOKEN);
        assertEquals(stub.origin, prefs().getString("url", ""));
        assertEquals(Stub.TOKEN, prefs().getString("token", ""));
        assertTrue(page().contains("Keine ausstehenden Änderungen."));
    }

    @Test public void setupQrConnects() throws Exception {
        stub = new Stub(DATA);
        start();
        page("Server");
        click("Einrichtungs-QR scannen");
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
        String link = stub.printed("Einladung");
        click("Fahrzeug-Einladung einlösen");
        type(0, link);
        press(OK);
        press(OK);
        assertEquals("Fahrzeug verbunden: FL 1", alerted("Fahrzeug-Einladung"));
        press(OK);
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
        assertTrue(alerted("Fahrzeug-Einladung").contains("bereits verwendet"));
        press(OK);
        click("Fahrzeug-Einladung einlösen");
        type(0, stub.origin + "/einladung/#fedcba9876543210fedcba9876543210.zbcdefghijabcdefghijabcdefghijabcdefghij123");
        press(OK);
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
        assertEquals(1, prefs().getInt("revision", 0));
        AutoSync.Credentials otherPhone = new AutoSync.Credentials(stub.origin, Stub.TOKEN);
        JSONObject newer = new JSONObject(AutoSync.EMPTY);
        otherPhone.request("PUT", "/api/state", new JSONObject().put("revision", 1).put("state", newer), null);
        click("▸ Ohne Kiste");
        click("Gerät aus Bestand löschen");
        press(OK);
        click("Inventur auf Server sichern");
        alerted("Serverstatus");
        press(OK);
        assertTrue(page().contains("Serverkonflikt. Lokale Änderungen bleiben erhalten."));
        page("Server");
        click("Serverstand wiederherstellen");
        press(OK);
        assertTrue(alerted("Serverstatus").contains("übernommen"));
        press(OK);
        assertEquals(0, state().getJSONArray("stock").length());
        assertEquals(2, prefs().getInt("revision", 0));
        assertTrue(page().contains("Keine ausstehenden Änderungen."));
    }
}
