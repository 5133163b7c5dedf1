package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The order of the overview sections, kept in prefs "overview_order" under "section_order" as a
 * JSON array of section ids.
 */
public final class SectionOrderStore {
    public final SharedPreferences prefs;

    public SectionOrderStore(Context context) {
        prefs = context.getSharedPreferences("overview_order", Context.MODE_PRIVATE);
    }

    /**
     * The whole stored order is replaced by the ids in the list's current order.
     */
    public final void commit(ArrayList<CategoryItem> sections) {
        JSONArray ids = new JSONArray();
        for (CategoryItem section : sections) {
            ids.put(section.id);
        }
        prefs.edit().putString("section_order", ids.toString()).apply();
    }

    /**
     * The sections with stored ids first, in stored order, then the others in their given order.
     */
    public final ArrayList<CategoryItem> applyOrder(ArrayList<CategoryItem> sections) {
        ArrayList<CategoryItem> ordered = new ArrayList<>();
        try {
            // Unparseable JSON throws here, before any section is placed, so the given order is
            // used unchanged.
            JSONArray ids = new JSONArray(prefs.getString("section_order", "[]"));
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i);
                for (CategoryItem section : sections) {
                    // The contains check takes a section once even if its id repeats. With stored
                    // [b, a] and sections [a, b, c], the result is [b, a, c]; stored ids with no
                    // section are skipped.
                    if (section.id.equals(id) && !ordered.contains(section)) {
                        ordered.add(section);
                    }
                }
            }
        } catch (JSONException e) {
        }
        for (CategoryItem section : sections) {
            if (!ordered.contains(section)) {
                ordered.add(section);
            }
        }
        return ordered;
    }
}
