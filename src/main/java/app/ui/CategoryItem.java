/*
 * Holds one section's display data; label is built once from symbol and name, and expanded, which
 * starts true, is the only mutable field.
 */
package app.ui;

/**
 * One overview section: "favorites", "shortcuts" or "category:<id>".
 */
public final class CategoryItem {
    public final String id;
    public final String name;
    public final String label;
    public final String symbol;
    public final int emptyMessage;
    public boolean expanded = true;

    public CategoryItem(String id, String name, String symbol, int emptyMessage) {
        this.id = id;
        this.name = name;
        this.label = symbol + " " + name;
        this.symbol = symbol;
        this.emptyMessage = emptyMessage;
    }
}
