package app.ui;

import android.view.View;

import java.util.ArrayList;

/**
 * Selects the clicked section and deselects all others, or clears the
 * selection when {@code clearAll} is set.
 */
public final class SelectionClickListener implements View.OnClickListener {

    public final OverviewAdapter owner;
    public final boolean clearAll;
    public final CategoryItem item;

    public SelectionClickListener(OverviewAdapter owner, boolean clearAll, CategoryItem item) {
        this.owner = owner;
        this.clearAll = clearAll;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        boolean clearSelection = clearAll;
        final OverviewAdapter owner = this.owner;
        if (!clearSelection) {
            ArrayList<CategoryItem> sections = owner.sections;
            int sectionsSize = sections.size();
            CategoryItem selectedSection = item;
            for (int i = 0; i < sectionsSize; i++) {
                CategoryItem section = sections.get(i);
                // Compared by reference, so only the clicked instance stays selected.
                if (section != selectedSection) {
                    section.expanded = false;
                }
            }
            // The key is kept alongside the flag, presumably so the selection can be found again
            // after rebuildRows.
            owner.sortingSection = selectedSection.id;
            selectedSection.expanded = true;
        } else {
            owner.saveSortOrder();
            owner.sortingSection = null;
        }
        owner.rebuildRows();
        owner.notifyDataSetChanged();
    }

}
