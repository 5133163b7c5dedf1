/*
 * Runs one of two tasks for a WebAppActivity, chosen by mode. Mode 0 clears stale files from the
 * upload and camera folders under the cache directory; any other mode refreshes the activity's
 * navigation state.
 */
package app.ui;

import de.dradatec.appstow.WebAppActivity;

import java.io.File;

public final class WebAppRunnable implements Runnable {
    public final int mode;
    public final WebAppActivity activity;

    public WebAppRunnable(WebAppActivity webAppActivity, int mode) {
        super();
        this.mode = mode;
        this.activity = webAppActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Remove temporary files older than one week
                final long cutoff = System.currentTimeMillis() - 604800000L;
                WebAppActivity.deleteOlderThan(new File(activity.getCacheDir(), "webapp-upload"), cutoff);
                WebAppActivity.deleteOlderThan(new File(activity.getCacheDir(), "webapp-camera"), cutoff);
            break;

            default:
                // BackNavigationCallback posts this mode after goBack, so the refresh runs once
                // the back step has been issued.
                activity.updateNavigationState();
        }
    }
}
