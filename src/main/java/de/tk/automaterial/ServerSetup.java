package de.tk.automaterial;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The setup QR of a vehicle server: "FZSETUP1:<https url>#<token>". Only what the Server form
 * accepts passes: https with a host, no user info or query, trailing slashes dropped, and a key
 * of 32 to 256 characters [A-Za-z0-9_-].
 */
final class ServerSetup {
    static final String PREFIX = "FZSETUP1:";
    final String url;
    final String token;

    private ServerSetup(String url, String token) {
        this.url = url;
        this.token = token;
    }

    static boolean isSetupCode(String text) { return text != null && text.startsWith(PREFIX); }

    static ServerSetup fromQr(String text) {
        int hash = isSetupCode(text) ? text.indexOf('#') : -1;
        if (hash < 0) throw new IllegalArgumentException("Kein Einrichtungs-QR");
        String clean = text.substring(PREFIX.length(), hash).trim().replaceAll("/+$", "");
        String token = text.substring(hash + 1).trim();
        try {
            URL parsed = new URL(clean);
            if (!"https".equals(parsed.getProtocol()) || parsed.getHost().isEmpty() || parsed.getUserInfo() != null
                    || parsed.getQuery() != null || !token.matches("[A-Za-z0-9_-]{32,256}")) throw new IllegalArgumentException();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        return new ServerSetup(clean, token);
    }
}
