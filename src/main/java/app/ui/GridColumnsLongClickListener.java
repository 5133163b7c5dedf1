/*
 * On a long press, opens a single-choice dialog with three grid column labels, preselects the
 * entry for the activity's current gridColumns, and passes the choice to a DialogClickListener,
 * while Cancel simply closes it.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

public final class GridColumnsLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public GridColumnsLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        CharSequence[] items = new CharSequence[]{
                this.activity.getString(R.string.grid_columns_3),
                this.activity.getString(R.string.grid_columns_4),
                this.activity.getString(R.string.grid_columns_5)
        };
        // Column choices start at 3, so the checked index is the column count minus 3
        AlertDialog dialog = new AlertDialog.Builder(this.activity).setTitle(R.string.grid_columns_title).setSingleChoiceItems(items, this.activity.gridColumns - 3, new DialogClickListener(this.activity, 0)).setNegativeButton(R.string.action_cancel, null).create();
        BackupHelper.showDialog(this.activity, dialog);
        // Returning true marks the long press as consumed, so the view does not also fire a normal
        // click.
        return true;
    }
}
