/*
 * Value object for one user-defined shortcut: id, label, type string, target, category ids and
 * pinned flag.
 */
package app.ui;

import java.util.HashSet;

public final class Shortcut {

    public final String shortcutId;
    public final String label;
    public final String type;
    public final String target;
    public final HashSet categories;
    public final boolean pinned;

    public Shortcut(String sid, String label, String type, String target, HashSet cats, boolean pin) {
        this.shortcutId = sid;
        this.label    = label;
        this.type     = type;
        this.target   = target;
        // Copies the set so the caller's later changes do not affect this shortcut; a null set
        // throws.
        this.categories     = new HashSet(cats);
        this.pinned   = pin;
    }
}
