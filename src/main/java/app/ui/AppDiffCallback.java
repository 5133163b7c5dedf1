package app.ui;

/**
 * Compares items for list diffing; kind 0 is for apps, 1 for list items, and any other value for
 * shortcuts.
 */
public final class AppDiffCallback extends w.c_2 {
    public final int kind;

    public AppDiffCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean a(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                AppEntry oldEntry = (AppEntry) first;
                AppEntry newEntry = (AppEntry) second;
                return oldEntry.label.equals(newEntry.label) && oldEntry.resolveInfo.activityInfo.name.equals(newEntry.resolveInfo.activityInfo.name) && oldEntry.state == newEntry.state;
            }
            case 1: {
                ListItem oldItem = (ListItem) first;
                ListItem newItem = (ListItem) second;
                return oldItem.title.equals(newItem.title) && oldItem.detail.equals(newItem.detail);
            }
            default: {
                Shortcut oldShortcut = (Shortcut) first;
                Shortcut newShortcut = (Shortcut) second;
                return oldShortcut.label.equals(newShortcut.label) && oldShortcut.type.equals(newShortcut.type) && oldShortcut.target.equals(newShortcut.target) && oldShortcut.pinned == newShortcut.pinned && oldShortcut.details.equals(newShortcut.details);
            }
        }
    }

    @Override
    public final boolean b(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                AppEntry oldEntry = (AppEntry) first;
                AppEntry newEntry = (AppEntry) second;
                return oldEntry.packageName.equals(newEntry.packageName);
            }
            case 1: {
                ListItem oldItem = (ListItem) first;
                ListItem newItem = (ListItem) second;
                return oldItem.id.equals(newItem.id);
            }
            default: {
                Shortcut oldShortcut = (Shortcut) first;
                Shortcut newShortcut = (Shortcut) second;
                return oldShortcut.id.equals(newShortcut.id);
            }
        }
    }
}
