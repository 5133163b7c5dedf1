/*
 * Holds one link's key, label, description, target and flags, plus an argument array and
 * normalized copies of the label and description, all computed once in the constructor.
 */
package app.ui;

public final class AppLink {
    public final String key;
    public final String label;
    public final String description;
    public final String target;
    public final String normalizedLabel;
    public final String normalizedDescription;
    public final String[] args;
    public final int flags;

    public AppLink(String key,
                   String label,
                   String description,
                   String argsText,
                   String target,
                   int flags) {
        this.key = key;
        this.label = label;
        this.description = description;
        this.normalizedLabel = AppCatalog.normalize(label);
        this.normalizedDescription = AppCatalog.normalize(description);
        // argsText must not be null. Runs of spaces separate the arguments, so "a  b" gives two
        // entries; an empty text gives an empty array, and a leading space gives an empty first
        // element.
        this.args = argsText.isEmpty() ? new String[0] : argsText.split(" +");
        this.target = target;
        this.flags = flags;
    }
}
