/*
 * Touch listener that starts a drag in OverviewAdapter as soon as a finger goes down on an item,
 * by passing the held AppItemViewHolder to the adapter's onDragStart. It only watches for the
 * press; later moves and the release are left to whatever handles the drag after that.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Both kinds currently behave the same: ACTION_DOWN passes the item to onDragStart.
 */
public final class ControllerTouchListener implements View.OnTouchListener {
        public final OverviewAdapter controller;
        public final AppItemViewHolder item;
        public final int kind;

        public ControllerTouchListener(OverviewAdapter controller, AppItemViewHolder item, int kind) {
            this.kind = kind;
            this.controller = controller;
            this.item = item;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (this.kind) {
                case 0:
                    // Only ACTION_DOWN triggers the drag start; ACTION_MOVE, ACTION_UP and
                    // ACTION_CANCEL fall through with no effect.
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            controller.onDragStart.onPress(
                                    item);
                    }
                    break;
                default:
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            controller.onDragStart.onPress(
                                    item);
                    }
                    break;
            }
            // Returning false leaves every event unconsumed, so the view's own onTouchEvent still
            // runs, including on the press that started the drag.
            return false;
        }
    }
