package app.ui;

/**
 * A stored category: its id, its name and its emoji symbol.
 */
public final class Category {
    public final String id;
    public final String name;
    public final String symbol;

    /**
     * All fields are final; a changed category needs a new instance.
     */
    public Category(String id, String name, String symbol) {
        this.id = id;
        this.name = name;
        this.symbol = symbol;
    }
}
