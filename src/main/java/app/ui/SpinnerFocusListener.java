/*
 * Keeps the shortcut dialog's input and labels in step with the spinner: whenever the window
 * regains focus, such as when a popup over it closes, the current spinner position is passed to
 * AppCatalog.updateTargetViews with the input and both text views.
 */
package app.ui;

import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.dradatec.appstow.MainActivity;

public final class SpinnerFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final MainActivity activity;
    public final Spinner spinner;
    public final EditText input;
    public final TextView firstText;
    public final TextView secondText;

    public SpinnerFocusListener(MainActivity activity, Spinner spinner, EditText input, TextView firstText, TextView secondText) {
        this.activity = activity;
        this.spinner = spinner;
        this.input = input;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus is ignored; the views are updated only when focus returns.
        if (hasFocus) {
            int selectedItemPosition = this.spinner.getSelectedItemPosition();
            EditText input = this.input;
            TextView firstText = this.firstText;
            TextView secondText = this.secondText;
            AppCatalog.updateTargetViews(this.activity, selectedItemPosition, input, firstText, secondText);
        }
    }
}
