/*
 * Keeps a queue of loading scans in SharedPreferences as a JSON array string, sends the queue to
 * the server one scan at a time, and parses the pairing code used for dispo scans. enqueue checks
 * the input and appends the scan under the STORE lock. drainWith posts the head scan and removes
 * it only if the same scan is still at the head and the credentials have not changed. A rejected
 * scan is stored as ERROR, which stops both sending and enqueueing until retry or discardRejected
 * clears it. TRANSFER serializes network work, while STORE guards every read-modify-write of the
 * preferences.
 */
package de.tk.automaterial;

import android.content.SharedPreferences;
import android.net.Network;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LoadSync {
    /**
     * QUEUE holds the pending scans, SCOPE the url the queue belongs to, ERROR the server's
     * rejection message, NOTICE the last confirmation text, and PULL marks that a pull of fresh
     * state is still owed.
     */
    static final String QUEUE = "loading_queue", TOURS = "loading_tours", SCOPE = "loading_scope";
    static final String ERROR = "loading_error", NOTICE = "loading_notice", PULL = "loading_pull_needed";
    static final String CACHE = "loading_cache";
    /**
     * Gives 32 lowercase hex characters, the same shape enqueue requires for a tour.
     */
    static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Malformed text gives an empty array instead of an exception, so a damaged stored queue reads
     * as empty.
     */
    static JSONArray array(final String text) {
        try {
            return new JSONArray(text);
        } catch (final Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Compares the raw stored text with "[]", which is what toString writes for an empty array;
     * any other text, even unparseable text, counts as a non-empty queue.
     */
    static boolean has(final SharedPreferences preferences) {
        return !"[]".equals(preferences.getString(QUEUE, "[]"));
    }

    static boolean unresolved(final SharedPreferences preferences) {
        return has(preferences) || preferences.getBoolean(PULL, false);
    }

    /**
     * True only when work remains and sending is allowed: no dirty or fleet_initial flag, the
     * queue's scope equals the current url, a token exists, and no rejection is stored.
     */
    static boolean pending(final SharedPreferences preferences) {
        return unresolved(preferences)
                && !preferences.getBoolean("dirty", false)
                && !preferences.getBoolean("fleet_initial", false)
                && preferences.getString(SCOPE, "").equals(preferences.getString("url", ""))
                && !preferences.getString("token", "").isEmpty()
                && preferences.getString(ERROR, "").isEmpty();
    }

    static void enqueue(
            final SharedPreferences preferences,
            final String tour,
            final String code,
            final int quantity) throws Exception {
        // The limits are checked before taking the lock: the tour is 32 lowercase hex characters,
        // the code is 1 to 256 characters, and the quantity is 1 to 10000.
        if (!tour.matches("[a-f0-9]{32}")
                || code.isEmpty()
                || code.length() > 256
                || quantity < 1
                || quantity > 10000) {
            throw new IOException("Ungültiger Barcode oder Menge.");
        }
        synchronized (AutoSync.STORE) {
            if (preferences.getBoolean("dirty", false) || preferences.getBoolean("fleet_initial", false)) {
                throw new IOException("Bitte den aktuellen Fahrzeugbestand zuerst synchronisieren.");
            }
            if (!preferences.getString(ERROR, "").isEmpty()) {
                throw new IOException("Bitte zuerst den angezeigten Ladefehler klären.");
            }
            final String url = preferences.getString("url", "");
            // A non-empty queue may only grow for the url it was built for, while an empty queue
            // is simply re-scoped to the current url.
            if (url.isEmpty() || (has(preferences) && !url.equals(preferences.getString(SCOPE, "")))) {
                throw new IOException("Bitte das richtige Fahrzeug verbinden.");
            }
            final JSONArray scans = array(preferences.getString(QUEUE, "[]"));
            // With 299 scans queued, one more is accepted and gives 300, and the next one is
            // refused.
            if (scans.length() >= 300) {
                throw new IOException("Zu viele offene Ladebuchungen.");
            }
            scans.put(new JSONObject()
                    .put("tour", tour)
                    .put("code", code)
                    .put("qty", quantity)
                    .put("id", id()));
            // The queue and its scope are written in one synchronous commit, and the old notice is
            // cleared so the screen does not show a stale confirmation.
            if (!preferences.edit()
                    .putString(QUEUE, scans.toString())
                    .putString(SCOPE, url)
                    .remove(NOTICE)
                    .commit()) {
                throw new IOException("Scan konnte nicht auf dem Handy gespeichert werden.");
            }
        }
    }

    static int queued(final SharedPreferences preferences) {
        return array(preferences.getString(QUEUE, "[]")).length();
    }

    /**
     * Only clears the rejection; the rejected scan stays at the head and is posted again on the
     * next drain.
     */
    static void retry(final SharedPreferences preferences) {
        synchronized (AutoSync.STORE) {
            preferences.edit().remove(ERROR).commit();
        }
    }

    /**
     * drainWith only ever sends the head, so the head is the scan the server rejected; it is
     * removed and the error is cleared in one commit.
     */
    static void discardRejected(final SharedPreferences preferences) throws Exception {
        synchronized (AutoSync.STORE) {
            if (preferences.getString(ERROR, "").isEmpty()) {
                throw new IOException("Nur vom Server abgelehnte Scans können entfernt werden.");
            }
            final JSONArray scans = array(preferences.getString(QUEUE, "[]"));
            if (scans.length() > 0) scans.remove(0);
            if (!preferences.edit()
                    .putString(QUEUE, scans.toString())
                    .remove(ERROR)
                    .commit()) {
                throw new IOException("Scan konnte nicht entfernt werden.");
            }
        }
    }

    /**
     * Returns true when the caller should run it again: when drainWith asked for that, when the
     * pull failed or its flag could not be cleared, or when work is still pending. Nesting the
     * TRANSFER lock with drainWith's is allowed because Java monitors are reentrant.
     */
    static boolean drain(final SharedPreferences preferences, final Network network) {
        synchronized (AutoSync.TRANSFER) {
            final boolean sent = drainWith(preferences, (credentials, scan) ->
                    credentials.request("POST", "/api/loading/confirm", scan, network));
            if (preferences.getBoolean(PULL, false)) {
                try {
                    AutoSync.pullWith(preferences, (credentials, path) ->
                            credentials.request("GET", path, null, network));
                    synchronized (AutoSync.STORE) {
                        if (!preferences.edit().remove(PULL).commit()) return true;
                    }
                } catch (final Exception ignored) {
                    return true;
                }
            }
            return sent || pending(preferences);
        }
    }

    /**
     * Separates the transport from the queue handling; drain supplies a POST over the given
     * network.
     */
    interface Send {
        JSONObject post(AutoSync.Credentials credentials, JSONObject scan) throws Exception;
    }

    static boolean drainWith(final SharedPreferences preferences, final Send send) {
        synchronized (AutoSync.TRANSFER) {
            // Sends at most 35 scans per call. After a confirmation PULL is set, so pending can
            // stay true on an empty queue; the null head then ends the loop with false and drain's
            // pull takes over.
            for (int sent = 0; sent < 35 && pending(preferences); sent++) {
                // Read fresh for each scan, so that after the request credentials.matches can
                // detect that the connection changed in the meantime.
                final AutoSync.Credentials credentials = new AutoSync.Credentials(preferences);
                final JSONArray queue = array(preferences.getString(QUEUE, "[]"));
                final JSONObject scan = queue.optJSONObject(0);
                if (scan == null) return false;
                try {
                    final JSONObject result = send.post(credentials, scan);
                    // This IOException is not an HttpError, so it reaches the generic catch and
                    // the scan stays queued for another attempt.
                    if (!result.has("revision") || !result.has("name")) {
                        throw new IOException("Ladebuchung nicht bestätigt.");
                    }
                    synchronized (AutoSync.STORE) {
                        // If the vehicle or login changed during the request, the result is
                        // dropped and the queue is left as it is.
                        if (!credentials.matches(preferences)) return false;
                        final JSONArray scans = array(preferences.getString(QUEUE, "[]"));
                        final JSONObject head = scans.optJSONObject(0);
                        // Guards against the head being discarded or replaced while the request
                        // ran, so a scan that was not confirmed is never removed.
                        if (head == null || !scan.getString("id").equals(head.optString("id"))) {
                            return false;
                        }
                        scans.remove(0);
                        // For example, already_loaded true with name "X" gives "Bereits geladen:
                        // X"; otherwise it gives "Geladen: X".
                        final String notice = (result.optBoolean("already_loaded") ? "Bereits geladen: " : "Geladen: ")
                                + result.optString("name");
                        // The head is removed, the notice is stored and both pull flags are set in
                        // one commit, so drain fetches the updated state.
                        if (!preferences.edit()
                                .putString(QUEUE, scans.toString())
                                .putString(NOTICE, notice)
                                .putBoolean("sync_pull_ready", true)
                                .putBoolean(PULL, true)
                                .commit()) {
                            // If the commit fails, the scan stays at the head and is posted again
                            // later under the same id.
                            return true;
                        }
                    }
                } catch (final AutoSync.HttpError error) {
                    // Retryable HTTP errors keep the queue untouched. Other errors store their
                    // message only while the credentials still match, and that stored message
                    // stops pending.
                    if (error.retries()) return true;
                    synchronized (AutoSync.STORE) {
                        if (credentials.matches(preferences)) {
                            preferences.edit().putString(ERROR, error.getMessage()).commit();
                        }
                    }
                    return false;
                } catch (final Exception ignored) {
                    // Network failures and malformed replies leave the queue untouched and ask for
                    // another run.
                    return true;
                }
            }
            return has(preferences) && pending(preferences);
        }
    }

    static final class Pair {
        final String origin;
        final String secret;

        Pair(final String scanned) throws Exception {
            if (scanned == null || !scanned.startsWith("FZDISPO1:") || scanned.length() > 320) {
                throw new IOException("Kein Dispo-Kopplungscode.");
            }
            final URI uri = new URI(scanned.substring(9));
            if (!"https".equals(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getQuery() != null
                    || !uri.getPath().isEmpty()
                    || uri.getRawFragment() == null
                    || !uri.getRawFragment().matches("[a-f0-9]{64}")) {
                throw new IOException("Ungültiger Dispo-Kopplungscode.");
            }
            origin = "https://" + uri.getRawAuthority();
            secret = uri.getRawFragment();
        }

        /**
         * Builds credentials from the paired origin and secret and posts the id and code with a
         * null network.
         */
        JSONObject send(final String id, final String code) throws Exception {
            final AutoSync.Credentials credentials = new AutoSync.Credentials(origin, secret);
            return credentials.request("POST", "/api/dispo/scan",
                    new JSONObject().put("id", id).put("code", code), null);
        }
    }
}
