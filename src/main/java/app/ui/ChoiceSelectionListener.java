/*
 * Tracks checkbox toggles in a multi-choice category dialog by adding or removing the clicked
 * Category's id in a shared selection set, then writing that set into a state Bundle after every
 * click. Mode 0 serves the app assignment dialog and parks a copy of the bundle on the activity;
 * mode 1 serves the shortcut picker and passes the bundle to AppCatalog.storeDialogState.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import support.ShortcutHost;
import de.dradatec.appstow.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;

public final class ChoiceSelectionListener implements DialogInterface.OnMultiChoiceClickListener {

    public final int mode;
    public final ArrayList items;
    public final HashSet selected;
    public final Bundle state;
    public final Object target;

    public ChoiceSelectionListener(MainActivity activity, ArrayList categories, HashSet temp, Bundle state) {
        this.mode = 0;
        this.target = activity;
        this.items = categories;
        this.selected = temp;
        this.state = state;
    }

    public ChoiceSelectionListener(ArrayList categories, HashSet temp, Bundle state, ShortcutHost host) {
        this.mode = 1;
        this.items = categories;
        this.selected = temp;
        this.state = state;
        this.target = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                ArrayList cats = items;
                HashSet temp = selected;
                Bundle state = this.state;
                // which is the row index, so items must be in the same order as the dialog's rows.
                String id = ((Category) cats.get(which)).id;
                if (isChecked)
                    temp.add(id);
                else
                    temp.remove(id);
                // A fresh list copy is stored so later changes to the set leave the bundle
                // untouched; the activity keeps its own Bundle copy, which
                // DialogReferenceDismissListener clears on dismiss.
                state.putStringArrayList("app_assignment_categories", new ArrayList(temp));
                activity.assignmentDialogState = new Bundle(state);
                return;
            }
            default:
                String id = ((Category) items.get(which)).id;
                if (isChecked)
                    selected.add(id);
                else
                    selected.remove(id);
                state.putStringArrayList("shortcut_picker_temp", new ArrayList(selected));
                AppCatalog.storeDialogState((ShortcutHost) target, state);
        }
    }
}
