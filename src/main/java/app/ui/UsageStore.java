package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Set;

/**
 * Every launch with its time, kept in prefs "usage_statistics" under "launches" as a JSON array of
 * {kind, id, category, categories, time}; kind is "apps" or "shortcuts".
 */
public final class UsageStore {
    public final SharedPreferences prefs;

    public UsageStore(Context context) {
        prefs = context.getSharedPreferences("usage_statistics", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]". A stored value that no longer parses also yields an empty
     * array, and the next recordUsage then writes that empty history plus one launch.
     */
    public final JSONArray load() {
        try {
            return new JSONArray(prefs.getString("launches", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Reads, extends and rewrites the whole array on every launch. Nothing in this class trims it,
     * so its size grows with the history.
     */
    public final void recordUsage(String kind, String id, String category, Set<String> categories) {
        JSONArray launches = load();
        try {
            JSONObject launch = new JSONObject();
            launch.put("kind", kind);
            launch.put("id", id);
            // The category key is left out when there is none. Readers here only use kind, id,
            // categories and time.
            if (category != null) {
                launch.put("category", category);
            }
            launch.put("categories", new JSONArray(categories));
            launch.put("time", System.currentTimeMillis());
            launches.put(launch);
        } catch (JSONException e) {
            // If building the entry fails, this launch is dropped and the stored history stays as
            // it was.
            return;
        }
        // apply() writes asynchronously. A load() right after this call still sees the new value
        // through the same SharedPreferences instance.
        prefs.edit().putString("launches", launches.toString()).apply();
    }

    /**
     * Launch counts since the given time: apps by package, shortcuts by id, categories by id
     * (a launch counts for each of its categories).
     */
    public final MethodSet countsSince(long since) {
        // Counting is done with Integer values. A launch whose kind is not "apps" counts as a
        // shortcut.
        HashMap<String, Integer> apps = new HashMap<>();
        HashMap<String, Integer> shortcuts = new HashMap<>();
        HashMap<String, Integer> categories = new HashMap<>();
        JSONArray launches = load();
        for (int i = 0; i < launches.length(); i++) {
            JSONObject launch = launches.optJSONObject(i);
            // Entries that are not objects are skipped. An entry without time reads as 0, so it
            // counts only when since is 0 or less.
            if (launch == null || launch.optLong("time") < since) {
                continue;
            }
            HashMap<String, Integer> target = "apps".equals(launch.optString("kind")) ? apps : shortcuts;
            // A launch without an id counts under the empty string. Names from
            // MainActivity.refreshStatistics never match it, so it never shows in a card.
            target.merge(launch.optString("id"), 1, Integer::sum);
            JSONArray ids = launch.optJSONArray("categories");
            // A launch adds one to each of its categories. A launch with two categories therefore
            // adds 2 to the category counts but only 1 to the app or shortcut counts.
            for (int j = 0; ids != null && j < ids.length(); j++) {
                categories.merge(ids.optString(j), 1, Integer::sum);
            }
        }
        return new MethodSet(apps, shortcuts, categories);
    }

    /**
     * Launch counts since the given time by order key ("app:<package>", "shortcut:<id>"), as
     * AppCatalog.usageScore reads them.
     */
    public final HashMap<String, Long> usageCounts(long since) {
        HashMap<String, Long> counts = new HashMap<>();
        JSONArray launches = load();
        for (int i = 0; i < launches.length(); i++) {
            JSONObject launch = launches.optJSONObject(i);
            if (launch != null && launch.optLong("time") >= since) {
                // With since set to 0, every launch that has a time counts; applySorting calls it
                // that way.
                counts.merge(keyOf(launch), 1L, Long::sum);
            }
        }
        return counts;
    }

    /**
     * The time of the latest launch by order key.
     */
    public final HashMap<String, Long> lastUsed() {
        HashMap<String, Long> times = new HashMap<>();
        JSONArray launches = load();
        for (int i = 0; i < launches.length(); i++) {
            JSONObject launch = launches.optJSONObject(i);
            if (launch != null) {
                // Math::max keeps the newest time per key, whatever the order of the array.
                times.merge(keyOf(launch), launch.optLong("time"), Math::max);
            }
        }
        return times;
    }

    /**
     * Clears every key in "usage_statistics", not only "launches".
     */
    public final void clear() {
        prefs.edit().clear().apply();
    }

    /**
     * Uses the same rule as countsSince: only kind "apps" gives an app key, and any other kind
     * gives a shortcut key.
     */
    public static String keyOf(JSONObject launch) {
        String id = launch.optString("id");
        return "apps".equals(launch.optString("kind")) ? OrderStore.appKey(id) : OrderStore.shortcutKey(id);
    }
}
