/*
 * Runs after an app list load finishes and applies the result to the activity. It clears the
 * loading flag, copies the new apps in when updated is set, refreshes whichever tab is visible,
 * and then either starts a reload requested during the load or runs a queued update.
 */
package app.ui;

import de.dradatec.appstow.MainActivity;

import java.util.ArrayList;

public final class ListRefreshRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean updated;
    public final ArrayList apps;

    public ListRefreshRunnable(MainActivity activity, boolean updated, ArrayList apps) {
        this.activity = activity;
        this.updated = updated;
        this.apps = apps;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // A finishing or destroyed activity gets no update, so a late result does nothing.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.appsLoading = false;
            boolean reloadRequested = activity.reloadRequested;
            // The flag is read and then cleared before any refresh, so the reload decision below
            // uses the value set during the load.
            activity.reloadRequested = false;
            boolean updated = this.updated;
            if (updated) {
                activity.appsLoaded = true;
                ArrayList allApps = activity.allApps;
                allApps.clear();
                allApps.addAll(this.apps);
                activity.onAppListChanged();
                activity.overviewAdapter.setApps(allApps);
            }

            if ("apps".equals(activity.currentTab)) {
                activity.filterApps(activity.searchField.getText().toString());
            }

            if ("statistics".equals(activity.currentTab)) {
                activity.refreshStatistics();
            }

            // A requested reload takes priority over queued updates; a forced update also clears
            // the plain pending flag so only one update runs.
            if (reloadRequested) {
                activity.appsLoaded = false;
                activity.reloadApps();
            } else if (updated && activity.appsLoaded) {
                if (activity.pendingForcedUpdate) {
                    activity.pendingForcedUpdate = false;
                    activity.pendingUpdate = false;
                    activity.runPendingUpdate(true);
                } else if (activity.pendingUpdate) {
                    activity.pendingUpdate = false;
                    activity.runPendingUpdate(false);
                }

            }
        }
    }
}
