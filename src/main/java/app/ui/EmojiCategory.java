package app.ui;

/**
 * One tab of the emoji picker: the group's symbol, its label and the index of its first emoji.
 */
public final class EmojiCategory {
    public final String symbol;
    public final String label;
    public final int position;

    /**
     * All fields are final; position indexes the full emoji list.
     */
    public EmojiCategory(String symbol, String label, int position) {
        this.symbol = symbol;
        this.label = label;
        this.position = position;
    }
}
