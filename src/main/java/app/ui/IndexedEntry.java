package app.ui;

/**
 * Pairs a link with its list position.
 */
public final class IndexedEntry {
    public final AppLink entry;
    public final int position;

    public IndexedEntry(AppLink entry, int position) {
        this.entry = entry;
        this.position = position;
    }
}
