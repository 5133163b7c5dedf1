/*
 * Runs one of three deferred actions picked by an action code: 0 and 1 mark every item of a grid
 * or overview adapter as changed so visible rows rebind, and any other code makes a web downloader
 * discard its pending transfer. The target is cast by code, so each code needs a target of the
 * matching type.
 */
package app.ui;

public final class AdapterRefreshRunnable implements Runnable {
    public final int action;
    public final Object target;

    public AdapterRefreshRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                AppGridAdapter gridAdapter = (AppGridAdapter) this.target;
                // An empty adapter is skipped, so no notify is sent over a zero-length range.
                if (gridAdapter.getItemCount() > 0) {
                    int count = gridAdapter.getItemCount();
                    gridAdapter.notifyItemRangeChanged(0, count);
                }
                return;
            }
            case 1: {
                OverviewAdapter overviewAdapter = (OverviewAdapter) this.target;
                if (overviewAdapter.getItemCount() > 0) {
                    int count = overviewAdapter.getItemCount();
                    overviewAdapter.notifyItemRangeChanged(0, count);
                }
                return;
            }
            default:
                ((WebDownloader) this.target).discardPending();
                return;
        }
    }
}
