/*
 * Finishes setting up the shortcut dialog once it is shown: both buttons get the primary text
 * color, and the positive button gets a save listener built from the same views, selection set and
 * activity. An AlertDialog's buttons only exist after it is shown, which is why this work happens
 * in onShow rather than while the dialog is built.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

import java.util.HashSet;

public final class ShortcutDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText firstInput;
    public final Spinner spinner;
    public final EditText secondInput;
    public final TextView firstText;
    public final TextView secondText;
    public final CallbackPair callbackPair;
    public final HashSet selection;
    public final CheckBox checkBox;

    /**
     * The parameter order differs from the field order; it matches the order the save listener
     * takes below.
     */
    public ShortcutDialogShowListener(CallbackPair callbackPair, AlertDialog dialog, CheckBox checkBox, EditText firstInput, EditText secondInput, Spinner spinner, TextView firstText, TextView secondText, MainActivity activity, HashSet selection) {
        this.activity = activity;
        this.dialog = dialog;
        this.firstInput = firstInput;
        this.spinner = spinner;
        this.secondInput = secondInput;
        this.firstText = firstText;
        this.secondText = secondText;
        this.callbackPair = callbackPair;
        this.selection = selection;
        this.checkBox = checkBox;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        int color = ContextCompat.getColor(activity, R.color.ui_text_primary);
        AlertDialog dialog = this.dialog;
        // Both buttons use the ui_text_primary color, looked up through the activity so the value
        // for its current theme is used.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
        View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText firstInput = this.firstInput;
        Spinner spinner = this.spinner;
        EditText secondInput = this.secondInput;
        TextView firstText = this.firstText;
        TextView secondText = this.secondText;
        CallbackPair callbackPair = this.callbackPair;
        HashSet selection = this.selection;
        CheckBox checkBox = this.checkBox;
        // Replaces the default handler so the dialog stays open until the input is accepted
        ShortcutSaveListener saveListener = new ShortcutSaveListener(callbackPair, dialog, checkBox, firstInput, secondInput, spinner, firstText, secondText, activity, selection);
        button.setOnClickListener(saveListener);
    }
}
