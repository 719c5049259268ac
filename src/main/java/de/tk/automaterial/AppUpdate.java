/*
 * Checks a server for a newer build of this app. origin turns a user-entered address, or the
 * default when it is blank, into a bare HTTPS origin. fetch reads the version info under that
 * origin, and parse turns it into a Release whose download link carries the version code. fetch
 * returns null when the server answers 404, and throws on any other failure.
 */
package de.tk.automaterial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdate {
    static final String APP = "de.tk.automaterial";
    static final String DEFAULT_ORIGIN = "https://bestand.example";
    static final String INFO = "/einladung/app-version.json";
    static final String DOWNLOAD = "/einladung/app.apk";

    static final class Release {
        final String version;
        final int code;
        Release(String version, int code) { this.version = version; this.code = code; }
        /**
         * DOWNLOAD is an absolute path, so it replaces any path on the origin; with code 42 the
         * result is the origin followed by "/einladung/app.apk?v=42".
         */
        URI download(URI origin) { return origin.resolve(DOWNLOAD + "?v=" + code); }
    }

    static URI origin(String value) throws Exception {
        URI uri = new URI(value.trim().isEmpty() ? DEFAULT_ORIGIN : value.trim());
        String path = uri.getRawPath();
        int port = uri.getPort();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
            || uri.getRawQuery() != null || uri.getRawFragment() != null || port == 0 || port > 65535
            || path != null && !path.matches("(?:/?|/v/[0-9a-f]{32}/?)")) {
            throw new IOException("Keine gültige HTTPS-Adresse für App-Updates.");
        }
        // The returned URI carries only scheme, host and port, so a port of -1 keeps the scheme's
        // default port.
        return new URI("https", null, uri.getHost(), port, null, null, null);
    }

    static Release parse(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        Object code = json.opt("versionCode");
        // versionCode must arrive as a JSON integer of at least 1; a quoted "5" or a 5.5 fails the
        // instanceof check.
        if (!APP.equals(json.optString("package")) || !(code instanceof Integer) || (Integer) code < 1) {
            throw new IOException("Die Antwort ist keine Fahrzeugbestand-Versionsinfo.");
        }
        String version = json.optString("version");
        // The version needs two to four dot-separated groups of 1 to 6 digits: "1.2.3" passes,
        // while "1" and "1.2.3.4.5" fail.
        if (!version.matches("[0-9]{1,6}(?:\\.[0-9]{1,6}){1,3}")) throw new IOException("Ungültige Versionsinfo.");
        return new Release(version, (Integer) code);
    }

    static Release fetch(URI origin) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) origin.resolve(INFO).toURL().openConnection();
        connection.setRequestMethod("GET");
        // Redirects are not followed, so any 3xx answer ends in the non-200 exception.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            if (status == 404) return null;
            if (status != 200) throw new IOException("Versionsabfrage: HTTP " + status + ".");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[512];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The size check runs before each write, so the body is refused as soon as it
                    // would pass 4096 bytes in total.
                    if (out.size() + count > 4096) throw new IOException("Ungültige Antwortgröße.");
                    out.write(buffer, 0, count);
                }
            }
            return parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on every exit, including the 404 return and a parse failure.
            connection.disconnect();
        }
    }
}
