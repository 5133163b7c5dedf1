/*
 * When the shortcut dialog closes, unregisters the spinner's window-focus listener from the root
 * view and clears the activity's shortcut dialog reference, so neither keeps firing nor holds the
 * closed dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import de.dradatec.appstow.MainActivity;

public final class FocusCleanupDismissListener implements DialogInterface.OnDismissListener {
    public final View rootView;
    public final SpinnerFocusListener focusListener;
    public final support.ShortcutHost host;

    public FocusCleanupDismissListener(View rootView, SpinnerFocusListener focusListener, support.ShortcutHost host) {
        this.rootView = rootView;
        this.focusListener = focusListener;
        this.host = host;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        View rootView = this.rootView;
        // Calling a dead ViewTreeObserver throws, hence the isAlive check.
        if (rootView.getViewTreeObserver().isAlive()) {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(this.focusListener);
        }

        ((MainActivity) this.host.owner).shortcutDialog = null;
    }
}
