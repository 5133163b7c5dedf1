/*
 * Supplies the item comparisons a DiffUtil list differ uses, with one instance per list kind: 0
 * for app entries, 1 for categories, anything else for shortcuts. areItemsTheSame matches rows on
 * a stable key so edited rows keep their identity, and areContentsTheSame then decides whether a
 * matched row must rebind. Both methods cast their arguments by kind, so an instance must only be
 * given items of its own kind.
 */
package app.ui;

import androidx.recyclerview.widget.DiffUtil;

public final class AppDiffCallback extends DiffUtil.ItemCallback {
    public final int kind;

    public AppDiffCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean areContentsTheSame(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                AppEntry oldEntry = (AppEntry) first;
                AppEntry newEntry = (AppEntry) second;
                // The icon is compared by reference, so an entry whose cached icon object was
                // replaced counts as changed even if it looks the same.
                return oldEntry.label.equals(newEntry.label) && oldEntry.resolveInfo.activityInfo.name.equals(newEntry.resolveInfo.activityInfo.name) && oldEntry.cachedIcon == newEntry.cachedIcon;
            }
            case 1: {
                Category oldItem = (Category) first;
                Category newItem = (Category) second;
                return oldItem.name.equals(newItem.name) && oldItem.symbol.equals(newItem.symbol);
            }
            default: {
                Shortcut oldShortcut = (Shortcut) first;
                Shortcut newShortcut = (Shortcut) second;
                return oldShortcut.label.equals(newShortcut.label) && oldShortcut.type.equals(newShortcut.type) && oldShortcut.target.equals(newShortcut.target) && oldShortcut.pinned == newShortcut.pinned && oldShortcut.categories.equals(newShortcut.categories);
            }
        }
    }

    @Override
    public final boolean areItemsTheSame(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                AppEntry oldEntry = (AppEntry) first;
                AppEntry newEntry = (AppEntry) second;
                // Apps match on package name alone, so a new label or activity name shows as a
                // content change of the same row.
                return oldEntry.packageName.equals(newEntry.packageName);
            }
            case 1: {
                Category oldItem = (Category) first;
                Category newItem = (Category) second;
                return oldItem.id.equals(newItem.id);
            }
            default: {
                Shortcut oldShortcut = (Shortcut) first;
                Shortcut newShortcut = (Shortcut) second;
                return oldShortcut.shortcutId.equals(newShortcut.shortcutId);
            }
        }
    }
}
