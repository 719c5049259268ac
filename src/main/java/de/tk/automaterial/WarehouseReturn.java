/*
 * Resolves a scanned code to exactly one entry in a vehicle's stock and books units out of it.
 * identify applies one match rule per entry: bulk entries by code, manufacturer number or derived
 * GTIN, RD inventory numbers by exact code, single devices by label, serial or MAC. book
 * re-identifies and requires the match to still carry the expected code before calling
 * Inventory.removeUnits.
 */
package de.tk.automaterial;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class WarehouseReturn {
  static JSONObject identify(JSONArray units, String raw, String format)
      throws IOException {
    // Null becomes empty and is rejected like an empty scan; codes over 256 characters are
    // refused.
    String code = raw == null ? "" : raw.trim();
    if (code.isEmpty() || code.length() > 256)
      throw new IOException("Kein gültiger Barcode oder QR-Code.");
    String rd = Inventory.rd(code);
    // RD followed by 1 to 32 digits is an inventory number, so serial and MAC are not extracted.
    boolean fixed = rd.matches("RD[0-9]{1,32}");
    boolean product = DeviceCodes.productFormat(format);
    String serial = fixed || product ? null
        : DeviceCodes.metadata("serial", code);
    String mac = fixed || product ? null
        : DeviceCodes.metadata("mac", code);
    String gtin = DeviceCodes.gtin(code);
    JSONObject found = null;
    for (int i = 0; i < units.length(); i++) {
      JSONObject item = units.optJSONObject(i);
      if (item == null) continue;
      String stored = item.optString("code");
      boolean match;
      if (Inventory.bulk(item)) {
        String manufacturer = item.optString("manufacturer");
        // Inventory numbers never match bulk entries.
        match = !fixed && (code.equals(stored) || code.equals(manufacturer)
            || !gtin.isEmpty()
                && (gtin.equals(stored) || gtin.equals(manufacturer)));
      } else if (fixed) {
        match = rd.equals(stored);
      } else {
        // Product-format scans and unassigned stored codes never match by label.
        boolean label = !product && !Inventory.unassigned(stored)
            && code.equals(stored);
        boolean serialMatch = serial != null && serial.equals(
            item.optString("serial"));
        boolean macMatch = mac != null && mac.equalsIgnoreCase(
            item.optString("mac"));
        match = label || serialMatch || macMatch;
      }
      if (!match) continue;
      // A second match fails the scan instead of picking the first entry.
      if (found != null) {
        throw new IOException("Der Code passt zu mehreren Positionen. "
            + "Bei Geräten bitte das Inventaretikett oder eine "
            + "eindeutige Seriennummer scannen.");
      }
      found = item;
    }
    if (found == null) {
      throw new IOException("Kein passender Artikel im Fahrzeug. Bei "
          + "Einzelgeräten das Inventaretikett, die gespeicherte "
          + "Seriennummer oder MAC scannen, nicht die Modell-EAN.");
    }
    return found;
  }

  static void book(JSONArray units, String raw, String format,
      String trusted, int amount) throws Exception {
    JSONObject item = identify(units, raw, format);
    // Guards against stock that changed between the first scan and the booking.
    if (!trusted.equals(item.optString("code")))
      throw new IOException(
          "Der Bestand hat sich geändert. Bitte nochmals scannen.");
    // Single devices are booked one per scan.
    if (!Inventory.bulk(item) && amount != 1)
      throw new IOException(
          "Für jedes Einzelgerät bitte sein eigenes Etikett scannen.");
    Inventory.removeUnits(units, trusted, amount);
  }
}
