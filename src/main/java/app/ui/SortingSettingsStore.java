/*
 * Persists SortingSettings in the "sorting_settings" preferences, one key per field. After each
 * save it also writes the whole state as one JSON string under "configuration_v1" in a second
 * preferences file. The constructor rewrites that copy from the loaded settings, so the copy is
 * present even before the first save. load supplies a default for every missing key.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the sorting settings in "sorting_settings" and a JSON copy in "system_backup_sorting", which the
 * full-backup agent restores.
 */
public final class SortingSettingsStore
{
  public final SharedPreferences prefs;
  public final SharedPreferences mirror;

  public SortingSettingsStore( Context context )
  {
    prefs = context.getSharedPreferences( "sorting_settings", Context.MODE_PRIVATE );
    mirror = context.getSharedPreferences( "system_backup_sorting", Context.MODE_PRIVATE );
    // Before any save, load returns the defaults: MANUAL, all four semi flags on, day from 6,
    // evening from 18, 8 automatic favorites, and suggestions on every 14 days.
    writeMirror( load() );
  }

  public final SortingSettings load()
  {
    // The mode is stored by its enum name and read back with valueOf.
    return new SortingSettings( AutomationMode.valueOf( prefs.getString( "mode", AutomationMode.MANUAL.name() ) ),
        prefs.getBoolean( "semi_favorites", true ),
        prefs.getBoolean( "semi_categories", true ),
        prefs.getBoolean( "semi_apps", true ),
        prefs.getBoolean( "semi_shortcuts", true ),
        prefs.getBoolean( "time_profile_enabled", false ),
        prefs.getInt( "day_start_hour", 6 ),
        prefs.getInt( "evening_start_hour", 18 ),
        prefs.getInt( "automatic_favorite_count", 8 ),
        prefs.getBoolean( "always_start_favorites", false ),
        prefs.getBoolean( "suggestions_enabled", true ),
        prefs.getInt( "suggestion_interval_days", 14 ) );
  }

  public final void save( SortingSettings state )
  {
    // apply() queues the write; the mirror written next uses commit().
    prefs.edit()
        .putString( "mode", state.mode.name() )
        .putBoolean( "semi_favorites", state.semiFavorites )
        .putBoolean( "semi_categories", state.semiCategories )
        .putBoolean( "semi_apps", state.semiApps )
        .putBoolean( "semi_shortcuts", state.semiShortcuts )
        .putBoolean( "time_profile_enabled", state.timeProfileEnabled )
        .putInt( "day_start_hour", state.dayStartHour )
        .putInt( "evening_start_hour", state.eveningStartHour )
        .putInt( "automatic_favorite_count", state.automaticFavoriteCount )
        .putBoolean( "always_start_favorites", state.alwaysStartFavorites )
        .putBoolean( "suggestions_enabled", state.suggestionsEnabled )
        .putInt( "suggestion_interval_days", state.suggestionIntervalDays )
        .apply();
    // The mirror gets the same state that was just saved, so both stores hold equal values.
    writeMirror( state );
  }

  // commit() so that a full backup started right after the constructor finds the copy on disk.
  public final void writeMirror( SortingSettings state )
  {
    try
    {
      // The JSON copy uses camelCase keys and a "version" field set to 1, unlike the snake_case
      // keys of the main preferences.
      JSONObject json = new JSONObject()
          .put( "version", 1 )
          .put( "mode", state.mode.name() )
          .put( "semiFavorites", state.semiFavorites )
          .put( "semiCategories", state.semiCategories )
          .put( "semiApps", state.semiApps )
          .put( "semiShortcuts", state.semiShortcuts )
          .put( "timeProfileEnabled", state.timeProfileEnabled )
          .put( "dayStartHour", state.dayStartHour )
          .put( "eveningStartHour", state.eveningStartHour )
          .put( "automaticFavoriteCount", state.automaticFavoriteCount )
          .put( "alwaysStartFavorites", state.alwaysStartFavorites )
          .put( "suggestionsEnabled", state.suggestionsEnabled )
          .put( "suggestionIntervalDays", state.suggestionIntervalDays );
      mirror.edit().putString( "configuration_v1", json.toString() ).commit();
    }
    catch( JSONException ignored )
    {
    }
  }
}
