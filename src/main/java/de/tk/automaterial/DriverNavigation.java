/*
 * Lists the dashboard's six work areas, each with a short key, a title and a description line.
 * forKey finds an area by key and falls back to STOCK for an unknown or null key.
 */
package de.tk.automaterial;

/** Work areas of the driver dashboard. */
enum DriverNavigation
{
    STOCK("Bestand", "Bestand",
            "Fahrzeugbestand und Fahrzeugeinstellungen"),

    CUSTOMERS("Einsatz", "Kundenlisten",
            "Kundeneinsätze, Materiallisten und Tagestour"),

    LOADING("Laden", "Laden",
            "Vorgemerkte Touren und Packlisten"),

    RETURN("Lager", "Zurück ans Lager",
            "Rückgabe scannen und Fahrzeugbestand abbuchen"),

    SUPPLY("Nachschub", "Material & Sendungen",
            "Nachbestellungen und Paketnummern"),

    SERVER("Server", "Server",
            "Synchronisation, Verbindung und App-Updates");

    /**
     * Matched exactly, including case, by forKey.
     */
    final String key;

    final String title;

    final String description;

    DriverNavigation(String key, String title, String description)
    {
        this.key = key;
        this.title = title;
        this.description = description;
    }

    /**
     * Returns the first match in declaration order.
     */
    static DriverNavigation forKey(String key)
    {
        for (DriverNavigation area : values())
            if (area.key.equals(key))
                return area;

        return STOCK;
    }
}
