/*
 * Validates scanned inventory numbers and books one assigned single device from the vehicle stock
 * onto the active customer list. It changes the passed state JSON in place, and the caller
 * persists it. A changed active list or an invalid number throws. A duplicate, missing or
 * ineligible item returns an unbooked Booking carrying a message.
 */
package de.tk.automaterial;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class RdSeries {
    /**
     * Outcome of one scan: whether stock moved, and the status text to show.
     */
    static final class Booking {
        final boolean booked;
        final String text;

        Booking(boolean booked, String text) {
            this.booked = booked;
            this.text = text;
        }
    }

    static String normalize(String value) {
        // Null or overlong input yields "", which callers treat as not an inventory number.
        if (value == null || value.length() > 64) return "";
        String rd = Inventory.rd(value.trim());
        return RdLabel.rd(rd) ? rd : "";
    }

    static Booking book(JSONObject state, String listId, String rd) throws Exception {
        JSONObject active = JobBook.active(state);
        if (active == null || !listId.equals(active.optString("id"))) {
            throw new IOException("Die aktive Kundenliste hat sich ge\u00e4ndert. Serienscan bitte neu starten.");
        }
        if (!RdLabel.rd(rd)) {
            throw new IOException("Nur Inventaretiketten scannen.");
        }
        JSONArray list = active.getJSONArray("items");
        JSONArray stock = state.getJSONArray("stock");
        if (Inventory.index(list, rd) >= 0) {
            return new Booking(false, rd + " steht schon auf dieser Liste.");
        }
        int stockIndex = Inventory.index(stock, rd);
        if (stockIndex < 0) {
            return new Booking(false, rd + " ist nicht im Fahrzeugbestand.");
        }
        JSONObject item = stock.getJSONObject(stockIndex);
        if (Inventory.bulk(item) || Inventory.unassigned(item) || Inventory.qty(item) != 1) {
            return new Booking(false, rd + " ist kein zugewiesenes Einzelger\u00e4t.");
        }
        // The name is read before moveOne changes the stock array.
        String text = rd + " \u00b7 " + item.optString("name") + " gebucht";
        Inventory.moveOne(stock, list, rd);
        return new Booking(true, text);
    }
}
