/*
 * Sizes cells in the overview grid. Rows for which isReorderRow is true take one column, and every
 * other row spans the grid's full width.
 */
package app.ui;

import androidx.recyclerview.widget.GridLayoutManager;

import de.dradatec.appstow.MainActivity;

public final class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {
    public final MainActivity activity;

    public GridSpanLookup(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override
    public final int getSpanSize(int n) {
        if (this.activity.overviewAdapter.isReorderRow(n)) {
            return 1;
        }
        // The span count is read on each call, so full-width rows follow any change to the number
        // of columns.
        return this.activity.gridLayoutManager.getSpanCount();
    }
}
