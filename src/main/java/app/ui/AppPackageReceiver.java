/*
 * Receives broadcasts for MainActivity in one of two roles chosen by type. With 0 it reacts to
 * package added, removed, replaced or changed actions; any other type handles the restore-result
 * action. Every other action is ignored.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.dradatec.appstow.MainActivity;

public final class AppPackageReceiver extends BroadcastReceiver {
    public final int type;
    public final MainActivity activity;

    public AppPackageReceiver(MainActivity mainActivity, int type) {
        super();
        this.type = type;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final MainActivity par = this.activity;
        switch (this.type) {
            case 0:
                final String action = intent.getAction();
                // Any of the four package actions marks the loaded apps as stale. The reload runs
                // at once, or is deferred through reloadPending while the activity is paused.
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                        || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                        || Intent.ACTION_PACKAGE_REPLACED.equals(action)
                        || Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                    par.appsLoaded = false;
                    if (par.paused) {
                        par.reloadPending = true;
                    } else {
                        par.reloadApps();
                    }
                    // The overview is invalidated and reloaded in both branches, including while
                    // the activity is paused.
                    par.overviewValid = false;
                    par.loadOverview();
                }
            break;

            default:
                if (MainActivity.ACTION_RESTORE_RESULT.equals(intent.getAction())) {
                    par.applyRestoreResult();
                }
        }
    }
}
