/*
 * Forwards radio selection changes to MainActivity: modes 0, 1 and 2 behave identically and call
 * onOptionsChanged, while any other mode calls onModeChanged.
 */
package app.ui;

import android.widget.RadioGroup;

import de.dradatec.appstow.MainActivity;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

    public final int mode;
    public final MainActivity activity;

    public RadioCheckListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (mode) {
            // Each call is skipped while updatingControls is true, or updatingMode for the mode
            // branch, so no callback runs while that flag is set.
            case 0:
                if (!activity.updatingControls) {
                    activity.onOptionsChanged();
                }
                return;
            case 1:
                if (!activity.updatingControls) {
                    activity.onOptionsChanged();
                }
                return;
            case 2:
                if (!activity.updatingControls) {
                    activity.onOptionsChanged();
                }
                return;
            default:
                if (!activity.updatingMode) {
                    activity.onModeChanged();
                }
        }
    }
}
