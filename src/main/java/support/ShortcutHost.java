package support;

/**
 * Carries the activity that owns the shortcut dialog.
 */
public final class ShortcutHost {
    /**
     * The owner is stored as given, with no null check and no type check.
     */
    public final Object owner;

    public ShortcutHost(Object owner) {
        this.owner = owner;
    }
}
