/*
 * Acts on one section from its header buttons: kind 1 flips its expanded state and redraws the
 * list, and any other kind shows a single-choice dialog over the section's stored column count.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

/**
 * Buttons of an overview section header: kind 0 opens the column choice of the section, kind 1
 * expands or collapses it.
 */
public final class SectionActionListener implements View.OnClickListener {
    public final OverviewAdapter adapter;
    public final CategoryItem section;
    public final int kind;

    public SectionActionListener(OverviewAdapter adapter, CategoryItem section, int kind) {
        this.adapter = adapter;
        this.section = section;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        if (kind == 1) {
            section.expanded = !section.expanded;
            // Rows are rebuilt because collapsing a section removes its items, so the whole list
            // is refreshed.
            adapter.rebuildRows();
            adapter.notifyDataSetChanged();
            return;
        }
        MainActivity activity = adapter.onSectionClick.activity;
        String key = "section_grid_columns_" + section.id;
        // 0 means no stored count and is shown as the default entry.
        int stored = activity.preferences.getInt(key, 0);
        CharSequence[] items = new CharSequence[]{
                activity.getString(R.string.section_columns_default),
                activity.getString(R.string.grid_columns_3),
                activity.getString(R.string.grid_columns_4),
                activity.getString(R.string.grid_columns_5)
        };
        // Stored counts 3, 4 and 5 map to items 1, 2 and 3 by subtracting 2; the choice goes to
        // DialogClickListener with kind 2.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.section_columns_title).setSingleChoiceItems(items, stored == 0 ? 0 : stored - 2, new DialogClickListener(activity, key, section, 2)).setNegativeButton(R.string.action_cancel, null).create();
        BackupHelper.showDialog(activity, dialog);
    }
}
