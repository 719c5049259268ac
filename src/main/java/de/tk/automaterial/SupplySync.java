/*
 * Keeps a per-connection reorder draft, at most one queued request, its last error and caches such
 * as confirmed requests in SharedPreferences, all under keys namespaced by a hash of the
 * connection's URL and token. Callers fill the draft with draft, move it into the queue with
 * enqueue, and drain or drainWith posts the queue, then on confirmation removes it and puts the
 * saved request at the front of the "requests" cache. Writes that must not interleave hold
 * AutoSync.STORE, while a whole transfer holds AutoSync.TRANSFER. A permanent HTTP failure parks
 * the queue with an error until retry clears it or recoverRejected moves its items back into the
 * draft.
 */
package de.tk.automaterial;

import android.content.SharedPreferences;
import android.net.Network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupplySync {
  /**
   * Unscoped key that enqueue, retry, recoverRejected and drainWith overwrite with a fresh
   * LoadSync.id(), so its value changes on each of those writes.
   */
  static final String SIGNAL = "supply_signal";

  /**
   * Lets drainWith run with any poster; drain passes one that does a POST to REQUESTS over the
   * given network.
   */
  interface Send {
    JSONObject post(AutoSync.Credentials credentials, JSONObject body)
        throws Exception;
  }

  static final String REQUESTS = "/api/nachbestellungen";
  static final String SHIPMENTS = "/api/sendungen";

  /**
   * Empty when URL or token is empty; otherwise the SHA-256 of url + newline + token, Base64url
   * without padding (43 characters for 32 bytes), so each connection gets its own key space.
   */
  private static String scope(AutoSync.Credentials credentials) {
    if (credentials.url.isEmpty() || credentials.token.isEmpty()) return "";
    try {
      return Base64.getUrlEncoder().withoutPadding()
          .encodeToString(MessageDigest.getInstance("SHA-256")
              .digest((credentials.url + "\n" + credentials.token)
                  .getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform must provide SHA-256, so this branch marks a case that cannot occur.
      throw new AssertionError(ex);
    }
  }

  private static String key(AutoSync.Credentials credentials, String name) {
    // Gives keys such as "supply:<hash>:queue"; with no connection the prefix is "supply::".
    return "supply:" + scope(credentials) + ":" + name;
  }

  static String error(SharedPreferences preferences) {
    AutoSync.Credentials credentials =
        new AutoSync.Credentials(preferences);
    return preferences.getString(key(credentials, "error"), "");
  }

  static boolean has(SharedPreferences preferences) {
    AutoSync.Credentials credentials =
        new AutoSync.Credentials(preferences);
    // Only checks that a queue entry exists, even with an error stored or no connection.
    return preferences.contains(key(credentials, "queue"));
  }

  static boolean pending(SharedPreferences preferences) {
    AutoSync.Credentials credentials =
        new AutoSync.Credentials(preferences);
    // Pending means connected, queued and not parked by an error; drainWith sends nothing
    // otherwise.
    return !scope(credentials).isEmpty()
        && preferences.contains(key(credentials, "queue"))
        && preferences.getString(key(credentials, "error"), "").isEmpty();
  }

  static JSONArray drafts(SharedPreferences preferences) {
    AutoSync.Credentials credentials =
        new AutoSync.Credentials(preferences);
    return LoadSync.array(preferences.getString(key(credentials, "draft"),
        "[]"));
  }

  static void draft(SharedPreferences preferences, JSONArray items)
      throws IOException {
    // Same 40-item limit that recoverRejected enforces on the merged list.
    if (items.length() > 40)
      throw new IOException("Höchstens 40 Positionen pro Anforderung.");
    AutoSync.Credentials credentials =
        new AutoSync.Credentials(preferences);
    // Without a connection the draft is refused rather than stored under the shared empty scope;
    // commit() reports whether the write succeeded.
    if (scope(credentials).isEmpty() || !preferences.edit()
        .putString(key(credentials, "draft"), items.toString()).commit())
      throw new IOException("Entwurf konnte nicht gespeichert werden.");
  }

  static void enqueue(SharedPreferences preferences, String note)
      throws Exception {
    synchronized (AutoSync.STORE) {
      AutoSync.Credentials credentials =
          new AutoSync.Credentials(preferences);
      if (scope(credentials).isEmpty())
        throw new IOException("Bitte zuerst das Fahrzeug verbinden.");
      // Only one request may be queued per connection at a time.
      if (preferences.contains(key(credentials, "queue")))
        throw new IOException("Bitte erst die offene Nachbestellung "
            + "übertragen.");
      JSONArray items = drafts(preferences);
      if (items.length() == 0)
        throw new IOException("Bitte mindestens einen Artikel eintragen.");
      JSONObject request = new JSONObject().put("id", LoadSync.id())
          .put("items", items).put("note", note);
      // One editor writes the queue, drops the draft and any old error and bumps the signal in a
      // single commit.
      if (!preferences.edit().putString(key(credentials, "queue"),
              request.toString())
          .remove(key(credentials, "draft"))
          .remove(key(credentials, "error"))
          .putString(SIGNAL, LoadSync.id()).commit())
        throw new IOException("Nachbestellung konnte nicht gespeichert "
            + "werden.");
    }
  }

  static void retry(SharedPreferences preferences) {
    synchronized (AutoSync.STORE) {
      AutoSync.Credentials credentials =
          new AutoSync.Credentials(preferences);
      // Clearing the error makes pending true again, so the next drain resends the same queued
      // request with its original id.
      preferences.edit().remove(key(credentials, "error"))
          .putString(SIGNAL, LoadSync.id()).commit();
    }
  }

  static void recoverRejected(SharedPreferences preferences)
      throws Exception {
    synchronized (AutoSync.STORE) {
      AutoSync.Credentials credentials =
          new AutoSync.Credentials(preferences);
      String error = preferences.getString(key(credentials, "error"), "");
      // Only 400 and 413 qualify, read from the "status:message" text that drainWith stores on a
      // rejected send.
      if (!error.startsWith("400:") && !error.startsWith("413:"))
        throw new IOException("Diese Anforderung kann nur erneut "
            + "übertragen werden.");
      JSONObject request = new JSONObject(preferences.getString(
          key(credentials, "queue"), "{}"));
      JSONArray restored = request.getJSONArray("items");
      JSONArray newer = drafts(preferences);
      // For example 30 queued items plus 15 draft items make 45, which exceeds 40 and is refused.
      if (restored.length() + newer.length() > 40)
        throw new IOException("Bitte erst einige Entwurfspositionen "
            + "entfernen.");
      // Queued items come first, newer draft items follow in their order.
      for (int i = 0; i < newer.length(); i++)
        restored.put(newer.getJSONObject(i));
      if (!preferences.edit()
          .putString(key(credentials, "draft"), restored.toString())
          .remove(key(credentials, "queue"))
          .remove(key(credentials, "error"))
          .putString(SIGNAL, LoadSync.id()).commit())
        throw new IOException("Entwurf konnte nicht wiederhergestellt "
            + "werden.");
    }
  }

  static JSONArray cache(SharedPreferences preferences, String kind) {
    AutoSync.Credentials credentials =
        new AutoSync.Credentials(preferences);
    return LoadSync.array(preferences.getString(key(credentials, kind),
        "[]"));
  }

  static void cache(SharedPreferences prefs,
      AutoSync.Credentials source, String kind, JSONArray items) {
    synchronized (AutoSync.STORE) {
      // A list fetched for an earlier connection is dropped if the stored credentials changed
      // meanwhile; apply() writes asynchronously.
      if (source.matches(prefs))
        prefs.edit().putString(key(source, kind), items.toString()).apply();
    }
  }

  static boolean drain(SharedPreferences preferences,
      Network network) {
    return drainWith(preferences, (credentials, body) ->
        credentials.request("POST", REQUESTS, body, network));
  }

  // Returns true when the queued request should be sent again later.
  static boolean drainWith(SharedPreferences preferences, Send send) {
    // TRANSFER keeps drains one at a time; STORE is taken only after the post, so enqueue or retry
    // are not blocked during the network call.
    synchronized (AutoSync.TRANSFER) {
      AutoSync.Credentials credentials =
          new AutoSync.Credentials(preferences);
      if (!pending(preferences)) return false;
      String queued = preferences.getString(key(credentials, "queue"),
          "");
      try {
        JSONObject request = new JSONObject(queued);
        JSONObject reply = send.post(credentials, request);
        JSONObject saved = reply.getJSONObject("request");
        // The reply must echo the queued id; otherwise the catch below treats it as a failure to
        // retry.
        if (!request.getString("id").equals(saved.getString("id")))
          throw new IOException("Keine Auftragsbestätigung.");
        synchronized (AutoSync.STORE) {
          // If the connection or the queue changed during the post, for example through
          // recoverRejected, nothing is written.
          if (!credentials.matches(preferences)
              || !queued.equals(preferences.getString(
                  key(credentials, "queue"), ""))) return false;
          JSONArray existing = cache(preferences, "requests");
          JSONArray next = new JSONArray().put(saved);
          // The saved request leads, followed by older entries with a different id, capped at 50;
          // with 50 older distinct entries, 49 are kept.
          for (int i = 0; i < existing.length() && next.length() < 50;
              i++)
            if (!saved.optString("id")
                .equals(existing.optJSONObject(i).optString("id")))
              next.put(existing.optJSONObject(i));
          // True, meaning retry later, only when the commit fails.
          return !preferences.edit()
              .remove(key(credentials, "queue"))
              .remove(key(credentials, "error"))
              .putString(key(credentials, "requests"), next.toString())
              .putString(SIGNAL, LoadSync.id()).commit();
        }
      } catch (AutoSync.HttpError ex) {
        // A retryable status keeps the queue without an error, so pending stays true.
        if (ex.retries()) return true;
        synchronized (AutoSync.STORE) {
          if (credentials.matches(preferences))
            preferences.edit().putString(key(credentials, "error"),
                ex.status + ":" + ex.getMessage())
                .putString(SIGNAL, LoadSync.id()).commit();
        }
        return false;
      } catch (Exception ex) {
        // Any other failure, including bad JSON or a missing confirmation, leaves the queue for
        // another attempt.
        return true;
      }
    }
  }
}
