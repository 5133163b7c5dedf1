/*
 * Handles taps on rows of the app grid and overview lists, with the behaviour chosen by an action
 * code: favorite and pin toggles for apps and shortcuts, launching an app, and launching a
 * shortcut. Removing a favorite or unpinning a pinned shortcut goes through a confirmation dialog
 * that runs a prepared task, while adding happens at once. Successful launches record usage or
 * report to the activity, and a failure ends in a short toast instead of an exception.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;
import de.dradatec.appstow.WebAppActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class RowClickListener implements View.OnClickListener {
    public final int action;
    public final Object item;
    public final RecyclerView.Adapter adapter;
    public final Object related;

    /**
     * Constructor for launching an app from the overview: it fixes the action to 2, with the
     * category as related and the entry as item.
     */
    public RowClickListener(OverviewAdapter adapter, CategoryItem category, AppEntry entry) {
        this.action = 2;
        this.adapter = adapter;
        this.related = category;
        this.item = entry;
    }

    /**
     * General constructor; the type and meaning of item and related depend on action, so callers
     * must pass objects that match it.
     */
    public RowClickListener(RecyclerView.Adapter adapter, Object item, Object related, int action) {
        this.action = action;
        this.adapter = adapter;
        this.item = item;
        this.related = related;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                AppGridAdapter gridAdapter = (AppGridAdapter) this.adapter;
                FavoriteStore favoriteStore = gridAdapter.favorites;
                AppEntry entry = (AppEntry) this.item;
                String packageName = entry.packageName;
                // Adding a favorite needs no confirmation, so the toggle, button update and
                // overview refresh happen right away.
                if (!favoriteStore.favorites.contains(packageName)) {
                    favoriteStore.toggleFavorite(packageName);
                    gridAdapter.updateFavoriteButton((AppViewHolder) this.related, entry);
                    gridAdapter.callbacks.activity.refreshOverview();
                    return;
                }

                // Removing a favorite asks for confirmation first
                Context context = ((AppViewHolder) this.related).itemView.getContext();
                // The task repeats the same toggle, button update and refresh once the user
                // confirms.
                TaskRunnable task = new TaskRunnable(gridAdapter, entry, this.related, 0);
                AppCatalog.showConfirmation(context, entry.label, task);
                return;
            }
            case 1: {
                OverviewAdapter overviewAdapter = (OverviewAdapter) this.adapter;
                AppEntry entry = (AppEntry) this.item;
                // Task code 4 handles this entry; it runs directly when the app is not a favorite
                // and only after confirmation when it is.
                BackupRestoreTask task = new BackupRestoreTask(overviewAdapter, entry, 4);
                String packageName = entry.packageName;
                if (!overviewAdapter.favoriteStore.favorites.contains(packageName)) {
                    task.run();
                    return;
                }

                AppCatalog.showConfirmation(((AppItemViewHolder) this.related).itemView.getContext(), entry.label, task);
                return;
            }
            case 2: {
                CategoryItem category = (CategoryItem) this.related;
                MainActivity activity = ((OverviewAdapter) this.adapter).onItemClick.activity;
                // Builds an explicit launcher intent for the exact activity this entry was
                // resolved from; NEW_TASK starts the app in its own task rather than on top of
                // this one.
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                AppEntry entry = (AppEntry) this.item;
                String packageName = entry.packageName;
                intent.setClassName(packageName, entry.resolveInfo.activityInfo.name);
                String fallbackCategory = null;
                try {
                    activity.startActivity(intent);
                    UsageStore usageTracker = activity.usageTracker;
                    String categoryId;
                    String launchCategory;
                    // Only ids with the category: prefix name a launch category; the 9 stripped
                    // characters are that prefix, so category:games becomes games. Other ids and a
                    // null category give null.
                    if (category != null && (categoryId = category.id).startsWith("category:")) {
                        launchCategory = categoryId.substring(9);
                    } else {
                        launchCategory = null;
                    }
                    // The app's assigned categories are copied into a new set, or an empty set is
                    // used when it has none, before being passed with the tapped category to
                    // categoriesFor.
                    Set set = (Set) ((HashMap) activity.appCategories.assignments).get(packageName);
                    usageTracker.recordUsage("apps", packageName, launchCategory,
                            MainActivity.categoriesFor(category, set == null ? new HashSet<>() : new HashSet<>(set)));
                } catch (RuntimeException e) {
                    // Fall back to the package's default launch intent
                    Intent launchIntentForPackage;
                    // When the explicit start throws, the package's own launch intent is tried
                    // instead; a lookup that throws is treated the same as having no launch
                    // intent.
                    try {
                        launchIntentForPackage = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                    } catch (RuntimeException lookupError) {
                        launchIntentForPackage = null;
                    }
                    if (launchIntentForPackage != null) {
                        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        try {
                            activity.startActivity(launchIntentForPackage);
                            UsageStore usageTracker = activity.usageTracker;
                            // Usage is recorded the same way as for a direct launch, so a fallback
                            // start still counts.
                            if (category != null) {
                                String categoryId = category.id;
                                if (categoryId.startsWith("category:")) {
                                    fallbackCategory = categoryId.substring(9);
                                }
                            }
                            Set set = (Set) ((HashMap) activity.appCategories.assignments).get(packageName);
                            usageTracker.recordUsage("apps", packageName, fallbackCategory,
                                    MainActivity.categoriesFor(category, set == null ? new HashSet<>() : new HashSet<>(set)));
                            return;
                        } catch (RuntimeException launchError) {
                        }
                    }
                    // Reached when there is no launch intent or starting it also throws; nothing
                    // is recorded then.
                    Toast.makeText(activity, R.string.app_launch_failed, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 3: {
                OverviewAdapter overviewAdapter = (OverviewAdapter) this.adapter;
                Shortcut shortcut = (Shortcut) this.item;
                boolean pinned = shortcut.pinned;
                // Shortcuts use task code 5: an unpinned shortcut is handled at once, a pinned one
                // only after the user confirms.
                BackupRestoreTask task = new BackupRestoreTask(overviewAdapter, shortcut, 5);
                if (!pinned) {
                    task.run();
                    return;
                }

                Context context = ((AppItemViewHolder) this.related).itemView.getContext();
                AppCatalog.showConfirmation(context, shortcut.label, task);
                return;
            }
            case 4: {
                // In this case related holds the shortcut and item the category, the reverse of
                // the other cases.
                Shortcut shortcut = (Shortcut) this.related;
                MainActivity activity = ((OverviewAdapter) this.adapter).onItemClick.activity;
                String type;
                boolean isWebsite;
                try {
                    type = shortcut.type;
                    // Reading and comparing the type is guarded so any failure there shows the
                    // launch-failed toast without trying further.
                    isWebsite = "website".equals(type);
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.shortcut_launch_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                CategoryItem category = (CategoryItem) this.item;
                String target = shortcut.target;
                try {
                    // Types are tried in order: website, web app, app settings, then the raw
                    // target, and each successful branch reports the launch to the activity before
                    // returning.
                    if (isWebsite) {
                        activity.openWebsite(target);
                        activity.onShortcutLaunched(category, shortcut);
                        return;
                    }
                    if ("web_app".equals(type)) {
                        // Web apps need a network; without one a dialog is shown and nothing is
                        // launched or recorded.
                        if (!BackupHelper.isNetworkAvailable(activity)) {
                            BackupHelper.showNetworkDialog(activity);
                            return;
                        }
                        Intent intent = new Intent(activity, WebAppActivity.class);
                        intent.putExtra("web_app_url", target);
                        // CLEAR_TASK together with NEW_TASK clears any existing task of the web
                        // app activity first, so it starts fresh with the new URL.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.onShortcutLaunched(category, shortcut);
                        return;
                    }
                    if ("app_settings".equals(type)) {
                        activity.openAppSettings(target);
                        activity.onShortcutLaunched(category, shortcut);
                        return;
                    }
                    // Other targets are trimmed and read as a URI: package: targets open app
                    // settings, intent: targets are parsed as full intents, and anything else
                    // becomes a VIEW intent for that URI, such as a web address.
                    String uri = target.trim();
                    if (uri.startsWith("package:")) {
                        activity.openAppSettings(uri);
                        activity.onShortcutLaunched(category, shortcut);
                        return;
                    }
                    Intent intent;
                    if (uri.startsWith("intent:")) {
                        // URI_INTENT_SCHEME is needed to parse the "intent:" form.
                        intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                    } else {
                        intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    activity.onShortcutLaunched(category, shortcut);
                    return;
                } catch (Exception e) {
                }
                // Reached when any launch step throws, including a malformed intent URI or no
                // activity able to handle the intent.
                Toast.makeText(activity, R.string.shortcut_launch_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            default: {
                OverviewAdapter overviewAdapter = (OverviewAdapter) this.adapter;
                Shortcut shortcut = (Shortcut) this.item;
                // Pinning an unpinned shortcut happens at once through the shortcut store followed
                // by a refresh; unpinning a pinned one waits for confirmation and then runs task
                // code 6.
                if (!shortcut.pinned) {
                    MainActivity activity = overviewAdapter.onItemClick.activity;
                    activity.shortcutStore.togglePinned(shortcut.shortcutId);
                    activity.refreshShortcuts();
                    return;
                }

                Context context = ((AppItemViewHolder) this.related).itemView.getContext();
                BackupRestoreTask task = new BackupRestoreTask(overviewAdapter, shortcut, 6);
                AppCatalog.showConfirmation(context, shortcut.label, task);
                return;
            }
        }
    }
}
