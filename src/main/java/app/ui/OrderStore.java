package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The item order of each overview section, kept in prefs "section_item_order" under "orders" as
 * {sectionId: [key, ...]} with keys "app:<package>" and "shortcut:<id>".
 */
public final class OrderStore {
    public final SharedPreferences prefs;

    public OrderStore(Context context) {
        prefs = context.getSharedPreferences("section_item_order", Context.MODE_PRIVATE);
    }

    public static String appKey(String packageName) {
        return "app:" + packageName;
    }

    public static String shortcutKey(String shortcutId) {
        return "shortcut:" + shortcutId;
    }

    /**
     * Missing or unparseable JSON yields an empty object, so callers never see a JSONException.
     */
    public final JSONObject load() {
        try {
            return new JSONObject(prefs.getString("orders", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Stored keys that are still present come first, in stored order; the other keys follow in
     * their given order.
     */
    public final ArrayList applyOrder(String sectionId, ArrayList keys) {
        ArrayList result = new ArrayList<>();
        HashSet present = new HashSet<>(keys);
        // A missing section, or a value that isn't an array, gives null and the stored order is
        // skipped.
        JSONArray stored = load().optJSONArray(sectionId);
        if (stored != null) {
            for (int i = 0; i < stored.length(); i++) {
                String key = stored.optString(i);
                // Stored keys no longer in keys are dropped, and a key repeated in storage is
                // taken once. With stored [b, x, a] and keys [a, b, c], the result is [b, a, c].
                if (present.contains(key) && !result.contains(key)) {
                    result.add(key);
                }
            }
        }
        for (Object key : keys) {
            if (!result.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }

    public final void saveOrder(String sectionId, ArrayList keys) {
        JSONObject orders = load();
        try {
            orders.put(sectionId, new JSONArray(keys));
        } catch (JSONException e) {
            // On failure nothing is written and the earlier orders stay in prefs.
            return;
        }
        prefs.edit().putString("orders", orders.toString()).apply();
    }
}
