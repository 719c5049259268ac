/*
 * Builds one day's stop list from live job data and saved snapshots, then cuts the ordered
 * addresses into Google Maps route links. A live job wins over its snapshot, so a job that is live
 * but closed or moved to another day drops out even if it was selected. The saved order places
 * matching stops first, and the remaining stops follow in insertion order. split depends on
 * DestinationLinks.route and a 2048-character link limit.
 */
package de.tk.automaterial;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Decides which open stops belong to one day, preserves the saved order and
    splits the ordered list only as far as a selectable launch link requires. */
final class DailyRoute
{
    static boolean dateValid(String value)
    {
        // The pattern requires four-digit year form. LocalDate.parse then rejects impossible dates
        // such as 2023-02-30, and the year check rejects 0000.
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
            return false;

        try {
            return LocalDate.parse(value).getYear() > 0;
        } catch (DateTimeException date) {
            return false;
        }
    }

    static List<JSONObject> stops(String day, JSONArray liveJobs, JSONArray selected,
                                  JSONArray order)
    {
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        // Holds every live id, open or not, so snapshots cannot bring back a job whose live state
        // excludes it.
        Set<String> knownOpen = new HashSet<>();

        for (int i = 0; liveJobs != null && i < liveJobs.length(); i++) {
            JSONObject job = liveJobs.optJSONObject(i);
            if (job == null || job.optString("id", "").isEmpty())
                continue;

            String id = job.optString("id");
            knownOpen.add(id);
            if (JobBook.open(job) && day.equals(job.optString("planned_for")))
                byId.put(id, job);
        }

        for (int i = 0; selected != null && i < selected.length(); i++) {
            JSONObject snapshot = selected.optJSONObject(i);
            if (snapshot == null || !day.equals(snapshot.optString("planned_for")))
                continue;

            String id = snapshot.optString("id", "");
            if (!id.isEmpty() && !knownOpen.contains(id))
                byId.putIfAbsent(id, snapshot);
        }

        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; order != null && i < order.length(); i++) {
            // remove places each stop at most once, even if the order repeats an id. Unknown ids
            // and missing entries, read as "", are skipped.
            JSONObject stop = byId.remove(order.optString(i));
            if (stop != null)
                result.add(stop);
        }

        // Stops missing from the saved order follow: first live jobs in list order, then
        // snapshot-only stops.
        result.addAll(byId.values());
        return result;
    }

    static List<Segment> split(List<String> addresses)
    {
        List<Segment> segments = new ArrayList<>();
        int start = 0;

        while (start < addresses.size()) {
            int end = start + 1;
            String url = DestinationLinks.route(addresses.subList(start, end));

            // A segment holds at most 4 addresses and grows only while the link stays within 2048
            // characters. With six short addresses the segments are [0,4) and [4,6).
            while (end < addresses.size() && end - start < 4) {
                String larger = DestinationLinks.route(addresses.subList(start, end + 1));
                if (larger.length() > 2048)
                    break;
                url = larger;
                end++;
            }

            // A single address whose link alone exceeds the limit still gets its own segment, with
            // a null url. The loop always advances by at least one.
            segments.add(new Segment(start, end, url.length() <= 2048 ? url : null));
            start = end;
        }

        return segments;
    }

    /**
     * A half-open range [first, end) into the address list passed to split, with its route link or
     * null.
     */
    static final class Segment
    {
        final int first;
        final int end;

        final String url;

        Segment(int first, int end, String url)
        {
            this.first = first;
            this.end = end;
            this.url = url;
        }
    }
}
