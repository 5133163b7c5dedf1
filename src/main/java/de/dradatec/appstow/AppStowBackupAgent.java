/*
 * Restores sorting settings after an Android backup restore. During a full backup it constructs a
 * SortingSettingsStore and then lets the helper write the backup. After a restore it reads a JSON
 * configuration from the "system_backup_sorting" preferences and checks its version and value
 * ranges. Only valid settings are saved through the store, and saving them also clears related
 * history and usage data.
 */
package de.dradatec.appstow;

import app.ui.AutomationMode;
import app.ui.SortingSettings;
import app.ui.SortingSettingsStore;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FullBackupDataOutput;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppStowBackupAgent extends BackupAgentHelper {
    @Override
    public final void onFullBackup(FullBackupDataOutput data) throws IOException {
        // The instance is not kept; only the constructor runs, before the helper writes its backup
        // data.
        new SortingSettingsStore(this);
        super.onFullBackup(data);
    }

    @Override
    public final void onRestoreFinished() {
        super.onRestoreFinished();
        SharedPreferences sharedPreferences = getSharedPreferences("system_backup_sorting", MODE_PRIVATE);
        SortingSettings sortingSettings = null;
        try {
            // A missing key leaves sortingSettings null, so nothing local changes.
            String configuration = sharedPreferences.getString("configuration_v1", null);
            if (configuration != null) {
                JSONObject json = new JSONObject(configuration);
                // Any other version skips restoring.
                if (json.getInt("version") == 1) {
                    int dayStartHour = json.getInt("dayStartHour");
                    int eveningStartHour = json.getInt("eveningStartHour");
                    int favoriteCount = json.getInt("automaticFavoriteCount");
                    int intervalDays = json.getInt("suggestionIntervalDays");
                    // The settings are built before the range check, so the constructor receives
                    // unchecked values. An unknown mode name makes valueOf throw
                    // IllegalArgumentException, which the catch absorbs.
                    sortingSettings = new SortingSettings(
                            AutomationMode.valueOf(json.getString("mode")),
                            json.getBoolean("semiFavorites"),
                            json.getBoolean("semiCategories"),
                            json.getBoolean("semiApps"),
                            json.getBoolean("semiShortcuts"),
                            json.getBoolean("timeProfileEnabled"),
                            dayStartHour, eveningStartHour, favoriteCount,
                            json.getBoolean("alwaysStartFavorites"),
                            json.getBoolean("suggestionsEnabled"),
                            intervalDays);
                    // Discard restored settings whose values are out of range
                    if (dayStartHour < 0 || dayStartHour > 23 || eveningStartHour < 0 || eveningStartHour > 23 || dayStartHour == eveningStartHour || favoriteCount < 3 || favoriteCount > 30 || (intervalDays != 7 && intervalDays != 14 && intervalDays != 30 && intervalDays != 60 && intervalDays != 90)) {
                        // For example, dayStartHour 6 with eveningStartHour 6, favoriteCount 2, or
                        // intervalDays 21 each discards the whole configuration.
                        sortingSettings = null;
                    }
                }
            }
        } catch (JSONException | IllegalArgumentException | ClassCastException e) {
        }
        // Any parse, enum or type failure also lands here as null, leaving existing data
        // untouched.
        if (sortingSettings != null) {
            new SortingSettingsStore(this).save(sortingSettings);
            // These keys are removed only after the restored settings are saved. commit writes
            // synchronously before the restore callback returns.
            SharedPreferences.Editor editor = getSharedPreferences("sorting_settings", MODE_PRIVATE).edit()
                    .remove("automatic_history_approved")
                    .remove("restored_auto_favorites_pending")
                    .remove("last_suggestion_handled_at");
            editor.commit();
            // Every usage statistic is dropped, not just the entries that the restore affects.
            getSharedPreferences("usage_statistics", MODE_PRIVATE).edit().clear().commit();
        }
    }
}
