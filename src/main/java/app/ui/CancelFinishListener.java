/*
 * Finishes the held WebAppActivity whenever the dialog this listener is attached to is cancelled.
 */
package app.ui;

import android.content.DialogInterface;

import de.dradatec.appstow.WebAppActivity;

public final class CancelFinishListener implements DialogInterface.OnCancelListener {
    public final WebAppActivity activity;

    public CancelFinishListener(WebAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
