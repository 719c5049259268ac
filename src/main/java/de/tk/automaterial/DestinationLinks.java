package de.tk.automaterial;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/** Builds destination links for Google Maps, Waze and geo URIs. */
final class DestinationLinks
{
    private static final String MAPS =
            "https://www.google.com/maps/dir/?api=1&travelmode=driving&dir_action=navigate&destination=";

    private final String query;

    DestinationLinks(String address)
    {
        // A blank address throws, so route() also throws if any stop is blank.
        address = address.trim();
        if (address.isEmpty())
            throw new IllegalArgumentException("Adresse fehlt");

        query = encode(address);
    }

    private static String encode(String value)
    {
        try {
            // URLEncoder writes spaces as '+'. A literal '+' is already encoded as %2B, so the
            // replacement only affects spaces.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    String maps()
    {
        return MAPS + query;
    }

    /** Creates a Google Maps route for an ordered set of stop addresses. The
        last address is the destination and all preceding addresses become a
        pipe-separated waypoint list in one URL. */
    static String route(List<String> addresses)
    {
        int last = addresses.size() - 1;
        if (last < 0)
            throw new IllegalArgumentException("Keine Stopps");

        String url = new DestinationLinks(addresses.get(last)).maps();
        if (last == 0)
            return url;

        StringBuilder waypoints = new StringBuilder(url).append("&waypoints=");
        for (int i = 0; i < last; i++) {
            if (i > 0)
                waypoints.append("%7C");

            /* A literal pipe inside an address must not split the waypoint
               list. */
            String stop = addresses.get(i).replace('|', ',');
            waypoints.append(new DestinationLinks(stop).query);
        }

        return waypoints.toString();
    }

    String waze()
    {
        return "https://waze.com/ul?navigate=yes&utm_source=fahrzeugbestand&q=" + query;
    }

    String geo()
    {
        return "geo:0,0?q=" + query;
    }
}
