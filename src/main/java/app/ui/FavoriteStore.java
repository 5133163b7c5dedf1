/*
 * Loads the favorite set once, keeps it in memory and writes the whole set back after each toggle.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;

/**
 * The favorite apps, kept as package names in prefs "favorites" under "packages".
 */
public final class FavoriteStore {
    public final SharedPreferences prefs;
    public final HashSet<String> favorites;

    public FavoriteStore(Context context) {
        prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified.
        favorites = new HashSet<>(prefs.getStringSet("packages", Collections.emptySet()));
    }

    public final void toggleFavorite(String packageName) {
        if (!favorites.remove(packageName)) {
            favorites.add(packageName);
        }
        // A fresh copy is stored, and apply writes it asynchronously.
        prefs.edit().putStringSet("packages", new HashSet<>(favorites)).apply();
    }
}
