package app.ui;

import de.dradatec.appstow.MainActivity;

public final class GridSpanLookup extends w.K {
    public final MainActivity activity;

    public GridSpanLookup(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override
    public final int c(int n) {
        // Reorder rows take a single span; every other row spans the grid's full width.
        if (this.activity.overviewAdapter.isReorderRow(n)) {
            return 1;
        }
        return this.activity.gridLayoutManager.F;
    }
}
