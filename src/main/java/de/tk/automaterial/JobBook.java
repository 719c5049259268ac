/*
 * Manages customer lists kept in the database's jobs array; each job holds an id, customer,
 * opening time, plate, an items array and a closed value that stays JSON null while open. The db
 * field active names the list that transfer may fill: begin and select set it, close and remove
 * clear it. Material goes from the stock array into a job's items through Inventory.moveUnits and
 * back through Inventory.putUnits when an open list is deleted, each time on copies that replace
 * the stored arrays only after every step succeeded.
 */
package de.tk.automaterial;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Customer lists: open, close and move material from the vehicle stock. */
final class JobBook {
    /**
     * A job is open while closed is JSON null or absent; a null job counts as not open.
     */
    static boolean open(JSONObject job) {
        return job != null && job.isNull("closed");
    }

    static JSONArray jobs(JSONObject db) { return db.optJSONArray("jobs"); }

    /**
     * Searches from the end, so the most recently added job with that id wins; null when none
     * matches.
     */
    static JSONObject find(JSONObject db, String id) {
        JSONArray jobs = jobs(db);
        for (int i = jobs.length() - 1; i >= 0; i--) {
            JSONObject job = jobs.optJSONObject(i);
            if (job != null && job.optString("id").equals(id)) return job;
        }
        return null;
    }

    /**
     * Returns the job named by active only while it exists and is open, so a closed or deleted id
     * reads as no active list.
     */
    static JSONObject active(JSONObject db) {
        JSONObject job = find(db, db.optString("active", ""));
        return open(job) ? job : null;
    }

    static void select(JSONObject db, String id) throws Exception {
        if (!open(find(db, id))) throw new java.io.IOException("Diese Kundenliste ist nicht offen.");
        db.put("active", id);
    }

    /** Vehicle plate stored in the database. */
    static String plate(JSONObject db) { return db.optString("plate", ""); }

    /** Trims, collapses spaces and uppercases a vehicle plate. */
    static String normalizePlate(String value) {
        return value.trim().replaceAll(" +", " ").toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * The 500 limit counts open and closed lists; the new list copies the current plate.
     */
    static void begin(JSONObject db, String id, String customer, String now) throws Exception {
        if (jobs(db).length() >= 500) throw new java.io.IOException("Diese Testversion hat Platz für höchstens 500 Kundenlisten.");
        jobs(db).put(new JSONObject().put("id", id).put("customer", customer)
                .put("opened", now).put("closed", JSONObject.NULL)
                .put("plate", plate(db)).put("items", new JSONArray()));
        // find searches from the end, so this selects the list just added even if the id was used
        // before.
        select(db, id);
    }

    /**
     * Imports one server plan as a normal local open job.
     *
     * @return true if the plan was added, false when it already existed
     */
    static boolean importPlan(JSONObject db, JSONObject plan, String now) throws Exception {
        // getString throws when id, customer or ticket is missing, before anything is checked or
        // stored.
        String id = plan.getString("id");
        String customer = plan.getString("customer");
        String ticket = plan.getString("ticket");
        String plannedFor = plan.optString("planned_for", "");
        String address = plan.optString("address", "");
        // A known id returns false before validation and leaves the database unchanged.
        if (find(db, id) != null) {
            return false;
        }
        // The id has to survive a UUID parse-and-print round trip, so only the canonical lowercase
        // form passes.
        if (!java.util.UUID.fromString(id).toString().equals(id)
                || !bounded(customer, 160, true) || !bounded(ticket, 80, true)
                || !bounded(address, 220, false)) {
            throw new java.io.IOException("Ungültige Kundendaten in der Serverplanung.");
        }
        if (!plannedFor.isEmpty()) {
            try {
                // Only ISO dates that print back identically pass, so a month written with one
                // digit fails; the inner throw and parse errors both become one message.
                if (!java.time.LocalDate.parse(plannedFor).toString().equals(plannedFor)) {
                    throw new java.io.IOException();
                }
            } catch (Exception error) {
                throw new java.io.IOException("Ungültiges Einsatzdatum in der Serverplanung.");
            }
        }
        if (jobs(db).length() >= 500) {
            throw new java.io.IOException("Diese Testversion hat Platz für höchstens 500 Kundenlisten.");
        }
        // Unlike begin, an imported plan is not made active.
        jobs(db).put(new JSONObject().put("id", id).put("customer", customer)
                .put("ticket", ticket).put("address", address)
                .put("planned_for", plannedFor).put("opened", now)
                .put("closed", JSONObject.NULL).put("plate", plate(db))
                .put("items", new JSONArray()));
        return true;
    }

    /**
     * Rejects values over the length limit, blank required values and any control character such
     * as a tab or newline.
     */
    private static boolean bounded(String value, int maximum, boolean required) {
        if (value.length() > maximum || (required && value.trim().isEmpty())) return false;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return false;
        }
        return true;
    }

    static String caption(JSONObject job) {
        String ticket = job.optString("ticket", "");
        // Shows the customer, followed by a middle dot and the ticket only when a ticket exists.
        return job.optString("customer") + (ticket.isEmpty() ? "" : " · " + ticket);
    }

    /**
     * Closes only an open list with at least one item; the closing time then makes open and
     * inOpenJob treat it as closed.
     */
    static void close(JSONObject db, String id, String now) throws Exception {
        JSONObject job = find(db, id);
        if (!open(job) || job.optJSONArray("items").length() == 0) {
            throw new java.io.IOException("Kundenliste ist leer oder nicht mehr offen.");
        }
        // A list without a plate takes the current one; an existing plate is kept.
        if (job.optString("plate", "").isEmpty() && !plate(db).isEmpty()) {
            job.put("plate", plate(db));
        }
        job.put("closed", now);
        // Clearing active keeps the stored id from naming a closed list.
        if (id.equals(db.optString("active", ""))) db.put("active", JSONObject.NULL);
    }

    /** Whether the code is in any open customer list. */
    static boolean inOpenJob(JSONObject db, String code) {
        JSONArray jobs = jobs(db);
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.optJSONObject(i);
            // Closed lists are skipped, so a code on a closed list does not block identify.
            if (open(job) && Inventory.index(job.optJSONArray("items"), code) >= 0) return true;
        }
        return false;
    }

    /**
     * Moves multiple selected available units into the caller-selected job.
     *
     * Code/quantity pairs are validated and updated together before either
     * JSON array is replaced, so a stale selection cannot create a partial
     * customer-list movement.
     */
    static void transfer(JSONObject db, String jobId, Map<String, Integer> codesAndQuantities)
            throws Exception {
        JSONObject job = active(db);
        // jobId must still name the active open list, so a request built for an earlier selection
        // is refused.
        if (job == null || !jobId.equals(job.optString("id"))) {
            throw new java.io.IOException("Die aktive Kundenliste hat sich geändert.");
        }
        if (codesAndQuantities.isEmpty()) throw new java.io.IOException("Kein Material ausgewählt.");
        // Working on copies means a failing moveUnits call leaves the stored stock and items
        // untouched.
        JSONArray stock = new JSONArray(db.getJSONArray("stock").toString());
        JSONArray items = new JSONArray(job.getJSONArray("items").toString());
        // Moves run in the map's iteration order, each seeing the earlier moves' effects on the
        // copies.
        for (Map.Entry<String, Integer> item : codesAndQuantities.entrySet()) {
            Inventory.moveUnits(stock, items, item.getKey(), item.getValue());
        }
        db.put("stock", stock);
        job.put("items", items);
    }

    /**
     * Deletes the first list with this id. An open list first returns all its items to stock at
     * full quantity, merging bulk rows; a closed list's items are dropped with it.
     */
    static void remove(JSONObject db, String id) throws Exception {
        JSONArray jobs = jobs(db);
        int position = -1;
        for (int i = 0; i < jobs.length(); i++) {
            if (id.equals(jobs.getJSONObject(i).optString("id"))) { position = i; break; }
        }
        if (position < 0) throw new java.io.IOException("Kundenliste nicht gefunden.");

        JSONObject job = jobs.getJSONObject(position);
        if (open(job)) {
            JSONArray stock = new JSONArray(db.getJSONArray("stock").toString());
            JSONArray items = job.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // An asset code already back in stock makes putUnits throw; since stock is a copy,
                // the deletion is abandoned with nothing changed.
                Inventory.putUnits(stock, item, Inventory.qty(item));
            }
            db.put("stock", stock);
        }
        jobs.remove(position);
        // Clears active when the deleted list was selected.
        if (id.equals(db.optString("active", ""))) db.put("active", JSONObject.NULL);
    }
}
