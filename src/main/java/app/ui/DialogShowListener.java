/*
 * Runs once the filter dialog is shown. It styles the dialog and sets the positive button's click
 * handling to a ConfirmClickListener, which receives the filter, the dialog and all five
 * checkboxes.
 */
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

    public final CheckBox favoritesBox;

    public final CheckBox categoriesBox;

    public final CheckBox appsBox;

    public final CheckBox shortcutsBox;

    public final CheckBox timeProfileBox;

    public DialogShowListener(SortingSettings filter, AlertDialog dialog, CheckBox favoritesBox, CheckBox categoriesBox, CheckBox appsBox, CheckBox shortcutsBox, CheckBox timeProfileBox, MainActivity activity) {
        this.activity = activity;
        this.dialog = dialog;
        this.filter = filter;
        this.favoritesBox = favoritesBox;
        this.categoriesBox = categoriesBox;
        this.appsBox = appsBox;
        this.shortcutsBox = shortcutsBox;
        this.timeProfileBox = timeProfileBox;
    }

    @Override
    public final void onShow(DialogInterface dialog) {

        activity.applyDialogStyle(this.dialog, true);

        // AlertDialog.getButton returns null until the dialog is shown, which is why the listener
        // is installed in onShow.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ConfirmClickListener(filter, this.dialog, favoritesBox, categoriesBox, appsBox, shortcutsBox, timeProfileBox, activity));

    }

}
