/*
 * Sorts a vehicle's stock items into places made of a category and a bin, so the app can list them
 * box by box, offer empty boxes and rename a box together with its items. locate gives every item
 * a place: a missing category comes from the cable check or the bulk flag, and a missing bin
 * becomes NO_BIN. known gathers the boxes in the state's "boxes" array plus the explicit places
 * found in "stock". bins groups items by the normalized key and sorts the groups, and changeBox
 * edits the same JSON in place. Cable detection and labels read the cable fields first and the
 * item name second.
 */
package de.tk.automaterial;

import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The vehicle's shelf: categories and boxes. An item's place is its stored category and
 * storage_bin; what is not set falls back to an automatic category and the bin "Ohne Kiste".
 */
final class Shelf {
    /**
     * Compared only after normalize, so a stored "ohne  Kiste" also counts as having no box.
     */
    static final String NO_BIN = "Ohne Kiste";
    static final String[] CATEGORIES = {"Geräte", "Kabel", "Verbrauchsmaterial"};
    /**
     * Matches "cat", optional spaces, dots or dashes, then a class from 5 to 8 with an optional
     * letter: "Cat.6a" gives group "6a", which is shown as "Cat 6a".
     */
    private static final Pattern CAT = Pattern.compile("(?i)\\bcat[ .-]*([5-8][a-z]?)\\b");
    /**
     * A number with a dot or comma decimal, then mm, cm or m: "2,5m" gives "2,5" and "m", which is
     * shown as "2,5 m".
     */
    private static final Pattern LENGTH = Pattern.compile("(?i)(\\d+(?:[.,]\\d+)?) *(mm|cm|m)\\b");
    /**
     * The letter lookarounds stop a colour from matching inside a longer word, so "Rotor" does not
     * yield "rot".
     */
    private static final Pattern COLOUR = Pattern.compile("(?iu)(?<![\\p{L}])(schwarz|weiß|weiss|grau|blau|rot|grün|gruen|gelb|orange|violett|lila|magenta|pink|rosa|braun|türkis|beige|silber)(?![\\p{L}])");

    static final class Place {
        final String category;
        final String bin;

        Place(String category, String bin) {
            this.category = category;
            this.bin = bin;
        }

        /**
         * Two places with equal keys are the same box, so "Kiste  Blau" and "kiste blau" collide;
         * the newline keeps category and bin apart.
         */
        String key() { return normalize(category) + "\n" + normalize(bin); }
    }

    static final class Bin {
        final Place place;
        final List<JSONObject> items = new ArrayList<>();
        /**
         * Sum of Inventory.qty over the items, not items.size(), so a bulk item with qty 9 adds 9.
         */
        int count;

        Bin(Place place) { this.place = place; }
    }

    /**
     * Example: "  Kiste   Blau " becomes "kiste blau".
     */
    static String normalize(String text) {
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.GERMAN);
    }

    static Place locate(JSONObject item) {
        String category = item.optString("category").trim();
        String bin = item.optString("storage_bin").trim();
        // The cable test runs first, so a cable flagged as bulk lands in Kabel rather than
        // Verbrauchsmaterial.
        if (category.isEmpty()) category = isCable(item) ? "Kabel" : Inventory.bulk(item) ? "Verbrauchsmaterial" : "Geräte";
        return new Place(category, bin.isEmpty() ? NO_BIN : bin);
    }

    /** The place the item was given: its stored category and storage_bin, empty where none is stored. */
    static Place selected(JSONObject item) { return new Place(item.optString("category").trim(), item.optString("storage_bin").trim()); }

    private static boolean boxed(Place place) { return !normalize(place.bin).equals(normalize(NO_BIN)); }

    /** Boxes made by hand ("boxes") and every explicit place of a stock item, keyed by key(). */
    static Map<String, Place> known(JSONObject state) {
        // Boxes are added before stock, and putIfAbsent keeps the first entry, so a box's own
        // spelling wins over a stock place with the same key.
        Map<String, Place> out = new LinkedHashMap<>();
        JSONArray boxes = state.optJSONArray("boxes");
        for (int i = 0; boxes != null && i < boxes.length(); i++) {
            JSONObject box = boxes.optJSONObject(i);
            if (box != null) add(out, new Place(box.optString("category"), box.optString("bin")));
        }
        JSONArray stock = state.optJSONArray("stock");
        for (int i = 0; stock != null && i < stock.length(); i++) {
            JSONObject item = stock.optJSONObject(i);
            // Only items with an explicit field count. locate fills the other field, so an item
            // with just a category gets NO_BIN and add then drops it.
            if (item != null && (item.has("category") || item.has("storage_bin"))) add(out, locate(item));
        }
        return out;
    }

    private static void add(Map<String, Place> out, Place place) {
        // Unboxed places and places without a category, which can only come from "boxes", are
        // never listed.
        if (boxed(place) && !place.category.trim().isEmpty()) out.putIfAbsent(place.key(), place);
    }

    /** Groups the items by place, adds the empty known boxes on request, sorted by category and bin. */
    static List<Bin> bins(List<JSONObject> items, JSONObject state, boolean withEmpty) {
        Map<String, Bin> groups = new LinkedHashMap<>();
        for (JSONObject item : items) {
            Place place = locate(item);
            // The first item seen fixes the spelling that the group shows.
            Bin bin = groups.computeIfAbsent(place.key(), key -> new Bin(place));
            bin.items.add(item);
            bin.count += Inventory.qty(item);
        }
        // Known boxes only add empty groups; a group that already holds items keeps them.
        if (withEmpty) for (Place place : known(state).values()) groups.putIfAbsent(place.key(), new Bin(place));
        Collator collator = Collator.getInstance(Locale.GERMAN);
        List<Bin> out = new ArrayList<>(groups.values());
        // German collation on normalized text orders the groups by category, then by bin.
        out.sort((a, b) -> {
            int order = collator.compare(normalize(a.place.category), normalize(b.place.category));
            return order != 0 ? order : collator.compare(normalize(a.place.bin), normalize(b.place.bin));
        });
        return out;
    }

    /** Adds a new box (old == null) or renames old; the items located in old move along. */
    static void changeBox(JSONObject db, Place old, Place replacement) throws Exception {
        JSONArray boxes = db.optJSONArray("boxes");
        if (boxes == null) db.put("boxes", boxes = new JSONArray());
        if (old == null) {
            // A new box is refused when its key already exists, whether from "boxes" or from a
            // stock place.
            if (known(db).containsKey(replacement.key())) throw new java.io.IOException("Diese Kiste gibt es schon.");
            boxes.put(new JSONObject().put("category", replacement.category).put("bin", replacement.bin));
            return;
        }
        boolean listed = false;
        // The loop runs backwards so that remove(i) does not shift entries still to be visited.
        // Entries for both old and replacement are removed, so renaming onto an existing box
        // leaves a single entry.
        for (int i = boxes.length() - 1; i >= 0; i--) {
            Place box = new Place(boxes.getJSONObject(i).optString("category"), boxes.getJSONObject(i).optString("bin"));
            if (box.key().equals(old.key()) || box.key().equals(replacement.key())) {
                boxes.remove(i);
                listed = true;
            }
        }
        // Re-added only if either place was listed; a box known only through stock stays unlisted
        // and lives on in the moved items.
        if (listed) boxes.put(new JSONObject().put("category", replacement.category).put("bin", replacement.bin));
        JSONArray stock = db.optJSONArray("stock");
        for (int i = 0; stock != null && i < stock.length(); i++) {
            JSONObject item = stock.getJSONObject(i);
            // Items match by their located key, so items whose place came from fallbacks also move
            // and then have both fields stored.
            if (locate(item).key().equals(old.key())) item.put("category", replacement.category).put("storage_bin", replacement.bin);
        }
    }

    /** {type, colour, length}: the cable fields where set, else what the name says. */
    static String[] cableParts(JSONObject row) {
        String name = row.optString("name");
        Matcher type = CAT.matcher(name), colour = COLOUR.matcher(name), length = LENGTH.matcher(name);
        // Example: name "Patchkabel Cat.6a blau 2m" with no cable fields gives {"Cat 6a", "blau",
        // "2 m"}; a stored cable_color would replace "blau".
        return new String[]{
            part(row, "cable_type", type.find() ? "Cat " + type.group(1) : ""),
            part(row, "cable_color", colour.find() ? colour.group(1).toLowerCase(Locale.GERMAN) : ""),
            part(row, "cable_length", length.find() ? length.group(1) + " " + length.group(2).toLowerCase(Locale.ROOT) : "")};
    }

    private static String part(JSONObject row, String key, String fallback) {
        String value = row.optString(key).trim();
        return value.isEmpty() ? fallback : value;
    }

    static boolean isCable(JSONObject row) {
        for (String key : new String[]{"cable_type", "cable_color", "cable_length"})
            if (!row.optString(key).trim().isEmpty()) return true;
        String name = row.optString("name");
        // Also true for names such as "Patchkabel", since the lowercased name contains "kabel".
        return CAT.matcher(name).find() || name.toLowerCase(Locale.GERMAN).contains("kabel");
    }

    static String cableLabel(JSONObject row) {
        if (!isCable(row)) return "";
        StringBuilder out = new StringBuilder();
        // Empty parts are skipped, so a cable without a colour reads "Cat 6 · 3 m".
        for (String part : cableParts(row)) if (!part.isEmpty()) out.append(out.length() == 0 ? "" : " · ").append(part);
        return out.toString();
    }
}
