/*
 * Keeps a JSON state document in SharedPreferences in step with a server, over HTTPS with a bearer
 * token. TRANSFER serializes whole push, pull and restore exchanges. STORE guards each group of
 * preference reads and writes, and network calls run outside STORE. Before sending, a push commits
 * its snapshot and base revision as in-flight values. A pull replaces local state only when
 * nothing is dirty or in flight and the server revision is newer, while restore overwrites local
 * state outright. schedule enqueues one persisted AutoSyncJob whenever this class, LoadSync or
 * SupplySync reports pending work.
 */
package de.tk.automaterial;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AutoSync {
    static final Object STORE = new Object();
    static final Object TRANSFER = new Object();
    /**
     * Holds the HTTP status of a permanent push failure; any nonzero value makes pending() false
     * until a successful push or restore removes it.
     */
    static final String BLOCKED = "sync_blocked";
    /**
     * INFLIGHT keeps the exact JSON text being pushed, and INFLIGHT_REVISION its base revision, so
     * both survive a failed request or a process restart.
     */
    static final String INFLIGHT = "sync_inflight";
    static final String INFLIGHT_REVISION = "sync_inflight_revision";
    /**
     * Stands in for the state when none has been saved; its empty stock and jobs arrays satisfy
     * the checks in pullWith.
     */
    static final String EMPTY = "{\"stock\":[],\"jobs\":[],\"active\":null}";
    private static final int JOB_ID = 185968;

    /**
     * Takes the url and token together under STORE. matches() later shows whether the settings
     * changed while a request was running.
     */
    static final class Credentials {
        final String url;
        final String token;
        Credentials(SharedPreferences preferences) {
            synchronized (STORE) {
                url = preferences.getString("url", "");
                token = preferences.getString("token", "");
            }
        }
        Credentials(String url, String token) { this.url = url; this.token = token; }
        /**
         * Reads without locking; each caller in this class runs it inside a STORE block.
         */
        boolean matches(SharedPreferences preferences) {
            return url.equals(preferences.getString("url", "")) && token.equals(preferences.getString("token", ""));
        }
        /**
         * The path is appended to url as plain text. The cast means url must be an https address.
         * A given network binds the connection to it, for example the job's network.
         */
        JSONObject request(String method, String path, JSONObject body, Network network) throws Exception {
            URL endpoint = new URL(url + path);
            HttpsURLConnection connection = (HttpsURLConnection)
                (network == null ? endpoint.openConnection() : network.openConnection(endpoint));
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(18000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            try {
                // A POST without a body still sends an empty JSON-typed body with a fixed length
                // of zero.
                if (body != null || method.equals("POST")) {
                    byte[] bytes = (body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(bytes.length);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                }
                int status = connection.getResponseCode();
                // getErrorStream can return null, which leaves the response text empty.
                InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                if (stream != null) {
                    try (InputStream input = stream) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Bounds the whole response at 4,000,000 bytes, checked before each
                            // chunk is stored.
                            if (responseBytes.size() + read > 4_000_000) throw new IOException("Antwort vom Server zu groß.");
                            responseBytes.write(buffer, 0, read);
                        }
                    }
                }
                String responseText = responseBytes.toString("UTF-8");
                if (status < 200 || status >= 300) {
                    String detail = "Server antwortet mit HTTP " + status + ".";
                    // If the error body is not JSON, the generic "HTTP status" message is kept.
                    try { detail = new JSONObject(responseText).optString("error", detail); } catch (Exception ignored) {}
                    throw new HttpError(status, detail);
                }
                return new JSONObject(responseText);
            } finally { connection.disconnect(); }
        }
    }

    /**
     * Sends one state at a base revision and returns the revision the server assigned; push
     * supplies the HTTP implementation.
     */
    interface PushTransport { int put(Credentials credentials, int revision, JSONObject state) throws Exception; }

    static class HttpError extends IOException {
        final int status;
        HttpError(int status, String detail) { super(detail); this.status = status; }
        /**
         * 408, 429 and every 5xx count as transient; any other status, such as 401 or 409, is
         * treated as permanent by pushWith.
         */
        boolean retries() { return status == 408 || status == 429 || status >= 500; }
    }

    /**
     * Work exists only when the state is dirty, no initial fleet fetch is outstanding, no
     * permanent error is recorded, and both url and token are set.
     */
    static boolean pending(SharedPreferences preferences) {
        return preferences.getBoolean("dirty", false) && !preferences.getBoolean("fleet_initial", false)
            && preferences.getInt(BLOCKED, 0) == 0 && !preferences.getString("url", "").isEmpty()
            && !preferences.getString("token", "").isEmpty();
    }

    static void schedule(Context context, SharedPreferences preferences) {
        // One job id serves all three sync classes, so any of them having work is enough.
        if (!pending(preferences) && !LoadSync.pending(preferences) && !SupplySync.pending(preferences)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        try {
            // An already pending job is left alone rather than duplicated, and scheduler
            // exceptions are swallowed so callers never fail here.
            if (scheduler.getPendingJob(JOB_ID) != null) return;
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, AutoSyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(10_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build());
        } catch (IllegalStateException | SecurityException ignored) {}
    }

    static JSONObject push(SharedPreferences preferences, boolean force, Network network) throws Exception {
        // Sends {"revision": base, "state": state} with PUT and takes the new revision from the
        // response's "revision" field.
        return pushWith(preferences, force, (credentials, revision, state) ->
            credentials.request("PUT", "/api/state", new JSONObject().put("revision", revision).put("state", state), network)
                .getInt("revision"));
    }

    /**
     * force skips the pending() test, for example while BLOCKED is set, but a pending initial
     * fleet fetch still throws. Returns null when there is nothing to send, otherwise the JSON
     * that was sent.
     */
    static JSONObject pushWith(SharedPreferences preferences, boolean force, PushTransport transport) throws Exception {
        synchronized (TRANSFER) {
            Credentials credentials;
            String json;
            int base;
            synchronized (STORE) {
                if (preferences.getBoolean("fleet_initial", false)) throw new IOException("Zuerst den Serverstand des Fahrzeugs abrufen.");
                if (!force && !pending(preferences)) return null;
                credentials = new Credentials(preferences);
                String inflight = preferences.getString(INFLIGHT, null);
                // Resumes an interrupted push with the same snapshot and base revision instead of
                // the newer local state.
                if (inflight != null) {
                    json = inflight;
                    base = preferences.getInt(INFLIGHT_REVISION, preferences.getInt("revision", 0));
                } else {
                    json = preferences.getString("state", EMPTY);
                    base = preferences.getInt("revision", 0);
                    // Committed before any network traffic; if the commit fails, nothing is sent.
                    if (!preferences.edit().putString(INFLIGHT, json).putInt(INFLIGHT_REVISION, base).commit())
                        throw new IOException("Offene Übertragung konnte nicht gespeichert werden.");
                }
            }
            JSONObject sent = new JSONObject(json);
            int nextRevision;
            try {
                nextRevision = transport.put(credentials, base, sent);
            } catch (HttpError error) {
                synchronized (STORE) {
                    // Only a permanent error under unchanged settings records BLOCKED. In every
                    // case INFLIGHT stays, so the next push resends the same snapshot.
                    if (!error.retries() && credentials.matches(preferences))
                        preferences.edit().putInt(BLOCKED, error.status).commit();
                }
                throw error;
            }
            synchronized (STORE) {
                // If the settings changed during the request, the result is dropped and the
                // in-flight values stay.
                if (!credentials.matches(preferences)) throw new IOException("Servereinstellungen wurden geändert.");
                // Edits made during the upload keep dirty true. For example, if snapshot A was
                // sent but the stored state is now B, dirty is set to true and another push
                // follows.
                boolean unchanged = json.equals(preferences.getString("state", EMPTY));
                if (!preferences.edit().putInt("revision", nextRevision)
                    .putBoolean("dirty", !unchanged)
                    .putBoolean("sync_pull_ready", true)
                    .remove(BLOCKED)
                    .remove(INFLIGHT)
                    .remove(INFLIGHT_REVISION)
                    .commit()) throw new IOException("Lokaler Sicherungsstand nicht speicherbar.");
            }
            return sent;
        }
    }

    /**
     * At most five PUTs: one forced, then up to four while work remains. Re-entering TRANSFER
     * inside push is allowed because synchronized locks are reentrant.
     */
    static JSONObject pushLatest(SharedPreferences preferences) throws Exception {
        synchronized (TRANSFER) {
            JSONObject sent = push(preferences, true, null);
            for (int i = 0; i < 4 && pending(preferences); i++) sent = push(preferences, false, null);
            if (pending(preferences)) throw new IOException("Nicht alle Änderungen konnten gesichert werden.");
            return sent;
        }
    }

    static boolean drain(SharedPreferences preferences, Network network) {
        try {
            // Returns whether the job should retry. A permanent HTTP error returns false unless
            // changes are still pending under other settings: only under the same settings does
            // it set BLOCKED, which ends pending().
            for (int i = 0; i < 4 && pending(preferences); i++) push(preferences, false, network);
            return pending(preferences);
        } catch (Exception error) {
            return pending(preferences);
        }
    }

    static JSONObject pullIfClean(SharedPreferences preferences) throws Exception {
        return pullWith(preferences, (credentials, path) -> credentials.request("GET", path, null, null));
    }

    interface PullTransport { JSONObject get(Credentials credentials, String path) throws Exception; }

    /**
     * Checks the cheap /api/revision first and downloads the full state only when the server is
     * ahead. Returns null whenever the pull is skipped or its result is discarded.
     */
    static JSONObject pullWith(SharedPreferences preferences, PullTransport transport) throws Exception {
        synchronized (TRANSFER) {
            Credentials credentials;
            String before;
            int beforeRevision;
            synchronized (STORE) {
                if (preferences.getBoolean("dirty", false) || preferences.getBoolean("fleet_initial", false)
                    || preferences.contains(INFLIGHT)) return null;
                credentials = new Credentials(preferences);
                if (credentials.url.isEmpty() || credentials.token.isEmpty()) return null;
                before = preferences.getString("state", EMPTY);
                beforeRevision = preferences.getInt("revision", 0);
                // Before the first sync, a local state with stock or jobs entries, mail_profiles
                // or catalog blocks the pull. For example, revision 0 with one stock entry returns
                // null, so that data is never overwritten.
                if (beforeRevision == 0 && !preferences.getBoolean("sync_pull_ready", false)) {
                    JSONObject local = new JSONObject(before);
                    if (local.getJSONArray("stock").length() != 0 || local.getJSONArray("jobs").length() != 0
                        || local.has("mail_profiles") || local.has("catalog")) return null;
                }
            }
            JSONObject meta = transport.get(credentials, "/api/revision");
            // An equal or older server revision ends the pull before the state is downloaded.
            if (meta.getInt("revision") <= beforeRevision) return null;
            JSONObject fetched = transport.get(credentials, "/api/state");
            JSONObject state = fetched.getJSONObject("state");
            int revision = fetched.getInt("revision");
            // Never let an outdated or malformed server copy replace the local state.
            if (revision <= beforeRevision || state.optJSONArray("stock") == null || state.optJSONArray("jobs") == null) return null;
            synchronized (STORE) {
                // Re-checks under STORE that nothing changed during both requests; a change in
                // settings, dirty, in-flight values, revision or state text discards the fetched
                // copy.
                if (!credentials.matches(preferences) || preferences.getBoolean("dirty", false)
                    || preferences.getBoolean("fleet_initial", false) || preferences.contains(INFLIGHT)
                    || beforeRevision != preferences.getInt("revision", 0)
                    || !before.equals(preferences.getString("state", EMPTY))) return null;
                if (!preferences.edit().putString("state", state.toString())
                    .putInt("revision", revision)
                    .putBoolean("sync_pull_ready", true)
                    .commit()) throw new IOException("Serverstand konnte nicht gespeichert werden.");
                return state;
            }
        }
    }

    /**
     * Replaces the local state with the server copy even when it is dirty or in flight. It clears
     * every sync flag and checks only that the settings did not change during the request.
     */
    static JSONObject restore(SharedPreferences preferences) throws Exception {
        synchronized (TRANSFER) {
            Credentials credentials = new Credentials(preferences);
            JSONObject fetched = credentials.request("GET", "/api/state", null, null);
            JSONObject state = fetched.getJSONObject("state");
            if (state.optJSONArray("stock") == null || state.optJSONArray("jobs") == null) throw new IOException("Ungültige Serverkopie.");
            synchronized (STORE) {
                if (!credentials.matches(preferences)) throw new IOException("Servereinstellungen wurden geändert.");
                if (!preferences.edit().putString("state", state.toString()).putInt("revision", fetched.getInt("revision"))
                    .putBoolean("dirty", false)
                    .putBoolean("sync_pull_ready", true)
                    .remove("fleet_initial")
                    .remove(BLOCKED)
                    .remove(INFLIGHT)
                    .remove(INFLIGHT_REVISION)
                    .commit()) throw new IOException("Wiederherstellung fehlgeschlagen.");
                return state;
            }
        }
    }
}
