package app.ui;

/**
 * Pairs a link with its match score.
 */
public final class IndexedEntry {
    public final AppLink entry;
    public final int score;

    public IndexedEntry(AppLink entry, int score) {
        this.entry = entry;
        this.score = score;
    }
}
