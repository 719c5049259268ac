/*
 * Walks the drawer through each work area and checks that the drawer closes after every pick and
 * that the toolbar title and a typical label change. It then checks that Back with the drawer open
 * only closes the drawer without finishing the activity, and that recreating the activity keeps
 * the Server page.
 */
package de.tk.automaterial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationTest extends AppTest {
    @Test public void drawerOpensEachAreaBackClosesItRotationKeepsPage() {
        start();
        assertTrue(page().contains("Fahrzeugbestand\nBestand\n"));
        String[][] areas = {{"Kundenlisten", "Neue Kundenliste anlegen"}, {"Laden", "Laden"}, {"Zurück ans Lager", "Rückgabe scannen"},
            {"Material & Sendungen", "Material nachbestellen"}, {"Server", "Serveradresse und Schlüssel"}, {"Bestand", "Bestand live durchsuchen"}};
        for (String[] area : areas) {
            click("☰");
            assertTrue(page().contains("Arbeitsbereiche"));
            click(area[0] + "\n");
            assertFalse(page().contains("Arbeitsbereiche"));
            assertTrue(area[0] + ": " + page(), page().contains("Fahrzeugbestand\n" + area[0] + "\n") && page().contains(area[1]));
        }
        click("☰");
        app.onBackPressed();
        assertFalse(page().contains("Arbeitsbereiche"));
        assertFalse(app.isFinishing());
        click("☰");
        click("Server\n");
        // recreate() builds a new activity instance, so app is fetched again from the controller
        // before the page is read.
        controller.recreate();
        app = controller.get();
        idle();
        assertTrue(page().contains("Fahrzeugbestand\nServer\n"));
    }
}
