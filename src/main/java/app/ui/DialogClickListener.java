/*
 * Each dialog button first updates a persisted store, such as UiSettings, the preferences or the
 * sorting store, and then makes the activity re-filter, re-sort or redo its layout so the visible
 * lists match. The payload and data fields hold different objects in each mode and are cast to
 * suit it.
 */
package app.ui;

import android.content.DialogInterface;

import de.dradatec.appstow.MainActivity;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Handles dialog buttons by mode. 0 saves category assignments, 1 picks a language, 2 sets a
 * per-category column count, 10 the grid column count, 11 resets the statistics, and any other
 * value sets the last SortingSettings field.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final Object payload;
    public final Object data;
    public final MainActivity activity;
    public final int mode;

    public DialogClickListener(MainActivity activity, Object payload, Object data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
        this.data = data;
    }

    public DialogClickListener(MainActivity activity, int kind) {
        // Constructor for the modes without payload: kind 0 becomes mode 10 and kind 1 becomes
        // mode 11.
        this(activity, null, null, kind + 10);
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        switch (mode) {
            case 0: {
                UiSettings store = activity.appCategories;
                HashSet categories = (HashSet) data;
                String pkg = (String) payload;
                // An empty selection removes the package's entry instead of storing an empty set;
                // a non-empty one is copied so later edits to the dialog's set do not leak into
                // the store.
                if (categories.isEmpty()) ((HashMap) store.assignments).remove(pkg);
                else ((HashMap) store.assignments).put(pkg, new HashSet(categories));
                store.saveAssignments();
                // Only the apps tab shows the changed row, so it re-filters with the current
                // search text and refreshes the first row whose package matches.
                if ("apps".equals(activity.currentTab)) {
                    activity.filterApps(activity.searchField.getText().toString());
                    for (int i = 0; i < activity.appAdapter.getItemCount(); i++) {
                        if (((AppEntry) activity.appAdapter.getCurrentList().get(i)).packageName.equals(pkg)) {
                            activity.appAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
                // The category list and tabs are rebuilt whatever the current tab is.
                activity.refreshCategories();
                activity.categoryTabs.setCategories(activity.categoryList);
                return;
            }
            case 1: {
                final AppLanguage[] languages = (AppLanguage[]) payload;
                final AppLanguage selected = languages[index];
                dialog.dismiss();
                // Compares by reference against the current language; picking the same entry only
                // closes the dialog.
                if (selected != data) {
                    activity.languageChanged = true;
                    AppCatalog.applyLanguage(activity, selected);
                }
                break;
            }
            case 2: {
                String name = (String) payload;
                // Choice 0 removes the stored override; choice n stores n+2, so choice 1 means 3
                // columns.
                if (index == 0) {
                    activity.preferences.edit().remove(name).apply();
                } else {
                    activity.preferences.edit().putInt(name, index + 2).apply();
                }
                CategoryItem category = (CategoryItem) data;
                // The span count changes live only when this category is the focused overview
                // section; otherwise only the preference changes.
                if (category.id.equals(activity.overviewAdapter.focusedSection)) {
                    activity.gridLayoutManager.setSpanCount(activity.spanCountFor(category));
                    activity.overviewList.scrollToPosition(0);
                }
                dialog.dismiss();
                break;
            }
            case 10: {
                // Grid columns: choice n means n+3 columns. A focused section with its own column
                // count keeps it.
                activity.gridColumns = index + 3;
                activity.preferences.edit().putInt("grid_columns", activity.gridColumns).apply();
                activity.updateOverviewLayout();
                dialog.dismiss();
                break;
            }
            case 11: {
                // Statistics reset; automatic favorites depend on usage, so the overview follows.
                activity.usageTracker.clear();
                activity.refreshStatistics();
                activity.applySorting();
                break;
            }
            default: {
                final SortingSettings state = (SortingSettings) payload;
                final int[] values = (int[]) data;
                // SortingSettings is rebuilt with every field copied except the last, which is
                // replaced by values[index]; the result is then saved and applied.
                SortingSettings updated = new SortingSettings(state.mode, state.semiFavorites, state.semiCategories, state.semiApps,
                        state.semiShortcuts, state.timeProfileEnabled, state.dayStartHour, state.eveningStartHour, state.automaticFavoriteCount,
                        state.alwaysStartFavorites, state.suggestionsEnabled, values[index]);
                activity.sortingStore.save(updated);
                activity.applySorting();
                dialog.dismiss();
            }
        }
    }
}
