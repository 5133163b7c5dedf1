/*
 * Runs the positive action of several dialogs, with caseIndex choosing the action and payload cast
 * to what that action needs. Case 0 starts a confirmed backup restore and case 1 deletes a
 * category wherever it is referenced. Case 2 deletes a shortcut, cases 3 and 4 pick a statistics
 * period or top limit from the tapped position, and the default sets the grid column count.
 * Actions that change stored data save it before asking the activity to refresh.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Dialog button handler; {@code caseIndex} selects the action and {@code payload}
 * carries the object the dialog was opened for.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {

    /**
     * Payload per case: 0 JSONObject, 1 Category, 2 Shortcut, 3 Object[] of StatisticsPeriod, 4
     * int[], any other value SortingSettings.
     */
    public final int caseIndex;

    public final Object payload;

    public final MainActivity activity;

    public DialogClickHandler(MainActivity activity, Object payload, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (caseIndex) {
            case 0: {
                // The application context is not tied to the activity's lifecycle, so the
                // background task does not depend on the activity staying open.
                Context context = activity.getApplicationContext();
                // Earlier result keys are cleared before the restore starts, so an older result is
                // not read as this one's.
                context.getSharedPreferences("backup_runtime", Context.MODE_PRIVATE).edit()
                        .remove("restore_result_pending")
                        .remove("restore_result_success")
                        .remove("restore_result_message")
                        .apply();
                // Disabling the button keeps a second restore from being started from it while
                // this one runs.
                activity.restoreButton.setEnabled(false);
                activity.restoreStatus.setText(R.string.backup_restoring);
                activity.restoreProgress.setVisibility(View.VISIBLE);
                // Runs BackupRestoreTask mode 0 off the UI thread with the parsed backup.
                activity.executor.execute(new BackupRestoreTask(context, payload, 0));
                break;
            }
            case 1: {
                UiSettings categoryStore = activity.appCategories;
                Category category = (Category) payload;
                // The category is removed from the list and saved first. Its id is then purged
                // from assignments, shortcuts, saved orders and the per-section column setting.
                String categoryId = category.id;
                ((ArrayList) categoryStore.categories).removeIf(new RemoveByNamePredicate(categoryId, 0));
                categoryStore.saveCategories();
                // Drop the category from every assignment and forget entries left empty.
                Iterator iterator = ((HashMap) categoryStore.assignments).entrySet().iterator();
                boolean assignmentsChanged = false;
                while (iterator.hasNext()) {
                    Set assigned = (Set) ((Map.Entry) iterator.next()).getValue();
                    // remove returns false for entries that never had this category, so those are
                    // left untouched.
                    if (!assigned.remove(categoryId)) {
                        continue;
                    }
                    if (assigned.isEmpty()) {
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // a direct map removal would cause mid-iteration.
                        iterator.remove();
                    }
                    assignmentsChanged = true;
                }
                // Assignments are saved only if at least one of them changed.
                if (assignmentsChanged) {
                    categoryStore.saveAssignments();
                }
                ShortcutRepository repository = activity.shortcutStore;
                ArrayList shortcuts = (ArrayList) repository.items;
                boolean shortcutsChanged = false;
                for (int i = 0; i < shortcuts.size(); i++) {
                    Shortcut shortcut = (Shortcut) shortcuts.get(i);
                    if (shortcut.categories.contains(categoryId)) {
                        // The shortcut is rebuilt with a copied set rather than edited in place;
                        // set(i) keeps it at the same position.
                        HashSet categories = new HashSet<>(shortcut.categories);
                        categories.remove(categoryId);
                        shortcuts.set(i, new Shortcut(shortcut.shortcutId, shortcut.label, shortcut.type,
                                shortcut.target, categories, shortcut.pinned));
                        shortcutsChanged = true;
                    }
                }
                if (shortcutsChanged) {
                    repository.save();
                }
                // Orders are kept as one JSON object; for example, a category with id games uses
                // the key category:games.
                OrderStore orderStore = activity.orderStore;
                JSONObject orders = orderStore.load();
                orders.remove("category:" + categoryId);
                // Writes straight to the store's preferences under orders instead of going through
                // the store.
                orderStore.prefs.edit().putString("orders", orders.toString()).apply();
                activity.preferences.edit().remove("section_grid_columns_category:" + categoryId).apply();
                activity.refreshCategories();
                break;
            }
            case 2: {
                ShortcutRepository repository = activity.shortcutStore;
                // Matches by shortcut id through RemoveByNamePredicate mode 1.
                Shortcut shortcut = (Shortcut) payload;
                ((ArrayList) repository.items).removeIf(new RemoveByNamePredicate(shortcut.shortcutId, 1));
                repository.save();
                activity.refreshShortcuts();
                break;
            }
            case 3: {
                Object[] items = (Object[]) payload;
                // which is the tapped row index, so payload must list the periods in dialog order;
                // tapping the second row picks items[1].
                activity.statisticsPeriod = (StatisticsPeriod) items[which];
                // Stored by enum name, so renaming a constant loses saved choices.
                activity.statisticsPrefs.edit().putString("statistics_period", activity.statisticsPeriod.name()).apply();
                activity.showStatisticsPeriod();
                activity.refreshStatistics();
                dialog.dismiss();
                break;
            }
            case 4: {
                int[] limits = (int[]) payload;
                // Same index mapping: which 0 takes limits[0].
                activity.statisticsLimit = limits[which];
                activity.statisticsPrefs.edit().putInt("statistics_top_limit", activity.statisticsLimit).apply();
                activity.refreshStatistics();
                dialog.dismiss();
                break;
            }
            default: {
                // Only the column count changes and every other setting is copied. Example: which
                // 0 gives 3 columns, which 2 gives 5.
                SortingSettings state = (SortingSettings) payload;
                // The choices start at three columns.
                state = new SortingSettings(state.mode, state.semiFavorites, state.semiCategories, state.semiApps,
                        state.semiShortcuts, state.timeProfileEnabled, state.dayStartHour, state.eveningStartHour, which + 3,
                        state.alwaysStartFavorites, state.suggestionsEnabled, state.suggestionIntervalDays);
                // Saved first, then the activity reapplies sorting and refreshes the app list and
                // the overview.
                activity.sortingStore.save(state);
                activity.applySorting();
                activity.refreshAppList();
                activity.refreshOverview();
                dialog.dismiss();
            }

        }
    }
}
