/*
 * Dialog button listener whose kind picks the action: kind 0 runs target as a Runnable, and any
 * other kind finishes target as a WebAppActivity, so target must have the type its kind expects.
 */
package app.ui;

import android.content.DialogInterface;

import de.dradatec.appstow.WebAppActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener {
        public final int kind;
        public final Object target;

        public ActionClickListener(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The which argument is ignored, so every button this listener is attached to does the
            // same thing.
            switch (this.kind) {
                case 0:
                    ((Runnable) target).run();
                    break;
                default:
                    ((WebAppActivity) target).finish();
                    break;
            }
        }
    }
