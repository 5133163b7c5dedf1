/*
 * Backs up, validates and restores the app's stored preference files as one encrypted JSON file
 * behind a content Uri, and also holds small dialog, network, ranking, favorites-merge and
 * line-diff helpers. createBackup gathers the stores into a JSON object, checks it with
 * validateBackup, encrypts it with AES-GCM into an envelope, writes it, and reads it back until
 * the provider returns the same bytes. readBackup reads and decrypts such a file with retries and
 * validates the result; restoreBackup then overwrites the stores while holding the class lock.
 * Before overwriting, restoreBackup writes a journal of every store in PREFERENCE_NAMES plus the
 * language, and on failure rolls back from in-memory copies. If that rollback also fails, the
 * journal stays on disk and restoreJournalIfPresent replays it on a later call.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.AtomicFile;

import app.ui2.UiUtils;

import de.dradatec.appstow.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.SyncFailedException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly and is
 * used through the class itself.
 */
public abstract class BackupHelper {
    /**
     * The ten SharedPreferences store names that the restore journal snapshots and replays.
     * restoreFromJournal requires a journal with exactly this many stores, each of these names
     * present, and it rewrites them in this order.
     */
    public static final String[] PREFERENCE_NAMES = {
            "categories",
            "favorites",
            "shortcuts",
            "overview_order",
            "section_item_order",
            "overview_display",
            "sorting_settings",
            "ui_settings",
            "statistics_display",
            "usage_statistics"
    };

    /**
     * Pauses in milliseconds between the three read-back attempts in createBackup.
     * sleepBeforeRetry needs at least attempts minus one entries, here 2, for at most 1000 ms of
     * waiting in total.
     */
    public static final long[] RETRY_DELAYS_SHORT = {250, 750};

    /**
     * Pauses in milliseconds between the seven read attempts in readBackup; the six entries cover
     * the six gaps, adding up to 5000 ms at most.
     */
    public static final long[] RETRY_DELAYS_LONG = {250, 250, 500, 750, 1250, 2000};

    /**
     * Synchronized on BackupHelper.class, the same monitor restoreBackup takes, so a journal
     * replay never interleaves with a running restore. Returns true only when a journal existed
     * and was replayed completely.
     */
    public static synchronized boolean restoreJournalIfPresent(Context context) throws IOException {
        return restoreFromJournal(context);
    }

    /**
     * Builds the backup JSON, writes it encrypted to uri and returns counts taken from the
     * confirmed content. prepareSettingsForBackup is run unconditionally, so it must not be null.
     * When backupAutomaticFavorites is null, the automatic favorites snapshot step is skipped.
     * Throws JSONException if stored data breaks validateBackup's rules, before the file is
     * opened. Throws BackupNotConfirmedException when three read-backs never match.
     */
    public static BackupSummary createBackup(
            Context context,
            Uri uri,
            Runnable prepareSettingsForBackup,
            ArrayList<String> backupAutomaticFavorites
    ) throws IOException, JSONException {
        SharedPreferences categoryPreferences = context.getSharedPreferences("categories", Context.MODE_PRIVATE);
        SharedPreferences favoritePreferences = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        SharedPreferences shortcutPreferences = context.getSharedPreferences("shortcuts", Context.MODE_PRIVATE);
        SharedPreferences overviewOrderPreferences = context.getSharedPreferences("overview_order", Context.MODE_PRIVATE);
        SharedPreferences sectionOrderPreferences = context.getSharedPreferences("section_item_order", Context.MODE_PRIVATE);
        SharedPreferences overviewDisplayPreferences = context.getSharedPreferences("overview_display", Context.MODE_PRIVATE);

        // The "[]" and "{}" defaults give empty structures when nothing has been stored yet; a
        // stored value that is not valid JSON throws JSONException here, before anything is
        // written.
        JSONArray categories = new JSONArray(categoryPreferences.getString("category_list", "[]"));
        JSONObject categoryAssignments = new JSONObject(categoryPreferences.getString("category_assignments", "{}"));
        boolean categorySymbolsEnabled = categoryPreferences.getBoolean("category_symbols_enabled", false);

        // The string set has no defined order, so it is sorted to make the favorites array come
        // out the same for the same set.
        ArrayList<String> sortedFavorites = new ArrayList<>(favoritePreferences.getStringSet("packages", Collections.emptySet()));
        Collections.sort(sortedFavorites);
        JSONArray appFavorites = new JSONArray();
        for (String packageName : sortedFavorites) {
            appFavorites.put(packageName);
        }

        JSONArray shortcuts = new JSONArray(shortcutPreferences.getString("shortcut_list", "[]"));
        JSONArray overviewOrder = new JSONArray(overviewOrderPreferences.getString("section_order", "[]"));
        JSONObject sectionItemOrder = new JSONObject(sectionOrderPreferences.getString("orders", "{}"));

        // Grid columns default to 4 when never stored; validateBackup accepts only 3 to 5, so a
        // stored value outside that range makes backup creation fail.
        JSONObject overviewDisplay = new JSONObject();
        overviewDisplay.put("gridMode", overviewDisplayPreferences.getBoolean("grid_mode", false));
        overviewDisplay.put("gridColumns", overviewDisplayPreferences.getInt("grid_columns", 4));

        // Collects the section ids that exist now, namely favorites, shortcuts and one
        // "category:<id>" per stored category. Only these may appear in sectionColumns, which is
        // the rule validateBackup enforces.
        HashSet<String> sectionIds = new HashSet<>();
        sectionIds.add("favorites");
        sectionIds.add("shortcuts");
        for (int index = 0; index < categories.length(); index++) {
            sectionIds.add("category:" + categories.getJSONObject(index).getString("id"));
        }
        // Per-section column counts live as separate keys "section_grid_columns_<sectionId>". This
        // loop strips the prefix and drops entries whose section no longer exists. For example,
        // "section_grid_columns_category:c1" is kept only while category c1 is stored.
        JSONObject sectionColumns = new JSONObject();
        for (Map.Entry<String, ?> entry : overviewDisplayPreferences.getAll().entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("section_grid_columns_")) {
                continue;
            }
            String sectionId = key.substring("section_grid_columns_".length());
            if (sectionIds.contains(sectionId)) {
                sectionColumns.put(sectionId, entry.getValue());
            }
        }
        overviewDisplay.put("sectionColumns", sectionColumns);

        // Inner document that gets encrypted; format and formatVersion 3 are the values
        // validateBackup insists on, and createdAt is the build time in epoch milliseconds.
        JSONObject backup = new JSONObject();
        backup.put("format", "appstow-backup");
        backup.put("formatVersion", 3);
        backup.put("createdAt", System.currentTimeMillis());
        backup.put("categories", categories);
        backup.put("categoryAssignments", categoryAssignments);
        backup.put("categorySymbolsEnabled", categorySymbolsEnabled);
        backup.put("favoritePackages", appFavorites);
        backup.put("shortcuts", shortcuts);
        backup.put("overviewOrder", overviewOrder);
        backup.put("sectionItemOrder", sectionItemOrder);
        backup.put("overviewDisplay", overviewDisplay);
        // SortingSettings is loaded again below for the snapshot check; both loads read the same
        // stored state.
        SortingSettings filterState = new SortingSettingsStore(context).load();
        SharedPreferences uiSharedPreferences = context.getSharedPreferences("ui_settings", Context.MODE_PRIVATE);
        // Start behavior default depends on the older "always_start_favorites" flag: true gives
        // START_ONLY, otherwise NEVER. A valid stored "start_behavior" name then overrides it.
        boolean hasLegacyAlwaysStart = context.getSharedPreferences("sorting_settings", Context.MODE_PRIVATE)
                .getBoolean("always_start_favorites", false);
        StartBehavior startBehavior = hasLegacyAlwaysStart
                ? StartBehavior.START_ONLY
                : StartBehavior.NEVER;
        String storedStartBehavior = uiSharedPreferences.getString("start_behavior", null);
        String storedControlSide = uiSharedPreferences.getString("control_side", null);
        String storedThemeMode = uiSharedPreferences.getString("theme_mode", null);
        // Each stored enum name is optional; an unknown name makes valueOf throw and the default
        // chosen above stays in place.
        if (storedStartBehavior != null) {
            try {
                startBehavior = StartBehavior.valueOf(storedStartBehavior);
            } catch (IllegalArgumentException ignored) {
            }
        }
        ControlSide controlSide = ControlSide.RIGHT;
        if (storedControlSide != null) {
            try {
                controlSide = ControlSide.valueOf(storedControlSide);
            } catch (IllegalArgumentException ignored) {
            }
        }
        ThemeMode themeMode = ThemeMode.SYSTEM;
        if (storedThemeMode != null) {
            try {
                themeMode = ThemeMode.valueOf(storedThemeMode);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (startBehavior == null || controlSide == null || themeMode == null) {
            throw new IllegalArgumentException("UI settings are incomplete.");
        }
        AppLanguage language = AppCatalog.getLanguage(context);
        SharedPreferences statsSharedPreferences = context.getSharedPreferences("statistics_display", Context.MODE_PRIVATE);
        // A missing or unknown stored period falls back to ONE_MONTH so the exported value always
        // parses in getEnumOrThrow.
        StatisticsPeriod statisticsPeriod = StatisticsPeriod.ONE_MONTH;
        try {
            statisticsPeriod = StatisticsPeriod.valueOf(
                    statsSharedPreferences.getString("statistics_period", "ONE_MONTH"));
        } catch (IllegalArgumentException | NullPointerException ignored) {
        }
        // Clamped to the set parseBackupSettings accepts, 5, 10, 25, 50 or -1; any other stored
        // number, such as 7, is exported as 10 so the backup still validates.
        int statisticsTopLimit = statsSharedPreferences.getInt("statistics_top_limit", 10);
        if (statisticsTopLimit != 5 && statisticsTopLimit != 10 && statisticsTopLimit != 25
                && statisticsTopLimit != 50 && statisticsTopLimit != -1) {
            statisticsTopLimit = 10;
        }
        // parseCardOrder drops unknown and repeated keys, so the array exported here passes the
        // strict card-order check in parseBackupSettings.
        ArrayList<String> statisticsCardOrder = parseCardOrder(statsSharedPreferences.getString("statistics_card_order_v2", ""));
        // Key names and nesting here must match what parseBackupSettings reads back; a renamed or
        // missing key makes validateBackup reject the backup during both creation and restore.
        JSONObject settingsJson = new JSONObject()
                .put("sorting", new JSONObject()
                        .put("mode", filterState.mode.name())
                        .put("semiFavorites", filterState.semiFavorites)
                        .put("semiCategories", filterState.semiCategories)
                        .put("semiApps", filterState.semiApps)
                        .put("semiShortcuts", filterState.semiShortcuts)
                        .put("timeProfileEnabled", filterState.timeProfileEnabled)
                        .put("dayStartHour", filterState.dayStartHour)
                        .put("eveningStartHour", filterState.eveningStartHour)
                        .put("automaticFavoriteCount", filterState.automaticFavoriteCount)
                        .put("suggestionsEnabled", filterState.suggestionsEnabled)
                        .put("suggestionIntervalDays", filterState.suggestionIntervalDays))
                .put("ui", new JSONObject()
                        .put("startBehavior", startBehavior.name())
                        .put("controlSide", controlSide.name())
                        .put("themeMode", themeMode.name())
                        .put("language", language.name()))
                .put("statisticsDisplay", new JSONObject()
                        .put("period", statisticsPeriod.name())
                        .put("topLimit", statisticsTopLimit)
                        .put("cardOrder", new JSONArray(statisticsCardOrder)));
        backup.put("settings", settingsJson);
        // Snapshot step: in AUTOMATIC mode the caller's list replaces the stored favorites, so the
        // backup holds the favorites shown at that moment. In any other mode the list is ignored.
        if (backupAutomaticFavorites != null) {
            SortingSettings currentFilterState = new SortingSettingsStore(context).load();
            if (currentFilterState.mode == AutomationMode.AUTOMATIC) {
                HashSet<String> visibleShortcutIds = new HashSet<>();
                JSONArray visibleShortcuts = backup.getJSONArray("shortcuts");
                for (int index = 0; index < visibleShortcuts.length(); index++) {
                    visibleShortcutIds.add(visibleShortcuts.getJSONObject(index).getString("id"));
                }
                HashSet<String> snapshotIds = new HashSet<>();
                JSONArray snapshotFavorites = new JSONArray();
                JSONArray snapshotOrder = new JSONArray();
                // Each id must be non-null and unique, and must be either "app:" followed by a
                // package name or "shortcut:" followed by the id of a shortcut in this backup;
                // anything else aborts creation with JSONException. For example, ["app:alpha",
                // "shortcut:s1"] gives favoritePackages ["alpha"] and a favorites order of both
                // ids as given.
                for (String id : backupAutomaticFavorites) {
                    if (id == null || !snapshotIds.add(id)) {
                        throw new JSONException("Ungültiger automatischer Favorit.");
                    }
                    if (id.startsWith("app:") && id.length() > 4) {
                        snapshotFavorites.put(id.substring(4));
                    } else if (id.startsWith("shortcut:")
                            && visibleShortcutIds.contains(id.substring("shortcut:".length()))) {
                        // The visible shortcut flag is updated below.
                    } else {
                        throw new JSONException("Unbekannter automatischer Favorit.");
                    }
                    snapshotOrder.put(id);
                }
                // Every shortcut's favorite flag is rewritten from the snapshot, so a shortcut
                // that was a favorite in storage but is missing from the list ends up false.
                for (int index = 0; index < visibleShortcuts.length(); index++) {
                    JSONObject visibleShortcut = visibleShortcuts.getJSONObject(index);
                    visibleShortcut.put("favorite", snapshotIds.contains(
                            "shortcut:" + visibleShortcut.getString("id")));
                }
                // Overwrites the favorites array and the "favorites" entry of sectionItemOrder;
                // the other section orders stay as stored.
                backup.put("favoritePackages", snapshotFavorites);
                backup.getJSONObject("sectionItemOrder").put("favorites", snapshotOrder);
            }
        }
        // Runs on the assembled object, including the snapshot changes, so a file is only written
        // when the same checks that readBackup and restoreBackup apply would pass.
        validateBackup(backup);

        // A fresh random 16-byte salt and 12-byte IV for every backup. The IV length is the usual
        // GCM nonce size, and reusing an IV with the same key would weaken GCM.
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(salt);
        secureRandom.nextBytes(iv);
        // The plaintext is the compact JSON string in UTF-8; only the outer envelope is
        // pretty-printed later.
        byte[] plaintext = backup.toString().getBytes(StandardCharsets.UTF_8);
        JSONObject envelope;
        try {
            SecretKeySpec key = BackupCrypto.deriveKey(salt);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the authentication tag length in bits; decryption fails if the ciphertext or
            // tag was altered.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // BackupCrypto.AAD is fed as associated data, which GCM authenticates but does not
            // encrypt, so decryption must supply the same bytes.
            cipher.updateAAD(BackupCrypto.AAD);
            byte[] ciphertext = cipher.doFinal(plaintext);
            // The envelope repeats format and version in the clear so readBackup can reject
            // foreign files before decrypting, and it carries salt, IV and ciphertext in Base64
            // for BackupCrypto.decrypt.
            envelope = new JSONObject()
                    .put("format", "appstow-backup")
                    .put("formatVersion", 3)
                    .put("encryption", "AES-256-GCM")
                    .put("kdf", "PBKDF2-HMAC-SHA256")
                    .put("iterations", 150000)
                    .put("salt", Base64.getEncoder().encodeToString(salt))
                    .put("iv", Base64.getEncoder().encodeToString(iv))
                    .put("ciphertext", Base64.getEncoder().encodeToString(ciphertext));
        } catch (GeneralSecurityException securityException) {
            // Crypto failures are reported as IOException so callers handle them like any other
            // write failure.
            throw new IOException("Backup konnte nicht verschlüsselt werden.", securityException);
        }
        // These exact bytes, pretty-printed with an indent of 2, are what the read-back loop
        // compares against.
        byte[] encodedBackup = envelope.toString(2).getBytes(StandardCharsets.UTF_8);

        // Mode "wt" opens for writing and truncates, so a previous, longer file leaves no trailing
        // bytes behind.
        ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "wt");
        if (fileDescriptor == null) {
            throw new IOException("Backup-Datei konnte nicht geöffnet werden.");
        }
        try (ParcelFileDescriptor.AutoCloseOutputStream outputStream =
                     new ParcelFileDescriptor.AutoCloseOutputStream(fileDescriptor)) {
            outputStream.write(encodedBackup);
            outputStream.flush();
            try {
                fileDescriptor.getFileDescriptor().sync();
            } catch (SyncFailedException ignored) {
                // Sync is best effort; the read-back below confirms the written content.
            }
        }
        // Runs only after the file has been written and closed and before the read-back; an
        // exception from it propagates and skips the confirmation.
        prepareSettingsForBackup.run();
        // Read the file back until the provider returns exactly the written bytes.
        IOException lastConfirmReadError = null;
        // The written file is read back up to 3 times because some storage providers expose new
        // content late; success needs a byte-for-byte match with encodedBackup, otherwise
        // BackupNotConfirmedException carries the last read error.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                byte[] writtenBackup = readUriBytes(context, uri);
                if (Arrays.equals(encodedBackup, writtenBackup)) {
                    // The summary's time is taken at confirmation, not copied from the createdAt
                    // field inside the backup.
                    long createdAt = System.currentTimeMillis();
                    JSONArray summaryCategories = backup.getJSONArray("categories");
                    JSONObject summaryAssignments = backup.getJSONObject("categoryAssignments");
                    JSONArray summaryFavorites = backup.getJSONArray("favoritePackages");
                    JSONArray summaryShortcuts = backup.getJSONArray("shortcuts");
                    JSONObject summarySectionOrder = backup.getJSONObject("sectionItemOrder");
                    // Counts distinct package names across category assignments, favorites and
                    // every "app:" item in any section order. A package that appears in several of
                    // these counts once.
                    HashSet<String> packageNames = new HashSet<>();
                    Iterator<String> assignedPackages = summaryAssignments.keys();
                    while (assignedPackages.hasNext()) {
                        packageNames.add(assignedPackages.next());
                    }
                    for (int index = 0; index < summaryFavorites.length(); index++) {
                        packageNames.add(summaryFavorites.getString(index));
                    }
                    Iterator<String> sectionKeys = summarySectionOrder.keys();
                    while (sectionKeys.hasNext()) {
                        JSONArray sectionItems = summarySectionOrder.getJSONArray(sectionKeys.next());
                        for (int index = 0; index < sectionItems.length(); index++) {
                            String itemId = sectionItems.getString(index);
                            if (itemId.startsWith("app:") && itemId.length() > 4) {
                                packageNames.add(itemId.substring(4));
                            }
                        }
                    }
                    // Favorites total is the app favorites plus shortcuts whose favorite flag is
                    // true; for example, 2 packages and 1 flagged shortcut give 3.
                    int summaryFavoriteCount = summaryFavorites.length();
                    for (int index = 0; index < summaryShortcuts.length(); index++) {
                        if (summaryShortcuts.getJSONObject(index).optBoolean("favorite", false)) {
                            summaryFavoriteCount++;
                        }
                    }

                    return new BackupSummary(createdAt, summaryCategories.length(),
                            summaryFavoriteCount, packageNames.size(), summaryShortcuts.length());
                }
                // A zero-length read means the provider has not yet exposed the new file; any
                // other mismatch means partial or older content. Either way the loop tries again.
                lastConfirmReadError = writtenBackup.length == 0
                        ? new IOException("Der Speicheranbieter liefert die neue Backup-Datei noch leer zurück.")
                        : new IOException("Der Speicheranbieter liefert noch nicht den vollständig geschriebenen Backup-Inhalt zurück.");
            } catch (IOException readError) {
                lastConfirmReadError = readError;
            }
            // Waits 250 ms after the first attempt and 750 ms after the second; after the third
            // attempt it returns at once.
            sleepBeforeRetry(attempt, 3, RETRY_DELAYS_SHORT);
        }
        // Reached after three non-matching or failing reads; the file may still be correct later,
        // so the cause is kept as the last read error.
        throw new BackupNotConfirmedException("Backup konnte über den Speicheranbieter noch nicht bestätigt werden.",
                lastConfirmReadError);
    }

    /**
     * Reads, parses, decrypts and validates a backup file, trying up to seven times. Read errors,
     * an empty file, unparseable JSON and decryption failures are retried, because a storage
     * provider may expose a file late or partially. A wrong format marker or version, and any
     * validateBackup failure, throw at once because waiting cannot change them.
     */
    public static JSONObject readBackup(Context context, Uri uri) throws IOException, JSONException {
        Exception lastError = null;
        long[] retryDelays = RETRY_DELAYS_LONG;
        // Seven attempts with RETRY_DELAYS_LONG: six pauses between them and none after the last.
        for (int attempt = 0; attempt < 7; attempt++) {
            byte[] backupBytes;
            try {
                backupBytes = readUriBytes(context, uri);
            } catch (IOException readError) {
                lastError = readError;
                sleepBeforeRetry(attempt, 7, retryDelays);
                continue;
            }
            // Empty content is treated as not yet available rather than as an invalid file.
            if (backupBytes.length == 0) {
                lastError = new IOException("Backup-Datei ist noch leer. Der Speicheranbieter hat sie möglicherweise noch nicht vollständig bereitgestellt.");
                sleepBeforeRetry(attempt, 7, retryDelays);
                continue;
            }
            JSONObject container;
            try {
                // A parse failure can come from a file read while still incomplete, so it is
                // retried rather than thrown.
                container = new JSONObject(new String(backupBytes, StandardCharsets.UTF_8));
            } catch (JSONException parseError) {
                lastError = parseError;
                sleepBeforeRetry(attempt, 7, retryDelays);
                continue;
            }
            // Checked before decryption and not retried: a file with another format or version
            // will not turn valid on a later read.
            if (!"appstow-backup".equals(container.optString("format", ""))
                    || container.optInt("formatVersion", -1) != 3) {
                throw new JSONException("Diese Backup-Datei gehört nicht zum unterstützten AppStow-Backupformat v3.");
            }
            JSONObject backup;
            try {
                // Decryption or authentication errors are retried as well, since truncated
                // ciphertext read too early also fails here.
                backup = BackupCrypto.decrypt(container);
            } catch (IOException | JSONException error) {
                lastError = error;
                sleepBeforeRetry(attempt, 7, retryDelays);
                continue;
            }
            // Validation errors from the decrypted content propagate at once and end the loop.
            validateBackup(backup);
            return backup;
        }
        // Rethrows the last recorded cause with its own type, so a parse problem reaches the
        // caller as JSONException and a read problem as IOException.
        if (lastError instanceof JSONException) {
            throw (JSONException) lastError;
        }
        if (lastError instanceof IOException) {
            throw (IOException) lastError;
        }
        throw new IOException("Backup-Datei konnte nicht gelesen werden.");
    }

    /**
     * Reads the whole content behind uri into memory and stops with IOException once it would
     * exceed 5 MiB (5,242,880 bytes). A null stream from the resolver is also reported as
     * IOException.
     */
    public static byte[] readUriBytes(Context context, Uri uri) throws IOException {
        final long maxBackupSize = 5L * 1024L * 1024L;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                throw new IOException("Backup-Datei konnte nicht geöffnet werden.");
            }
            byte[] buffer = new byte[8192];
            int byteCount;
            while ((byteCount = inputStream.read(buffer)) != -1) {
                // Written as size > max - count instead of size + count > max to avoid overflow. A
                // file of exactly 5,242,880 bytes passes, and one more byte fails.
                if (outputStream.size() > maxBackupSize - byteCount) {
                    throw new IOException("Backup-Datei ist zu groß.");
                }
                outputStream.write(buffer, 0, byteCount);
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * Throws JSONException on the first rule the backup breaks and returns normally otherwise; it
     * never modifies the object. createBackup, readBackup and restoreBackup all rely on these
     * rules.
     */
    public static void validateBackup(JSONObject backup) throws JSONException {
        if (!"appstow-backup".equals(backup.optString("format", ""))) {
            throw new JSONException("Unbekanntes Backup-Format.");
        }
        if (backup.optInt("formatVersion", -1) != 3) {
            throw new JSONException("Diese Backup-Version wird nicht unterstützt.");
        }
        // Called only for its checks of the settings section; the parsed result is discarded here.
        parseBackupSettings(backup);
        // These six sections are required; the getters throw JSONException when one is missing or
        // has the wrong JSON type.
        JSONArray categories = backup.getJSONArray("categories");
        JSONObject categoryAssignments = backup.getJSONObject("categoryAssignments");
        JSONArray appFavorites = backup.getJSONArray("favoritePackages");
        JSONArray shortcuts = backup.getJSONArray("shortcuts");
        JSONArray overviewOrder = backup.getJSONArray("overviewOrder");
        JSONObject sectionItemOrder = backup.getJSONObject("sectionItemOrder");
        // Optional, but when present it must be a real JSON boolean; a string "true" is rejected.
        if (backup.has("categorySymbolsEnabled")
                && !(backup.get("categorySymbolsEnabled") instanceof Boolean)) {
            throw new JSONException("Ungültige Symbol-Einstellung im Backup.");
        }

        // Category ids must be unique. Names must be unique ignoring case, using Locale.ROOT so
        // the comparison does not depend on the device language. For example, "Work" and "work" in
        // one backup are rejected.
        HashSet<String> categoryIds = new HashSet<>();
        HashSet<String> categoryNames = new HashSet<>();
        for (int index = 0; index < categories.length(); index++) {
            JSONObject category = categories.getJSONObject(index);
            String id = category.getString("id");
            requireTrimmed(id, "Ungültige Kategorien im Backup.");
            String name = category.getString("name");
            requireTrimmed(name, "Ungültige Kategorien im Backup.");
            if (category.has("symbol")) {
                requireTrimmed(category.getString("symbol"), "Ungültige Kategorien im Backup.");
            }
            if (!categoryIds.add(id)
                    || !categoryNames.add(name.toLowerCase(Locale.ROOT))) {
                throw new JSONException("Ungültige Kategorien im Backup.");
            }
        }

        // overviewDisplay is optional; when present, gridMode, gridColumns and sectionColumns are
        // all required.
        if (backup.has("overviewDisplay")) {
            JSONObject overviewDisplay = backup.getJSONObject("overviewDisplay");
            if (!overviewDisplay.has("gridMode")
                    || !(overviewDisplay.get("gridMode") instanceof Boolean)) {
                throw new JSONException("Ungültige Ansicht im Backup.");
            }
            validateColumnCount(overviewDisplay.get("gridColumns"));
            JSONObject sectionColumns = overviewDisplay.getJSONObject("sectionColumns");
            Iterator<String> sectionIds = sectionColumns.keys();
            while (sectionIds.hasNext()) {
                String sectionId = sectionIds.next();
                // A section id is valid if it is favorites, shortcuts, or "category:" followed by
                // an id defined in this backup's categories. This matches the filter createBackup
                // applies.
                boolean validSection = "favorites".equals(sectionId)
                        || "shortcuts".equals(sectionId)
                        || (sectionId.startsWith("category:")
                        && categoryIds.contains(sectionId.substring("category:".length())));
                if (!validSection) {
                    throw new JSONException("Unbekannte Kategorie in der Anzeigeeinstellung.");
                }
                validateColumnCount(sectionColumns.get(sectionId));
            }
        }

        // Each package key must be trimmed and non-empty, and every category id it lists must
        // exist among the backup's categories.
        Iterator<String> assignmentKeys = categoryAssignments.keys();
        while (assignmentKeys.hasNext()) {
            String packageName = assignmentKeys.next();
            requireTrimmed(packageName, "Ungültige App-Zuweisung im Backup.");
            JSONArray assignedIds = categoryAssignments.getJSONArray(packageName);
            for (int index = 0; index < assignedIds.length(); index++) {
                String categoryId = assignedIds.getString(index);
                requireTrimmed(categoryId, "Ungültige App-Zuweisung im Backup.");
                if (!categoryIds.contains(categoryId)) {
                    throw new JSONException("App-Zuweisung verweist auf eine unbekannte Kategorie.");
                }
            }
        }

        // Favorite package names must be trimmed, non-empty and unique.
        HashSet<String> appIds = new HashSet<>();
        for (int index = 0; index < appFavorites.length(); index++) {
            String packageName = appFavorites.getString(index);
            requireTrimmed(packageName, "Ungültiger oder doppelter Favorit im Backup.");
            if (!appIds.add(packageName)) {
                throw new JSONException("Ungültiger oder doppelter Favorit im Backup.");
            }
        }

        // Every shortcut needs trimmed id, name, type and target strings; ids must be unique.
        HashSet<String> shortcutIds = new HashSet<>();
        for (int index = 0; index < shortcuts.length(); index++) {
            JSONObject shortcut = shortcuts.getJSONObject(index);
            String id = shortcut.getString("id");
            requireTrimmed(id, "Ungültiger Shortcut im Backup.");
            requireTrimmed(shortcut.getString("name"), "Ungültiger Shortcut im Backup.");
            String type = shortcut.getString("type");
            requireTrimmed(type, "Ungültiger Shortcut im Backup.");
            String target = shortcut.getString("target");
            requireTrimmed(target, "Ungültiger Shortcut im Backup.");
            // Only these four types are accepted; anything else rejects the whole backup.
            if (!shortcutIds.add(id)
                    || (!"website".equals(type) && !"web_app".equals(type)
                    && !"deep_link".equals(type) && !"app_settings".equals(type))) {
                throw new JSONException("Ungültiger Shortcut im Backup.");
            }
            boolean validTarget;
            try {
                // An app_settings target may carry a "package:" prefix, which is stripped before
                // the check, so "package:" alone leaves nothing and fails.
                if ("app_settings".equals(type)) {
                    if (target.startsWith("package:")) {
                        target = target.substring("package:".length());
                    }
                    validTarget = !target.trim().isEmpty();
                } else {
                    Uri targetUri = Uri.parse(target);
                    String scheme = targetUri.getScheme();
                    if ("deep_link".equals(type)) {
                        validTarget = scheme != null && !scheme.trim().isEmpty();
                    } else {
                        String host = targetUri.getHost();
                        if (scheme == null || host == null || host.isEmpty()) {
                            validTarget = false;
                        } else if ("web_app".equals(type)) {
                            validTarget = "https".equalsIgnoreCase(scheme);
                        } else {
                            validTarget = "http".equalsIgnoreCase(scheme)
                                    || "https".equalsIgnoreCase(scheme);
                        }
                    }
                }
            } catch (RuntimeException invalidTarget) {
                // Any runtime failure while parsing the target counts as an invalid target rather
                // than escaping as an unchecked exception.
                validTarget = false;
            }
            if (!validTarget) {
                throw new JSONException("Ungültiger Shortcut im Backup.");
            }
            // A shortcut's categories list is optional, but each listed id must exist.
            JSONArray assignedCategories = shortcut.optJSONArray("categories");
            if (assignedCategories != null) {
                for (int categoryIndex = 0; categoryIndex < assignedCategories.length(); categoryIndex++) {
                    String categoryId = assignedCategories.getString(categoryIndex);
                    requireTrimmed(categoryId, "Shortcut verweist auf eine ungültige Kategorie.");
                    if (!categoryIds.contains(categoryId)) {
                        throw new JSONException("Shortcut verweist auf eine unbekannte Kategorie.");
                    }
                }
            }
        }

        // Overview section ids must be trimmed and unique; they are not checked against the
        // existing sections.
        HashSet<String> overviewIds = new HashSet<>();
        for (int index = 0; index < overviewOrder.length(); index++) {
            String sectionId = overviewOrder.getString(index);
            requireTrimmed(sectionId, "Ungültige oder doppelte Sortierung im Backup.");
            if (!overviewIds.add(sectionId)) {
                throw new JSONException("Ungültige oder doppelte Sortierung im Backup.");
            }
        }

        // Within one section, item ids must be trimmed and unique; the same id may appear in
        // several sections.
        Iterator<String> sectionKeys = sectionItemOrder.keys();
        while (sectionKeys.hasNext()) {
            String sectionId = sectionKeys.next();
            requireTrimmed(sectionId, "Ungültige Bereichssortierung im Backup.");
            JSONArray itemIds = sectionItemOrder.getJSONArray(sectionId);
            HashSet<String> seenItemIds = new HashSet<>();
            for (int index = 0; index < itemIds.length(); index++) {
                String itemId = itemIds.getString(index);
                requireTrimmed(itemId, "Ungültige Bereichssortierung im Backup.");
                if (!seenItemIds.add(itemId)) {
                    throw new JSONException("Ungültige Bereichssortierung im Backup.");
                }
            }
        }

    }

    /**
     * Rejects empty strings and strings with leading or trailing whitespace; for example, "a"
     * passes, while " a" and "" fail. value must not be null.
     */
    public static void requireTrimmed(String value, String message) throws JSONException {
        if (value.isEmpty() || !value.equals(value.trim())) {
            throw new JSONException(message);
        }
    }

    /**
     * Accepts only a JSON boolean; a missing field throws from get, and a string such as "false"
     * throws with the given message.
     */
    public static boolean getBooleanOrThrow(JSONObject object, String field, String message)
            throws JSONException {
        Object value = object.get(field);
        if (!(value instanceof Boolean)) {
            throw new JSONException(message);
        }
        return (Boolean) value;
    }

    /**
     * Accepts a whole number from 3 to 5. The double comparison rejects fractions: 4.0 gives
     * intValue 4 and passes, while 4.5 gives intValue 4 but 4.5 != 4 and fails.
     */
    public static void validateColumnCount(Object value) throws JSONException {
        if (!(value instanceof Number)) {
            throw new JSONException("Ungültige Spaltenzahl im Backup.");
        }
        Number number = (Number) value;
        int columns = number.intValue();
        if (columns < 3 || columns > 5 || number.doubleValue() != columns) {
            throw new JSONException("Ungültige Spaltenzahl im Backup.");
        }
    }

    /**
     * Accepts only numbers whose value fits an int exactly. For example, 14.5 fails because 14.5
     * != 14, and 4294967303 fails because intValue wraps it to 7 while doubleValue stays
     * 4294967303.
     */
    public static int getIntOrThrow(JSONObject object, String field, String message)
            throws JSONException {
        Object value = object.get(field);
        if (!(value instanceof Number)) {
            throw new JSONException(message);
        }
        Number number = (Number) value;
        int valueInt = number.intValue();
        if (number.doubleValue() != valueInt) {
            throw new JSONException(message);
        }
        return valueInt;
    }

    /**
     * Requires the exact constant name with no surrounding whitespace; " DARK" is rejected before
     * valueOf, and unknown names are turned into JSONException with the given message.
     */
    public static <T extends Enum<T>> T getEnumOrThrow(Class<T> type, JSONObject object,
                                                       String field, String message)
            throws JSONException {
        String value = object.getString(field);
        if (value.isEmpty() || !value.equals(value.trim())) {
            throw new JSONException(message);
        }
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException invalidValue) {
            throw new JSONException(message);
        }
    }

    /**
     * The six statistics card keys accepted in the card order; both parseCardOrder and
     * parseBackupSettings filter against this list.
     */
    public static boolean isStatisticsCardKey(String key) {
        return "top_shortcuts".equals(key)
                || "top_categories".equals(key)
                || "top_apps".equals(key)
                || "custom_shortcuts".equals(key)
                || "unused_apps".equals(key)
                || "total".equals(key);
    }

    /**
     * Lenient parse of the stored comma-separated card order: parts are trimmed, unknown keys
     * skipped, and repeats keep their first position. For example, "total, top_apps,total,x" gives
     * [total, top_apps]. null or blank input gives an empty list.
     */
    public static ArrayList<String> parseCardOrder(String statisticsOrderValue) {
        ArrayList<String> statisticsCardOrder = new ArrayList<>();
        HashSet<String> statisticsSeen = new HashSet<>();
        if (statisticsOrderValue != null && !statisticsOrderValue.isBlank()) {
            for (String part : statisticsOrderValue.split(",")) {
                String key = part.trim();
                if (isStatisticsCardKey(key) && statisticsSeen.add(key)) {
                    statisticsCardOrder.add(key);
                }
            }
        }
        return statisticsCardOrder;
    }

    /**
     * Strict parse of the settings section into RestoreData; every field is required and typed,
     * and any out-of-range value throws JSONException. validateBackup calls it for checking and
     * restoreBackup for the values.
     */
    public static RestoreData parseBackupSettings(JSONObject backup) throws JSONException {
        JSONObject settings = backup.getJSONObject("settings");
        JSONObject sortingJson = settings.getJSONObject("sorting");
        AutomationMode mode = getEnumOrThrow(AutomationMode.class, sortingJson, "mode",
                "Ungültiger Sortiermodus im Backup.");
        boolean semiFavorites = getBooleanOrThrow(sortingJson, "semiFavorites",
                "Ungültige Sortiereinstellung im Backup.");
        boolean semiCategories = getBooleanOrThrow(sortingJson, "semiCategories",
                "Ungültige Sortiereinstellung im Backup.");
        boolean semiApps = getBooleanOrThrow(sortingJson, "semiApps",
                "Ungültige Sortiereinstellung im Backup.");
        boolean semiShortcuts = getBooleanOrThrow(sortingJson, "semiShortcuts",
                "Ungültige Sortiereinstellung im Backup.");
        boolean timeProfileEnabled = getBooleanOrThrow(sortingJson, "timeProfileEnabled",
                "Ungültige Sortiereinstellung im Backup.");
        int dayStartHour = getIntOrThrow(sortingJson, "dayStartHour",
                "Ungültige Tageszeit im Backup.");
        int eveningStartHour = getIntOrThrow(sortingJson, "eveningStartHour",
                "Ungültige Tageszeit im Backup.");
        int automaticFavoriteCount = getIntOrThrow(sortingJson, "automaticFavoriteCount",
                "Ungültige Favoritenzahl im Backup.");
        boolean suggestionsEnabled = getBooleanOrThrow(sortingJson, "suggestionsEnabled",
                "Ungültige Vorschlagseinstellung im Backup.");
        int suggestionIntervalDays = getIntOrThrow(sortingJson, "suggestionIntervalDays",
                "Ungültiges Vorschlagsintervall im Backup.");
        // Both hours must lie in 0 to 23 and differ from each other; for example, 7 and 19 pass,
        // while 7 and 7 fail.
        if (dayStartHour < 0 || dayStartHour > 23 || eveningStartHour < 0
                || eveningStartHour > 23 || dayStartHour == eveningStartHour) {
            throw new JSONException("Ungültige Tageszeit im Backup.");
        }
        // Automatic favorite count must lie in 3 to 30 inclusive.
        if (automaticFavoriteCount < 3 || automaticFavoriteCount > 30) {
            throw new JSONException("Ungültige Favoritenzahl im Backup.");
        }
        // Only intervals of 7, 14, 30, 60 or 90 days are accepted.
        if (suggestionIntervalDays != 7 && suggestionIntervalDays != 14
                && suggestionIntervalDays != 30 && suggestionIntervalDays != 60
                && suggestionIntervalDays != 90) {
            throw new JSONException("Ungültiges Vorschlagsintervall im Backup.");
        }
        // The tenth SortingSettings argument is always false on restore, whatever the current state
        // held.
        SortingSettings filter = new SortingSettings(mode, semiFavorites, semiCategories, semiApps,
                semiShortcuts, timeProfileEnabled, dayStartHour, eveningStartHour,
                automaticFavoriteCount, false, suggestionsEnabled, suggestionIntervalDays);
        JSONObject uiJson = settings.getJSONObject("ui");
        StartBehavior startBehavior = getEnumOrThrow(StartBehavior.class, uiJson, "startBehavior",
                "Ungültiges Favoriten-Startverhalten im Backup.");
        ControlSide controlSide = getEnumOrThrow(ControlSide.class, uiJson, "controlSide",
                "Ungültige Bedienseite im Backup.");
        ThemeMode themeMode = getEnumOrThrow(ThemeMode.class, uiJson, "themeMode",
                "Ungültiges Design im Backup.");
        AppLanguage language = getEnumOrThrow(AppLanguage.class, uiJson, "language",
                "Ungültige Sprache im Backup.");
        // Language is not part of UiSettings; it travels separately in RestoreData and is applied
        // through AppCatalog.setLanguage.
        UiSettings ui = new UiSettings(startBehavior, controlSide, themeMode);
        JSONObject statsJson = settings.getJSONObject("statisticsDisplay");
        StatisticsPeriod period = getEnumOrThrow(StatisticsPeriod.class, statsJson, "period",
                "Ungültiger Statistikzeitraum im Backup.");
        int topLimit = getIntOrThrow(statsJson, "topLimit",
                "Ungültige Statistikanzahl im Backup.");
        // Same allowed set that createBackup clamps to: 5, 10, 25, 50 or -1.
        if (topLimit != 5 && topLimit != 10 && topLimit != 25 && topLimit != 50
                && topLimit != -1) {
            throw new JSONException("Ungültige Statistikanzahl im Backup.");
        }
        JSONArray statisticsCardOrderJson = statsJson.getJSONArray("cardOrder");
        ArrayList<String> cardOrder = new ArrayList<>();
        HashSet<String> cardKeys = new HashSet<>();
        // Unlike parseCardOrder, an unknown or repeated key here rejects the whole backup.
        for (int index = 0; index < statisticsCardOrderJson.length(); index++) {
            String key = statisticsCardOrderJson.getString(index);
            if (!isStatisticsCardKey(key) || !cardKeys.add(key)) {
                throw new JSONException("Ungültige Statistikkarten-Reihenfolge im Backup.");
            }
            cardOrder.add(key);
        }
        return new RestoreData(filter, ui, language, period, topLimit, cardOrder);
    }

    /**
     * Replaces the stored preferences with the backup's content. Category assignments, favorites
     * and section orders are filtered down to packages that currently have a launcher activity,
     * and usage statistics are cleared. On any failure the previous state is put back and the
     * error rethrown. If that rollback fails too, an IOException is thrown and the journal is left
     * for restoreJournalIfPresent.
     */
    public static void restoreBackup(Context context, JSONObject backup) throws IOException, JSONException {
        final HashSet<String> launchablePackages;
        try {
            // Launchable packages are those with an activity for ACTION_MAIN and
            // CATEGORY_LAUNCHER. The query runs before the lock is taken, so a failure here
            // changes nothing.
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launchableActivities = context.getPackageManager().queryIntentActivities(
                    launcherIntent, PackageManager.ResolveInfoFlags.of(0));
            launchablePackages = new HashSet<>();
            for (ResolveInfo launchableActivity : launchableActivities) {
                if (launchableActivity != null && launchableActivity.activityInfo != null
                        && launchableActivity.activityInfo.packageName != null
                        && !launchableActivity.activityInfo.packageName.isBlank()) {
                    launchablePackages.add(launchableActivity.activityInfo.packageName);
                }
            }
        } catch (RuntimeException packageDiscoveryError) {
            // Any runtime failure from the package query aborts the restore before anything is
            // touched.
            throw new IOException("Installierte Apps konnten für die Wiederherstellung nicht geprüft werden.",
                    packageDiscoveryError);
        }

        // Held for the whole restore, including rollback; restoreJournalIfPresent takes the same
        // monitor, and Java monitors are reentrant, so calling it inside this block does not
        // block.
        synchronized (BackupHelper.class) {
            // A journal left by an earlier failed rollback is replayed first. Without this,
            // writeRestoreJournal would refuse to start because the journal file already exists.
            restoreJournalIfPresent(context);
            // Validated again because callers may pass any JSONObject, not only one returned by
            // readBackup.
            validateBackup(backup);
            RestoreData restoreData = parseBackupSettings(backup);
            JSONArray categories = backup.getJSONArray("categories");
            // Assignments for packages without a launcher activity are dropped; categories and
            // shortcuts are kept unchanged.
            JSONObject correctedAssignments = new JSONObject();
            JSONObject originalAssignments = backup.getJSONObject("categoryAssignments");
            Iterator<String> packageNames = originalAssignments.keys();
            while (packageNames.hasNext()) {
                String name = packageNames.next();
                if (launchablePackages.contains(name)) {
                    correctedAssignments.put(name, originalAssignments.getJSONArray(name));
                }
            }
            // An absent categorySymbolsEnabled restores as false.
            boolean categorySymbolsEnabled = backup.optBoolean(
                    "categorySymbolsEnabled", false);
            JSONArray originalFavorites = backup.getJSONArray("favoritePackages");
            // Favorites go into a set because the favorites store holds them as a string set.
            HashSet<String> correctedFavorites = new HashSet<>();
            for (int index = 0; index < originalFavorites.length(); index++) {
                String packageName = originalFavorites.getString(index);
                if (launchablePackages.contains(packageName)) {
                    correctedFavorites.add(packageName);
                }
            }
            JSONArray shortcuts = backup.getJSONArray("shortcuts");
            JSONArray overviewOrder = backup.getJSONArray("overviewOrder");
            JSONObject correctedSectionOrder = AppCatalog.filterSectionOrder(
                    backup.getJSONObject("sectionItemOrder"), launchablePackages);
            JSONObject overviewDisplay = backup.optJSONObject("overviewDisplay");
            // A backup without overviewDisplay restores list mode, 4 columns and no per-section
            // columns.
            boolean restoredGridMode = overviewDisplay != null
                    && overviewDisplay.getBoolean("gridMode");
            int restoredGridColumns = overviewDisplay == null
                    ? 4
                    : overviewDisplay.getInt("gridColumns");
            JSONObject restoredSectionColumns = overviewDisplay == null
                    ? new JSONObject()
                    : overviewDisplay.getJSONObject("sectionColumns");

            SharedPreferences categoryPreferences = context.getSharedPreferences("categories", Context.MODE_PRIVATE);
            SharedPreferences favoritePreferences = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
            SharedPreferences shortcutPreferences = context.getSharedPreferences("shortcuts", Context.MODE_PRIVATE);
            SharedPreferences overviewOrderPreferences = context.getSharedPreferences("overview_order", Context.MODE_PRIVATE);
            SharedPreferences sectionOrderPreferences = context.getSharedPreferences("section_item_order", Context.MODE_PRIVATE);
            SharedPreferences overviewDisplayPreferences = context.getSharedPreferences("overview_display", Context.MODE_PRIVATE);
            SharedPreferences sortingPreferences =
                    context.getSharedPreferences("sorting_settings", Context.MODE_PRIVATE);
            SharedPreferences uiSharedPreferences =
                    context.getSharedPreferences("ui_settings", Context.MODE_PRIVATE);
            SharedPreferences statsSharedPreferences =
                    context.getSharedPreferences("statistics_display", Context.MODE_PRIVATE);
            SharedPreferences usageSharedPreferences =
                    context.getSharedPreferences("usage_statistics", Context.MODE_PRIVATE);
            // In-memory copies of all ten stores, used for the quick rollback below; the journal
            // written next holds the same state on disk.
            HashMap<String, Object> categoryBackup = copyPreferences(categoryPreferences);
            HashMap<String, Object> favoriteBackup = copyPreferences(favoritePreferences);
            HashMap<String, Object> shortcutBackup = copyPreferences(shortcutPreferences);
            HashMap<String, Object> overviewOrderBackup = copyPreferences(overviewOrderPreferences);
            HashMap<String, Object> sectionOrderBackup = copyPreferences(sectionOrderPreferences);
            HashMap<String, Object> overviewDisplayBackup = copyPreferences(overviewDisplayPreferences);
            HashMap<String, Object> sortingBackup = copyPreferences(sortingPreferences);
            HashMap<String, Object> uiBackup = copyPreferences(uiSharedPreferences);
            HashMap<String, Object> statisticsBackup = copyPreferences(statsSharedPreferences);
            HashMap<String, Object> usageBackup = copyPreferences(usageSharedPreferences);
            // The current language is remembered so it can be put back on rollback, and so
            // setLanguage is only called when the language actually changes.
            AppLanguage previousLanguage = AppCatalog.getLanguage(context);
            boolean languageChanged = previousLanguage != restoreData.language;
            Exception restoreError;
            // Written after the copies and before the first edit. If it throws, no store has been
            // changed yet and the exception leaves the method directly.
            writeRestoreJournal(context);
            try {
                // Each store is cleared before writing, so keys absent from the backup do not
                // survive from the previous state.
                SharedPreferences.Editor categoryEditor = categoryPreferences.edit()
                        .clear()
                        .putString("category_list", categories.toString())
                        .putString("category_assignments", correctedAssignments.toString())
                        .putBoolean("category_symbols_enabled", categorySymbolsEnabled);
                boolean written = categoryEditor.commit();
                // The &= chain still runs every commit after one has failed, and the failure is
                // reported once at the end.
                written &= favoritePreferences.edit()
                        .clear()
                        .putStringSet("packages", correctedFavorites)
                        .commit();
                written &= shortcutPreferences.edit()
                        .clear()
                        .putString("shortcut_list", shortcuts.toString())
                        .commit();
                written &= overviewOrderPreferences.edit()
                        .clear()
                        .putString("section_order", overviewOrder.toString())
                        .commit();
                written &= sectionOrderPreferences.edit()
                        .clear()
                        .putString("orders", correctedSectionOrder.toString())
                        .commit();
                SharedPreferences.Editor displayEditor = overviewDisplayPreferences.edit()
                        .clear()
                        .putBoolean("grid_mode", restoredGridMode)
                        .putInt("grid_columns", restoredGridColumns);
                Iterator<String> restoredSectionIds = restoredSectionColumns.keys();
                while (restoredSectionIds.hasNext()) {
                    String sectionId = restoredSectionIds.next();
                    displayEditor.putInt("section_grid_columns_" + sectionId,
                            restoredSectionColumns.getInt(sectionId));
                }
                written &= displayEditor.commit();
                written &= writeSettingsPreferences(context, restoreData);
                // Usage statistics are not part of the backup and are emptied rather than kept.
                written &= usageSharedPreferences.edit()
                        .clear()
                        .commit();
                // A commit reporting false is turned into IOException so it goes through the same
                // rollback as thrown errors.
                if (!written) {
                    throw new IOException("Backup konnte nicht vollständig wiederhergestellt werden.");
                }
                // Language is applied only after all stores committed, so a failure before this
                // point needs no language rollback beyond the previous value.
                if (languageChanged) {
                    AppCatalog.setLanguage(context, restoreData.language);
                }
                // Deleting the journal is inside the try, so a failure to remove it also counts as
                // a restore failure and triggers the rollback.
                deleteRestoreJournal(context);
                return;
            } catch (IOException | JSONException | RuntimeException error) {
                // Caught errors are kept so the original cause can be rethrown after the rollback.
                restoreError = error;
            }
            // Put every store and the language back to the state before the restore.
            boolean rollbackSucceeded = true;
            // Every store is rolled back even if an earlier one fails, and the result is the AND
            // of all of them.
            rollbackSucceeded &= restorePreferences(categoryPreferences, categoryBackup);
            rollbackSucceeded &= restorePreferences(favoritePreferences, favoriteBackup);
            rollbackSucceeded &= restorePreferences(shortcutPreferences, shortcutBackup);
            rollbackSucceeded &= restorePreferences(overviewOrderPreferences, overviewOrderBackup);
            rollbackSucceeded &= restorePreferences(sectionOrderPreferences, sectionOrderBackup);
            rollbackSucceeded &= restorePreferences(overviewDisplayPreferences, overviewDisplayBackup);
            rollbackSucceeded &= restorePreferences(sortingPreferences, sortingBackup);
            rollbackSucceeded &= restorePreferences(uiSharedPreferences, uiBackup);
            rollbackSucceeded &= restorePreferences(statsSharedPreferences, statisticsBackup);
            rollbackSucceeded &= restorePreferences(usageSharedPreferences, usageBackup);
            if (languageChanged) {
                try {
                    AppCatalog.setLanguage(context, previousLanguage);
                } catch (RuntimeException languageError) {
                    rollbackSucceeded = false;
                }
            }
            // On a failed rollback the journal is deliberately kept, so a later
            // restoreJournalIfPresent can still bring back the state it recorded.
            if (!rollbackSucceeded) {
                throw new IOException("Wiederherstellung und Rollback sind fehlgeschlagen.", restoreError);
            }
            // The journal is removed only after a complete rollback, because the stores already
            // match it again.
            deleteRestoreJournal(context);
            // JSONException and IOException are rethrown as they are; runtime errors are wrapped
            // in IOException at the end.
            if (restoreError instanceof JSONException) {
                throw (JSONException) restoreError;
            }
            if (restoreError instanceof IOException) {
                throw (IOException) restoreError;
            }
            throw new IOException("Backup konnte nicht vollständig wiederhergestellt werden.", restoreError);
        }
    }

    /**
     * Turns one journal entry of the form {type, value} back into a preference value and throws
     * JSONException whenever the value's JSON type does not match the declared type. Numbers are
     * expected as strings, as journalValueToJson writes them.
     */
    public static Serializable parseJournalValue(JSONObject wrapper) throws JSONException {
        String type = wrapper.getString("type");
        Object value = wrapper.get("value");
        try {
            switch (type) {
                case "string":
                    if (value instanceof String) return (String) value;
                    break;
                case "boolean":
                    if (value instanceof Boolean) return (Boolean) value;
                    break;
                case "integer":
                    // Parsing from a string keeps int, long and float apart; a malformed number
                    // such as "12x" becomes JSONException.
                    if (value instanceof String) return Integer.parseInt((String) value);
                    break;
                case "long":
                    if (value instanceof String) return Long.parseLong((String) value);
                    break;
                case "float":
                    if (value instanceof String) return Float.parseFloat((String) value);
                    break;
                case "string_set":
                    if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        HashSet<String> values = new HashSet<>();
                        for (int index = 0; index < array.length(); index++) {
                            Object item = array.get(index);
                            // A string set must hold only strings and no repeats; a repeated entry
                            // counts as invalid rather than being collapsed.
                            if (!(item instanceof String) || !values.add((String) item)) {
                                throw new JSONException("Ungültiges String-Set im Journal.");
                            }
                        }
                        return values;
                    }
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException invalidNumber) {
            // Number format errors are reported as JSONException, which restoreFromJournal turns
            // into IOException.
            throw new JSONException("Ungültiger Zahlenwert im Journal.");
        }
        throw new JSONException("Ungültiger Journalwert.");
    }

    /**
     * Wraps a preference value with its Java type name. Numbers are stored as strings so the type
     * survives a JSON round trip, because org.json would otherwise read back a small long as
     * Integer and a float as Double. Unsupported types throw JSONException.
     */
    public static JSONObject journalValueToJson(Object value) throws JSONException {
        JSONObject wrapper = new JSONObject();
        if (value instanceof String) {
            return wrapper.put("type", "string").put("value", value);
        }
        if (value instanceof Boolean) {
            return wrapper.put("type", "boolean").put("value", value);
        }
        if (value instanceof Integer) {
            // For example, Integer 4 is written as {"type":"integer","value":"4"}.
            return wrapper.put("type", "integer").put("value", value.toString());
        }
        if (value instanceof Long) {
            return wrapper.put("type", "long").put("value", value.toString());
        }
        if (value instanceof Float) {
            return wrapper.put("type", "float").put("value", value.toString());
        }
        if (value instanceof Set<?>) {
            JSONArray array = new JSONArray();
            for (Object entry : (Set<?>) value) {
                if (!(entry instanceof String)) {
                    throw new JSONException("Ungültiger String-Set-Wert im Journal.");
                }
                array.put(entry);
            }
            return wrapper.put("type", "string_set").put("value", array);
        }
        // Any other value type cannot be journaled, and the journal is then not written at all.
        throw new JSONException("Unbekannter Preference-Typ.");
    }

    /**
     * Writes the journal file with every store in PREFERENCE_NAMES and the current language,
     * through AtomicFile so a crash mid-write leaves no half-written journal. It refuses to run
     * while a journal exists, so an unreplayed one is never overwritten.
     */
    public static void writeRestoreJournal(Context context) throws IOException {
        final long maxJournalSize = 64L * 1024L * 1024L;
        AtomicFile atomicFile = new AtomicFile(new File(context.getFilesDir(), "appstow-restore-journal.json"));
        if (atomicFile.getBaseFile().exists()) {
            throw new IOException("Unabgeschlossene Wiederherstellung vorhanden.");
        }

        JSONObject journal = new JSONObject();
        JSONObject stores = new JSONObject();
        try {
            journal.put("version", 1);
            // The language is journaled by enum name; restoreFromJournal reads it back with
            // AppLanguage.valueOf.
            journal.put("locale", AppCatalog.getLanguage(context).name());
            for (String preferenceName : PREFERENCE_NAMES) {
                JSONObject values = new JSONObject();
                SharedPreferences sharedPreferences =
                        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
                for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                    values.put(entry.getKey(), journalValueToJson(entry.getValue()));
                }
                stores.put(preferenceName, values);
            }
            journal.put("stores", stores);
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Sicherungsjournal konnte nicht erstellt werden.", error);
        }

        byte[] bytes = journal.toString().getBytes(StandardCharsets.UTF_8);
        // The serialized journal may be at most 64 MiB; restoreFromJournal reads with the same
        // limit.
        if (bytes.length > maxJournalSize) {
            throw new IOException("Sicherungsjournal überschreitet das Größenlimit.");
        }
        FileOutputStream outputStream = null;
        try {
            // startWrite, finishWrite and failWrite form the AtomicFile commit protocol: the base
            // file is replaced only on finishWrite, and failWrite discards the partial data.
            outputStream = atomicFile.startWrite();
            outputStream.write(bytes);
            atomicFile.finishWrite(outputStream);
        } catch (IOException | RuntimeException error) {
            if (outputStream != null) {
                atomicFile.failWrite(outputStream);
            }
            throw new IOException("Sicherungsjournal konnte nicht geschrieben werden.", error);
        }
    }

    /**
     * Replays a leftover journal in two phases: first it parses and checks everything, then it
     * rewrites the stores and the language. A journal that fails the checks changes nothing.
     * Returns false when no journal exists and true after a full replay, which also deletes the
     * journal.
     */
    public static boolean restoreFromJournal(Context context) throws IOException {
        final long maxJournalSize = 64L * 1024L * 1024L;
        AtomicFile atomicFile = new AtomicFile(new File(context.getFilesDir(), "appstow-restore-journal.json"));
        if (!atomicFile.getBaseFile().exists()) {
            return false;
        }

        JSONObject journal;
        try (InputStream inputStream = atomicFile.openRead()) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int byteCount;
            while ((byteCount = inputStream.read(buffer)) != -1) {
                // Same overflow-free size check as readUriBytes, with a 64 MiB limit.
                if (outputStream.size() > maxJournalSize - byteCount) {
                    throw new IOException("Sicherungsjournal ist zu groß.");
                }
                outputStream.write(buffer, 0, byteCount);
            }
            journal = new JSONObject(outputStream.toString(StandardCharsets.UTF_8.name()));
        } catch (JSONException error) {
            throw new IOException("Sicherungsjournal enthält ungültige Daten.", error);
        }

        HashMap<String, Map<String, Object>> restoredStores = new HashMap<>();
        AppLanguage restoredLanguage;
        JSONObject stores;
        try {
            // Checks version 1, a known language, exactly ten stores and a valid entry for every
            // key before any store is touched.
            if (journal.getInt("version") != 1) {
                throw new JSONException("Unbekannte Journalversion.");
            }
            restoredLanguage = AppLanguage.valueOf(journal.getString("locale"));
            stores = journal.getJSONObject("stores");
            // Comparing the count and then looking up each expected name rejects a journal with
            // extra or missing stores.
            if (stores.length() != PREFERENCE_NAMES.length) {
                throw new JSONException("Unvollständiges Journal.");
            }
            for (String preferenceName : PREFERENCE_NAMES) {
                JSONObject values = stores.getJSONObject(preferenceName);
                HashMap<String, Object> restoredValues = new HashMap<>();
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    restoredValues.put(key, parseJournalValue(values.getJSONObject(key)));
                }
                restoredStores.put(preferenceName, restoredValues);
            }
        } catch (JSONException | IllegalArgumentException error) {
            throw new IOException("Sicherungsjournal konnte nicht validiert werden.", error);
        }

        // Stores are rewritten in PREFERENCE_NAMES order. If one commit fails, the earlier stores
        // already hold the journal state, and the journal stays on disk for another attempt.
        for (String preferenceName : PREFERENCE_NAMES) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            try {
                // clear() drops keys that were added after the journal was taken.
                SharedPreferences.Editor editor = sharedPreferences.edit().clear();
                for (Map.Entry<String, Object> entry : restoredStores.get(preferenceName).entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Set<?>) {
                        editor.putStringSet(key, (Set<String>) value);
                    }
                }
                // A false commit is turned into IOException so the journal is not deleted below.
                if (!editor.commit()) {
                    throw new IOException("Rücksicherung konnte nicht gespeichert werden: " + preferenceName);
                }
            } catch (RuntimeException error) {
                throw new IOException("Rücksicherung fehlgeschlagen: " + preferenceName, error);
            }
        }

        // The language is set only after all stores are rewritten, and always, even if it already
        // matches.
        try {
            AppCatalog.setLanguage(context, restoredLanguage);
        } catch (RuntimeException error) {
            throw new IOException("Rücksicherung der Sprache fehlgeschlagen.", error);
        }
        // Reached only after every store and the language were restored.
        deleteRestoreJournal(context);
        return true;
    }

    /**
     * Deletes the journal through AtomicFile, then checks that the base file is really gone,
     * because a leftover file would block the next writeRestoreJournal.
     */
    public static void deleteRestoreJournal(Context context) throws IOException {
        AtomicFile atomicFile = new AtomicFile(
                new File(context.getFilesDir(), "appstow-restore-journal.json"));
        atomicFile.delete();
        if (atomicFile.getBaseFile().exists()) {
            throw new IOException("Sicherungsjournal konnte nicht entfernt werden.");
        }
    }

    /**
     * Clears and rewrites the sorting, UI and statistics stores from parsed restore data. It
     * returns true only if all three commits succeed, and every commit is attempted even after a
     * failure.
     */
    public static boolean writeSettingsPreferences(Context context, RestoreData restoreData) {
        SharedPreferences sortingPreferences =
                context.getSharedPreferences("sorting_settings", Context.MODE_PRIVATE);
        SharedPreferences uiSharedPreferences =
                context.getSharedPreferences("ui_settings", Context.MODE_PRIVATE);
        SharedPreferences statsSharedPreferences =
                context.getSharedPreferences("statistics_display", Context.MODE_PRIVATE);
        SortingSettings filterState = restoreData.filter;
        // restored_auto_favorites_pending is set true exactly when the restored mode is AUTOMATIC.
        // Clearing the store first also drops keys not written here, such as
        // always_start_favorites.
        boolean written = sortingPreferences.edit()
                .clear()
                .putString("mode", filterState.mode.name())
                .putBoolean("restored_auto_favorites_pending",
                        filterState.mode == AutomationMode.AUTOMATIC)
                .putBoolean("semi_favorites", filterState.semiFavorites)
                .putBoolean("semi_categories", filterState.semiCategories)
                .putBoolean("semi_apps", filterState.semiApps)
                .putBoolean("semi_shortcuts", filterState.semiShortcuts)
                .putBoolean("time_profile_enabled", filterState.timeProfileEnabled)
                .putInt("day_start_hour", filterState.dayStartHour)
                .putInt("evening_start_hour", filterState.eveningStartHour)
                .putInt("automatic_favorite_count", filterState.automaticFavoriteCount)
                .putBoolean("suggestions_enabled", filterState.suggestionsEnabled)
                .putInt("suggestion_interval_days", filterState.suggestionIntervalDays)
                .commit();
        written &= uiSharedPreferences.edit()
                .clear()
                .putString("start_behavior", restoreData.ui.startBehavior.name())
                .putString("control_side", restoreData.ui.controlSide.name())
                .putString("theme_mode", restoreData.ui.themeMode.name())
                .commit();
        // The card order is stored as a comma-joined string, the form parseCardOrder reads back.
        written &= statsSharedPreferences.edit()
                .clear()
                .putString("statistics_period", restoreData.period.name())
                .putInt("statistics_top_limit", restoreData.topLimit)
                .putString("statistics_card_order_v2",
                        String.join(",", restoreData.cardOrder))
                .commit();
        return written;
    }

    /**
     * Snapshots all entries of a store. String sets are copied into a new HashSet so the snapshot
     * does not share a set instance with the preferences.
     */
    public static HashMap<String, Object> copyPreferences(SharedPreferences preferences) {
        HashMap<String, Object> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Set<?>) {
                value = new HashSet<>((Set<?>) value);
            }
            values.put(entry.getKey(), value);
        }
        return values;
    }

    /**
     * Clears the store and writes the given values back. It returns false before committing if a
     * value has an unsupported type or a set holds a non-string, and also on any runtime error. It
     * never throws.
     */
    public static boolean restorePreferences(SharedPreferences preferences, HashMap<String, Object> values) {
        try {
            SharedPreferences.Editor editor = preferences.edit().clear();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Set<?>) {
                    HashSet<String> stringSet = new HashSet<>();
                    for (Object item : (Set<?>) value) {
                        if (!(item instanceof String)) {
                            return false;
                        }
                        stringSet.add((String) item);
                    }
                    editor.putStringSet(key, stringSet);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else {
                    return false;
                }
            }
            return editor.commit();
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * True only when the active network has the INTERNET capability and is VALIDATED, meaning the
     * system has confirmed it actually reaches the internet. No connectivity service or no active
     * network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities networkCapabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork);
        return networkCapabilities != null
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Sleeps delays[attempt] milliseconds between tries and returns without waiting after the
     * final attempt. An attempt index outside the delays array is reported as IOException. For
     * example, with 7 attempts and six delays, attempt 5 waits 2000 ms and attempt 6 returns at
     * once.
     */
    public static void sleepBeforeRetry(int attempt, int totalAttempts, long[] delays)
            throws IOException {
        if (attempt + 1 >= totalAttempts) {
            return;
        }
        if (attempt < 0 || attempt >= delays.length) {
            throw new IOException("Ungültige Retry-Konfiguration.");
        }
        try {
            Thread.sleep(delays[attempt]);
        } catch (InterruptedException interruptedException) {
            // Restores the interrupt flag cleared by the InterruptedException so callers further
            // up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Backup-Lesevorgang wurde unterbrochen.", interruptedException);
        }
    }

    /**
     * Mirrors the dialog's button row when UiUtils.isLeftHanded reports true by setting the button
     * parent's layout direction to RTL, and otherwise sets LTR. Buttons exist only after the
     * dialog is shown, so this must run after show(). Null arguments, or no button at all, make it
     * do nothing.
     */
    public static void applyDialogLayoutDirection(Context context, AlertDialog alertDialog) {
        if (context == null || alertDialog == null) {
            return;
        }
        android.view.View buttonReference = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (buttonReference == null) {
            buttonReference = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        }
        if (buttonReference == null) {
            buttonReference = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        }
        // The parent of the first button found among positive, negative and neutral is taken as
        // the button bar whose direction is set.
        if (buttonReference != null && buttonReference.getParent() instanceof android.view.View) {
            ((android.view.View) buttonReference.getParent()).setLayoutDirection(
                    UiUtils.isLeftHanded(context)
                            ? android.view.View.LAYOUT_DIRECTION_RTL
                            : android.view.View.LAYOUT_DIRECTION_LTR);
        }
    }

    /**
     * Unlike applyDialogLayoutDirection, this throws on null arguments, and it shows the dialog
     * first so the buttons exist when the direction is applied.
     */
    public static void showDialog(Context context, AlertDialog alertDialog) {
        if (context == null || alertDialog == null) {
            throw new IllegalArgumentException("Dialog context and dialog are required.");
        }
        alertDialog.show();
        applyDialogLayoutDirection(context, alertDialog);
    }

    /**
     * Offers Wi-Fi settings on the positive button, general wireless settings on the neutral
     * button, and a cancel button that only closes the dialog.
     */
    public static void showNetworkDialog(Activity activity) {
        AlertDialog networkDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.webapp_network_title)
                .setMessage(R.string.webapp_network_message)
                .setPositiveButton(R.string.webapp_network_open_network_settings, (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
                .setNeutralButton(R.string.webapp_network_open_settings, (dialog, which) -> {
                    // Falls back to the main settings screen when no activity resolves
                    // ACTION_WIRELESS_SETTINGS, since startActivity would throw for an intent
                    // nothing handles.
                    Intent wirelessSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    if (wirelessSettingsIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(wirelessSettingsIntent);
                    } else {
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        showDialog(activity, networkDialog);
    }

    /**
     * Returns up to limit apps in AppCatalog.sortApps order, skipping every app whose
     * AppCatalog.usageScore is zero or below. A limit below 1 gives an empty list without sorting.
     */
    public static ArrayList<String> getTopApps(ArrayList<String> apps,
                                               int limit,
                                               HashMap<String, Long> usageCount,
                                               HashMap<String, Long> lastUsed,
                                               HashMap<String, Boolean> favorites,
                                               boolean invertFavorites) {
        ArrayList<String> top = new ArrayList<>();
        if (limit < 1) return top;
        ArrayList<String> sortedApps = AppCatalog.sortApps(apps, usageCount, lastUsed, favorites, invertFavorites);
        for (String pkg : sortedApps) {
            long score = AppCatalog.usageScore(pkg, usageCount, lastUsed, favorites, invertFavorites);
            // Apps with no positive score are skipped rather than ending the walk, so positive
            // apps listed after them can still be picked.
            if (score <= 0) continue;
            top.add(pkg);
            if (top.size() >= limit) break;
        }
        return top;
    }

    /**
     * Thin wrapper that accepts plain Map parameters and returns AppCatalog.sortApps's result
     * unchanged.
     */
    public static ArrayList<String> sortAppsByUsage(ArrayList<String> apps,
                                                    Map<String, Long> usageCount,
                                                    Map<String, Long> lastUsed,
                                                    Map<String, Boolean> favorites,
                                                    boolean invertFavorites) {
        return AppCatalog.sortApps(apps, usageCount, lastUsed, favorites, invertFavorites);
    }

    /**
     * Returns a copy of existing. Only when saved was seeded and existing is empty does it take
     * saved's entries, skipping null, blank and repeated names. For example, existing [] and saved
     * [a, "", a, b] give [a, b].
     */
    public static ArrayList<String> mergeFavorites(ArrayList<String> existing,
                                                   ArrayList<String> saved,
                                                   boolean savedWasSeeded) {
        ArrayList<String> merged = new ArrayList<>(existing);
        if (savedWasSeeded && merged.isEmpty()) {
            for (String packageName : saved) {
                if (packageName == null || packageName.isBlank() || merged.contains(packageName)) {
                    continue;
                }
                merged.add(packageName);
            }
        }
        return merged;
    }

    /**
     * Compares two texts line by line at the same index and returns one flag per line of
     * currentText. A line counts as changed when previousText has no line at that index or holds a
     * different one there. For example, "a\nb" against "a\nc\nd" gives [false, true, true].
     */
    public static boolean[] markChangedLines(String previousText, String currentText) {
        // The limit -1 keeps trailing empty strings, so "a\n" splits into two lines and the flags
        // stay aligned with every line, including a final empty one.
        String[] previousLines = previousText.split("\\n", -1);
        String[] currentLines = currentText.split("\\n", -1);
        boolean[] changedLines = new boolean[currentLines.length];
        for (int index = 0; index < currentLines.length; index++) {
            String line = currentLines[index];
            // Empty lines and em-dash placeholders never count as changed.
            if (!line.isEmpty() && !"\u2014".equals(line)) {
                changedLines[index] = index >= previousLines.length || !line.equals(previousLines[index]);
            } else {
                changedLines[index] = false;
            }
        }
        return changedLines;
    }
}
