/*
 * Loads the shortcut list from preferences once, in the constructor, into the public items list.
 * save writes the whole list back as one JSON string. togglePinned replaces one entry and saves at
 * once. getShortcuts hands out a copy of the list.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The custom shortcuts, kept in prefs "shortcuts" under "shortcut_list" as
 * [{id, name, type, target, categories: [ids], favorite}].
 */
public final class ShortcutRepository {
    public final SharedPreferences prefs;
    public final ArrayList<Shortcut> items = new ArrayList<>();

    public ShortcutRepository(Context context) {
        prefs = context.getSharedPreferences("shortcuts", Context.MODE_PRIVATE);
        // The try wraps the whole loop, so an entry without id, name, type or target ends loading
        // there: earlier entries stay in items and later ones are dropped. A missing categories
        // array gives an empty set, and a missing favorite gives false.
        try {
            JSONArray list = new JSONArray(prefs.getString("shortcut_list", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                HashSet<String> categories = new HashSet<>();
                JSONArray ids = entry.optJSONArray("categories");
                if (ids != null) {
                    for (int j = 0; j < ids.length(); j++) categories.add(ids.getString(j));
                }
                items.add(new Shortcut(entry.getString("id"), entry.getString("name"), entry.getString("type"),
                        entry.getString("target"), categories, entry.optBoolean("favorite", false)));
            }
        } catch (JSONException ignored) {
        }
    }

    public void save() {
        JSONArray list = new JSONArray();
        try {
            for (Shortcut shortcut : items) {
                JSONArray ids = new JSONArray();
                for (Object id : shortcut.categories) ids.put(id);
                // Each entry is written with the same keys the constructor reads, so a save
                // followed by a fresh load gives back the same shortcuts.
                list.put(new JSONObject()
                        .put("id", shortcut.shortcutId)
                        .put("name", shortcut.label)
                        .put("type", shortcut.type)
                        .put("target", shortcut.target)
                        .put("categories", ids)
                        .put("favorite", shortcut.pinned));
            }
        } catch (JSONException e) {
            // On a JSONException nothing is written, and the stored list stays as it was.
            return;
        }
        prefs.edit().putString("shortcut_list", list.toString()).apply();
    }

    public void togglePinned(String id) {
        for (int i = 0; i < items.size(); i++) {
            Shortcut shortcut = items.get(i);
            if (shortcut.shortcutId.equals(id)) {
                // The entry is rebuilt with the flag flipped rather than changed in place. Only
                // the first entry with a matching id is replaced; an unknown id changes nothing
                // and saves nothing.
                items.set(i, new Shortcut(shortcut.shortcutId, shortcut.label, shortcut.type, shortcut.target,
                        shortcut.categories, !shortcut.pinned));
                save();
                return;
            }
        }
    }

    public List<Shortcut> getShortcuts() {
        // Changes made to the returned list do not reach items.
        return new ArrayList<>(items);
    }
}
