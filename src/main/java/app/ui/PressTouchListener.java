package app.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards the press of a section holder to the adapter on ACTION_DOWN
 * without consuming the event.
 */
public final class PressTouchListener implements View.OnTouchListener {

    public final OverviewAdapter owner;

    public final OverviewSectionHolder pressTarget;

    public PressTouchListener(OverviewAdapter owner, OverviewSectionHolder pressTarget) {
        this.owner = owner;
        this.pressTarget = pressTarget;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            owner.onDragStart.onPress(pressTarget);
        }
        // Returning false lets the touch go on to the view's normal click and long-press handling.
        return false;
    }

}
