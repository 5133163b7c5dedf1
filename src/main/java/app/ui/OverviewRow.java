package app.ui;

/**
 * One row of the overview: 0 section header, 1 empty message, 2 app, 3 shortcut.
 */
public final class OverviewRow {
    public final int type;
    public final CategoryItem section;
    public final AppEntry app;
    public final Shortcut shortcut;

    public OverviewRow(int type, CategoryItem section, AppEntry app, Shortcut shortcut) {
        this.type = type;
        this.section = section;
        this.app = app;
        this.shortcut = shortcut;
    }

    /**
     * Only app rows (2) and shortcut rows (3) count as items; headers and empty messages do not.
     */
    public final boolean isItemRow() {
        return type == 2 || type == 3;
    }
}
