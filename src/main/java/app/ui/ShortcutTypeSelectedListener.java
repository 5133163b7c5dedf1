package app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import support.ShortcutHost;
import de.dradatec.appstow.MainActivity;

public final class ShortcutTypeSelectedListener implements AdapterView.OnItemSelectedListener {

    public final EditText targetInput;
    /**
     * One-element array that keeps the previously selected position across calls.
     */
    public final int[] lastType;
    public final TextView hintView;
    public final MainActivity activity;
    public final TextView labelView;
    public final Bundle state;
    public final ShortcutHost host;

    public ShortcutTypeSelectedListener(EditText targetInput, int[] lastType, MainActivity activity, TextView hintView, TextView labelView, Bundle state, ShortcutHost host) {
        this.targetInput = targetInput;
        this.lastType    = lastType;
        this.activity    = activity;
        this.hintView    = hintView;
        this.labelView   = labelView;
        this.state   = state;
        this.host        = host;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String current = targetInput.getText().toString().trim();
        // Clear the https:// prefill when switching from a web type to a non-web type.
        if (lastType[0] == 0 || lastType[0] == 1) {
            // Only the untouched prefill is cleared; a target the user typed survives the switch.
            if (position != 0 && position != 1 && "https://".equals(current)) {
                targetInput.setText("");
            }
        }
        if (position == 0 || position == 1) {
            // Only an empty field is prefilled; position 1 also needs a network connection,
            // matching the web app check on save.
            if (targetInput.getText().toString().trim().isEmpty()
                    && (position != 1 || BackupHelper.isNetworkAvailable(activity))) {
                targetInput.setText("https://");
                targetInput.setSelection(targetInput.length());
            }
        }
        // Stored so the next selection can tell whether it is leaving a web type.
        lastType[0] = position;
        AppCatalog.updateTargetViews(activity, position, targetInput, hintView, labelView);
        state.putInt("shortcut_type", position);
        state.putString("shortcut_target", targetInput.getText().toString());
        AppCatalog.storeDialogState(host, state);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
