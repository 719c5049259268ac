/*
 * Keeps the vehicle's material records inside one shared JSON database object: a catalog that maps
 * barcodes and barcode prefixes to model names, and arrays of positions, each a JSON object with a
 * code, a kind of asset or bulk and a quantity. Positions are found by code with index and changed
 * through putUnits, removeUnits and moveUnits, which merge only bulk rows and keep quantities
 * within limits. Devices without an inventory number carry an unassigned flag and must get a real
 * code through identify before they can move. folded and matches bring names and codes into one
 * search form, and groups sums quantities per folded name.
 */
package de.tk.automaterial;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Inventory {
    /**
     * Scanned code that model resolves to DEMO_MODEL when no exact catalog entry exists for it.
     */
    static final String DEMO_CODE = "QTC375820260701028";
    static final String DEMO_MODEL = "RDS FW3 · Firewall";

    /**
     * Returns the catalog stored in db, creating and attaching an empty one on first use so later
     * puts land in the database itself. Keys are prefixed a: for scanned barcodes, b: for manually
     * typed codes and p: for barcode prefixes.
     */
    static JSONObject catalog(JSONObject db) throws JSONException {
        JSONObject out = db.optJSONObject("catalog");
        if (out == null) {
            out = new JSONObject();
            db.put("catalog", out);
        }
        return out;
    }

    static String rd(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)RD[ -]*([0-9]{1,32})").matcher(s.trim());
        return (m.matches()) ? "RD" + m.group(1) : s;
    }

    /** Generates a placeholder code for a device that has no inventory number yet. */
    static String unassignedKey() {
        return "UNASSIGNED-" + java.util.UUID.randomUUID().toString();
    }

    /**
     * Recognizes codes built by unassignedKey; null gives false.
     */
    static boolean unassigned(String key) {
        return key != null && key.startsWith("UNASSIGNED-");
    }

    /**
     * Reads the stored flag rather than the code; a missing flag counts as assigned.
     */
    static boolean unassigned(JSONObject item) {
        return item.optBoolean("unassigned", false);
    }

    /**
     * Gives a single device its real inventory number. The device must be a non-bulk row in stock,
     * the new code must pass RdLabel.rd, and it may not be another stock code or sit in any open
     * customer list. Only after all checks are the code overwritten and the flag dropped, so a
     * failure changes nothing.
     */
    static void identify(JSONObject db, String from, String to) throws Exception {
        JSONArray stock = array(db, "stock");
        int index = index(stock, from);
        if (index < 0 || bulk(stock.getJSONObject(index))) {
            throw new java.io.IOException("Einzelgerät nicht im Bestand.");
        }
        if (!RdLabel.rd(to)) {
            throw new java.io.IOException("Bitte eine gültige Inventarnummer angeben.");
        }
        // Renaming to the same code skips the stock duplicate check but still fails if that code
        // is in an open list.
        if ((!from.equals(to) && index(stock, to) >= 0) || JobBook.inOpenJob(db, to)) {
            throw new java.io.IOException("Diese Inventarnummer steht bereits im Fahrzeugbestand oder in einer offenen Kundenliste.");
        }
        JSONObject item = stock.getJSONObject(index);
        item.put("code", to);
        item.remove("unassigned");
    }

    /**
     * Flags an item only when the manufacturer barcode, serial or MAC is non-empty, so the device
     * can still be told apart; otherwise it throws and leaves the item unchanged.
     */
    static void flagUnassigned(JSONObject item) throws Exception {
        if (item.optString("manufacturer").isEmpty() && item.optString("serial").isEmpty()
                && item.optString("mac").isEmpty()) {
            throw new java.io.IOException("Für ein Gerät ohne Inventarnummer bitte Herstellerbarcode, Seriennummer oder MAC eintragen.");
        }
        item.put("unassigned", true);
    }

    /**
     * Resolves a code to a model name. An exact a: or b: catalog entry wins first; scanned codes
     * then fall back to the demo code and finally to the longest p: prefix the code starts with,
     * so with p:40123 and p:4012345 stored, 4012345999 picks the second. Manual codes never use
     * prefixes, and an empty result means unknown.
     */
    static String model(JSONObject db, String raw, boolean manual) {
        if (raw.isEmpty()) return "";
        JSONObject cat = db.optJSONObject("catalog");
        String exact = (manual ? "b:" : "a:") + raw;
        if (cat != null && cat.has(exact)) return cat.optString(exact);
        if (!manual && raw.equals(DEMO_CODE)) return DEMO_MODEL;
        if (!manual && cat != null) {
            String model = "";
            String best = "";
            Iterator<String> keys = cat.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("p:") && key.length() > best.length()
                        && raw.startsWith(key.substring(2))) {
                    best = key;
                    model = cat.optString(key);
                }
            }
            return model;
        }
        return "";
    }

    /**
     * optJSONArray gives null when the key is absent, so callers rely on db already holding the
     * array.
     */
    static JSONArray array(JSONObject db, String name) { return db.optJSONArray(name); }

    /**
     * Linear scan returning the first row whose code equals the given one, or -1; putUnits keeps
     * one row per code, so for rows added through it the first match is the only one.
     */
    static int index(JSONArray arr, String code) {
        for (int i = 0; i < arr.length(); i++) {
            if (arr.optJSONObject(i).optString("code").equals(code)) return i;
        }
        return -1;
    }

    static JSONObject row(String code, String name, boolean bulk, String maker, int qty)
            throws JSONException {
        return new JSONObject().put("code", code).put("name", name)
                .put("kind", bulk ? "bulk" : "asset")
                .put("manufacturer", maker).put("qty", qty);
    }

    static boolean bulk(JSONObject r) { return "bulk".equals(r.optString("kind")); }
    /**
     * A row without qty counts as one unit, as single assets do.
     */
    static int qty(JSONObject r) { return r.optInt("qty", 1); }

    /**
     * Sums quantities over all rows, so a bulk row of 50 adds 50 and a row without qty adds 1.
     */
    static int count(JSONArray arr) {
        int sum = 0;
        for (int i = 0; i < arr.length(); i++) sum += qty(arr.optJSONObject(i));
        return sum;
    }

    /** Adds units to the target; only bulk positions with the same code are merged. */
    static void putUnits(JSONArray target, JSONObject item, int requested) throws Exception {
        int index = index(target, item.getString("code"));
        if (index < 0) {
            if (target.length() >= 4000) throw new java.io.IOException("Zu viele Positionen für diese Testversion.");
            // Reserializing makes a deep copy, so the target row stays independent of the source
            // object and later quantity changes on one do not reach the other.
            JSONObject copy = new JSONObject(item.toString());
            copy.put("qty", requested);
            target.put(copy);
            return;
        }
        JSONObject existing = target.getJSONObject(index);
        // Two rows with one code merge only if both are bulk; a second asset with an existing code
        // is refused.
        if (!bulk(item) || !bulk(existing)) {
            throw new java.io.IOException("Inventarnummer ist bereits vorhanden.");
        }
        // The limit is checked before writing, so a refused merge leaves the existing row as it
        // was; 9,990 plus 20 gives 10,010 and throws.
        int sum = qty(existing) + requested;
        if (sum > 10000) throw new java.io.IOException("Höchstens 10.000 Stück pro Artikel.");
        existing.put("qty", sum);
    }

    /** Normalizes case, whitespace, units, cable categories and decimal separators for search. */
    static String folded(String value) {
        // NFC composition first lets precomposed and decomposed umlauts compare equal. Then "Cat 6
        // Kabel 1.5 m" becomes "cat6 kabel 1,5m": lowercase, single spaces, no space between a
        // digit and mm, cm or m, no separator between cat and 5 to 8, and a comma between decimal
        // digits.
        String folded = java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFC);
        return folded.trim().toLowerCase(java.util.Locale.GERMAN)
                .replaceAll("\\s+", " ").replaceAll("(?<=\\d) +(?=(?:mm|cm|m)\\b)", "")
                .replaceAll("cat[ .-]*(?=[5-8])", "cat")
                .replaceAll("(?<=\\d)\\.(?=\\d)", ",");
    }

    /**
     * Every space-separated folded search term must occur in the folded text built from the item's
     * fields, its shelf place and cable label; an empty search matches every item.
     */
    static boolean matches(JSONObject item, String search) {
        String query = folded(search);
        if (query.isEmpty()) return true;
        StringBuilder text = new StringBuilder();
        for (String key : new String[] {"name", "code", "manufacturer", "maker",
                "model", "serial", "mac"}) {
            text.append(item.optString(key)).append(" ");
        }
        Shelf.Place place = Shelf.locate(item);
        text.append(place.category).append(" ").append(place.bin)
                .append(" ").append(Shelf.cableLabel(item));
        String haystack = folded(text.toString());
        String mac = item.optString("mac").replace(":", "")
                .toLowerCase(java.util.Locale.ROOT);
        for (String term : query.split(" ")) {
            // A term of 6 to 23 hex digits and separators also matches when its separator-free
            // form occurs in the MAC with colons removed, so aa-bb-cc finds 00:AA:BB:CC:DD:EE.
            boolean macMatch = term.matches("[0-9a-f.:-]{6,23}") && !mac.isEmpty()
                    && mac.contains(term.replaceAll("[.:-]", ""));
            if (!haystack.contains(term) && !macMatch) {
                return false;
            }
        }
        return true;
    }

    /**
     * One name group: the first spelling seen for its folded name and the summed quantity of all
     * its rows.
     */
    static final class Group {
        final String name;
        int qty;
        Group(String name) { this.name = name; }
    }

    /**
     * Rows whose names fold alike, such as "Cat 6 Kabel" and "cat6  kabel", share one group, and
     * the TreeMap returns groups in German collation order of the folded key.
     */
    static List<Group> groups(List<JSONObject> items) {
        Map<String, Group> map = new TreeMap<>(
                java.text.Collator.getInstance(java.util.Locale.GERMAN));
        for (JSONObject item : items) {
            String name = item.optString("name");
            String key = folded(name);
            Group group = map.get(key);
            if (group == null) {
                group = new Group(name);
                map.put(key, group);
            }
            group.qty += qty(item);
        }
        return new ArrayList<>(map.values());
    }

    /**
     * The full quantity deletes the row, less lowers qty, and zero, negative or too many units
     * throw without change.
     */
    static void removeUnits(JSONArray arr, String code, int requested) throws Exception {
        int i = index(arr, code);
        if (i < 0) throw new java.io.IOException("Position wurde nicht im Bestand gefunden.");
        JSONObject item = arr.getJSONObject(i);
        int have = qty(item);
        if (requested < 1 || requested > have) {
            throw new java.io.IOException("Menge liegt nicht im verfügbaren Bestand.");
        }
        if (requested == have) {
            arr.remove(i);
        } else {
            item.put("qty", have - requested);
        }
    }

    /** Verifies all positions first, then removes them in place. */
    static void removePositions(JSONArray target, String[] codes) throws Exception {
        for (String code : codes) {
            if (index(target, code) < 0) {
                throw new java.io.IOException("Mindestens eine Position ist nicht mehr im Bestand.");
            }
        }
        // Each index is looked up again because earlier removals shift positions; a code listed
        // twice is removed once and then skipped.
        for (String code : codes) {
            int index = index(target, code);
            if (index >= 0) {
                target.remove(index);
            }
        }
    }

    /**
     * Moves a single unit, which takes an asset row of quantity 1 out of the source entirely.
     */
    static void moveOne(JSONArray source, JSONArray target, String code) throws Exception {
        moveUnits(source, target, code, 1);
    }

    /**
     * Checks that the row exists, is assigned and holds enough units. Adding to the target comes
     * first, so if putUnits refuses a duplicate asset or a limit the source is untouched; the
     * removal that follows passes the same checks already made.
     */
    static void moveUnits(JSONArray source, JSONArray target, String code, int requested)
            throws Exception {
        int index = index(source, code);
        if (index < 0) throw new java.io.IOException("Barcode ist nicht im Ausgangsbestand.");
        JSONObject item = source.getJSONObject(index);
        if (unassigned(item)) {
            throw new java.io.IOException("Bitte zuerst eine Inventarnummer zuweisen.");
        }
        if (requested < 1 || requested > qty(item)) {
            throw new java.io.IOException("Menge liegt nicht im verfügbaren Bestand.");
        }
        putUnits(target, item, requested);
        removeUnits(source, code, requested);
    }

    /** Stores an optional barcode-prefix mapping and an exact barcode mapping. */
    static void remember(JSONObject db, String code, String name, boolean manual, String prefix)
            throws Exception {
        JSONObject cat = catalog(db);
        if (!prefix.isEmpty()) {
            // A prefix is allowed only for scanned codes and must be at least 5 characters,
            // shorter than the code and its start, like 40123 for 4012345678901.
            if (manual || prefix.length() < 5 || prefix.length() >= code.length()
                    || !code.startsWith(prefix)) {
                throw new java.io.IOException("Präfix muss der Anfang des Herstellerbarcodes sein (mindestens 5 Zeichen).");
            }
            // Saving the same prefix again for the same model is accepted; a different model is
            // refused.
            String old = cat.optString("p:" + prefix);
            if (!old.isEmpty() && !old.equals(name)) {
                throw new java.io.IOException("Dieses Präfix ist bereits einem anderen Modell zugeordnet.");
            }
            cat.put("p:" + prefix, name);
        }
        // The exact mapping replaces any earlier name for that code without a check.
        if (!code.isEmpty()) cat.put((manual ? "b:" : "a:") + code, name);
        // The limit counts catalog keys of all kinds, including the ones just written.
        if (cat.length() > 8000) throw new java.io.IOException("Artikelkatalog ist voll.");
    }
}
