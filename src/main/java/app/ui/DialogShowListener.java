package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import de.dradatec.appstow.MainActivity;

/**
 * Styles the filter dialog once shown and installs the positive button's click
 * listener, so the dialog is not dismissed automatically.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final SortingSettings filter;

    public final CheckBox checkBoxOne;

    public final CheckBox checkBoxTwo;

    public final CheckBox checkBoxThree;

    public final CheckBox checkBoxFour;

    public final CheckBox checkBoxFive;

    public DialogShowListener(SortingSettings filter, AlertDialog dialog, CheckBox checkBoxOne, CheckBox checkBoxTwo, CheckBox checkBoxThree, CheckBox checkBoxFour, CheckBox checkBoxFive, MainActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
        this.filter = filter;
        this.checkBoxOne = checkBoxOne;
        this.checkBoxTwo = checkBoxTwo;
        this.checkBoxThree = checkBoxThree;
        this.checkBoxFour = checkBoxFour;
        this.checkBoxFive = checkBoxFive;
    }

    @Override
    public final void onShow(DialogInterface dialog) {

        MainActivity activity = this.activity;
        AlertDialog dialog2 = this.dialog;

        activity.applyDialogStyle(dialog2, true);

        // A listener set here replaces the one from the builder, so the dialog stays open until
        // ConfirmClickListener closes it, for example after validation.
        dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ConfirmClickListener(filter, dialog2, checkBoxOne, checkBoxTwo, checkBoxThree, checkBoxFour, checkBoxFive, activity));

    }

}
