/*
 * Starts a drag on a pressed RecyclerView row by passing its holder to the overviewTouchHelper
 * owned by the MainActivity given at construction.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import de.dradatec.appstow.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onPress(RecyclerView.ViewHolder holder) {
        activity.overviewTouchHelper.startDrag(holder);
    }
}
