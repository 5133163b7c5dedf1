package app.ui;

import de.dradatec.appstow.MainActivity;

/**
 * Holds a fixed reference to the main activity.
 */
public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        super();
        this.activity = activity;
    }
}
