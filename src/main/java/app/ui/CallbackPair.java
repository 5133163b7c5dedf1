/*
 * Bundles a view and a dialog so one listener can write into the view and then dismiss the dialog.
 */
package app.ui;

import android.view.KeyEvent;

public final class CallbackPair {
    public final KeyEvent.Callback view;
    public final Object dialog;

    public CallbackPair(KeyEvent.Callback view, Object dialog) {
        this.view = view;
        this.dialog = dialog;
    }
}
