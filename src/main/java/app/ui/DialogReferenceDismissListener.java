/*
 * Clears MainActivity's references when a dialog closes: mode 0 drops the assignment dialog state,
 * and any other mode drops the shortcut dialog, its state and the edited shortcut.
 */
package app.ui;

import android.content.DialogInterface;

import de.dradatec.appstow.MainActivity;

public final class DialogReferenceDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;
    public final int mode;

    public DialogReferenceDismissListener(MainActivity activity, int mode) {
        this.mode      = mode;
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (mode) {
            case 0:
                activity.assignmentDialogState = null;
                return;
            default:
                activity.shortcutDialog = null;
                activity.shortcutDialogState = null;
                activity.editedShortcut = null;
        }
    }
}
