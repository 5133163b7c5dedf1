/*
 * Recolours an AlertDialog's two buttons once it is shown: the negative (cancel) button gets the
 * primary text colour and the positive (confirm) button the danger colour. The dialog's layout
 * direction is then set through BackupHelper.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import de.dradatec.appstow.R;

public final class DialogButtonColorizer implements DialogInterface.OnShowListener {
        public final AlertDialog dialog;
        public final Context context;

        public DialogButtonColorizer(Context context, AlertDialog dialog) {
            this.context = context;
            this.dialog = dialog;
        }

        /**
         * Runs in onShow because AlertDialog creates its buttons only when the dialog is shown, so
         * getButton would return null before this point.
         */
        @Override
        public void onShow(DialogInterface shownDialog) {
            int cancelColor = ContextCompat.getColor(context, R.color.ui_text_primary);
            int confirmColor = ContextCompat.getColor(context, R.color.ui_danger);
            // Uses the dialog stored at construction rather than the shownDialog argument, so this
            // listener must be attached to that same dialog.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(cancelColor);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(confirmColor);
            BackupHelper.applyDialogLayoutDirection(context, dialog);
        }
    }
