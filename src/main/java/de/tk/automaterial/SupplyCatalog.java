package de.tk.automaterial;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Search in the supply catalog of the server: every term must stand in name, category or code. */
final class SupplyCatalog {
    static List<JSONObject> search(JSONArray catalog, String query) {
        String folded = Inventory.folded(query);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject article = catalog.optJSONObject(i);
            if (article == null) continue;
            String text = Inventory.folded(article.optString("name") + " " + article.optString("category") + " " + article.optString("code"));
            boolean all = true;
            for (String term : folded.split(" ")) all &= text.contains(term);
            if (all) out.add(article);
        }
        return out;
    }
}
