/*
 * Parses a fleet invitation link and redeems it over HTTPS. parse accepts only bare https links to
 * /einladung/ whose fragment is 32 lowercase hex characters, a dot and 43 URL-safe characters, and
 * splits that fragment into vehicle id and secret. redeem posts both as JSON to the same origin
 * and accepts the reply only if its url matches vehicleUrl and its token and plate have the
 * expected shape. Rejected separates invitations the server refuses from other failures.
 */
package de.tk.automaterial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class FleetInvite
{

    final String origin;
    final String vehicle;
    final String secret;
    final String vehicleUrl;

    private FleetInvite(String origin, String vehicle, String secret)
    {
        this.origin = origin;
        this.vehicle = vehicle;
        this.secret = secret;
        // Compared with the url the server returns in redeem.
        this.vehicleUrl = origin + "/v/" + vehicle;
    }

    static FleetInvite parse(String value)
    {
        try {
            URI uri = new URI(value.trim());
            String fragment = uri.getRawFragment();

            // URI.getPort returns -1 when no port is given, so only an explicit out-of-range port
            // is refused.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null ||
                    uri.getRawUserInfo() != null || uri.getRawQuery() != null ||
                    !"/einladung/".equals(uri.getRawPath()) || fragment == null ||
                    !fragment.matches("[a-f0-9]{32}\\.[A-Za-z0-9_-]{43}") ||
                    (uri.getPort() != -1 && (uri.getPort() < 1 || uri.getPort() > 65535)))
                throw new IllegalArgumentException();

            // The raw authority keeps any explicit port. substring(33) skips the dot after the
            // 32-character vehicle id.
            return new FleetInvite("https://" + uri.getRawAuthority(),
                    fragment.substring(0, 32), fragment.substring(33));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid invitation");
        }
    }

    JSONObject redeem() throws Exception
    {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(origin + "/api/fleet/redeem").openConnection();
        try {
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx status fails below as an IOException.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            byte[] request = new JSONObject()
                    .put("vehicle", vehicle).put("invite", secret)
                    .toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so it is sent with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }

            int status = connection.getResponseCode();
            // Client errors other than 429 mean the invitation itself was refused. Because
            // Rejected extends IOException, callers can tell it apart from 429, 3xx and 5xx.
            if (status >= 400 && status < 500 && status != 429)
                throw new Rejected();
            if (status != 200)
                throw new IOException("Einladung konnte nicht eingelöst werden.");

            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[512];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    // Checked before writing each chunk, so the body never exceeds 4096 bytes.
                    if (response.size() + length > 4096)
                        throw new IOException("Ungültige Serverantwort.");
                    response.write(buffer, 0, length);
                }
            }

            JSONObject result = new JSONObject(response.toString("UTF-8"));
            // optString returns "" for a missing key, which fails every check. The plate allows
            // uppercase letters, umlauts, digits, spaces and hyphens, up to 24 characters, and
            // must not start with a space or hyphen.
            if (!vehicleUrl.equals(result.optString("url")) ||
                    !result.optString("token").matches("[A-Za-z0-9_-]{43,256}") ||
                    !result.optString("plate")
                            .matches("[A-ZÄÖÜ0-9][A-ZÄÖÜ0-9 -]{0,23}"))
                throw new IOException("Ungültige Fahrzeugzuordnung.");
            return result;
        } finally {
            // Runs on success and on every exception.
            connection.disconnect();
        }
    }

    static final class Rejected extends IOException
    {
        Rejected()
        {
            super("Einladung ungültig, abgelaufen oder bereits verwendet.");
        }
    }
}
