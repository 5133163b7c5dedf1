/*
 * Runs one of three jobs chosen by an action code: 0 toggles an app's favorite and refreshes its
 * row and the overview, 1 writes a backup to a URI and posts the outcome to the UI thread, and any
 * other code appends a received chunk to a web download. Target, argument and extra are cast per
 * code, so they must match the code the creator passed.
 */
package app.ui;

import android.net.Uri;

import androidx.webkit.JavaScriptReplyProxy;

import de.dradatec.appstow.MainActivity;
import de.dradatec.appstow.R;

import java.io.IOException;
import java.util.ArrayList;

public final class TaskRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final Object argument;
    public final Object extra;

    public TaskRunnable(Object target, Object argument, Object extra, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Starts true and is only set false by a failed backup; the chunk size test also reads it.
        boolean success = true;
        switch (this.action) {
            case 0: {
                AppGridAdapter gridAdapter = (AppGridAdapter) this.target;
                AppEntry entry = (AppEntry) this.argument;
                String packageName = entry.packageName;
                gridAdapter.favorites.toggleFavorite(packageName);
                gridAdapter.updateFavoriteButton((AppViewHolder) this.extra, entry);
                gridAdapter.callbacks.activity.refreshOverview();
                return;
            }
            case 1: {
                Uri uri = (Uri) this.argument;
                ArrayList selection = (ArrayList) this.extra;
                MainActivity activity = (MainActivity) this.target;
                // The message starts as backup failed and only becomes backup created once
                // createBackup and onBackupWritten both return; an unconfirmed backup gets its own
                // message.
                int message = R.string.backup_failed;
                try {
                    activity.onBackupWritten(BackupHelper.createBackup(activity, uri, new ActivityTask(activity, 0), selection));
                    message = R.string.backup_created;
                } catch (BackupNotConfirmedException e) {
                    message = R.string.backup_not_confirmed;
                    success = false;
                } catch (Exception e) {
                    success = false;
                }
                // runOnUiThread makes the result handling run on the UI thread whichever thread
                // ran the backup.
                activity.runOnUiThread(new BackupResultRunnable(activity, success, message));
                return;
            }
            default: {
                WebDownloader channel = (WebDownloader) this.target;
                byte[] chunk = (byte[]) this.argument;
                JavaScriptReplyProxy replyTarget = (JavaScriptReplyProxy) this.extra;
                DownloadStream transfer = channel.pendingOutput;
                // A chunk arriving with no transfer in progress is dropped without a reply.
                if (transfer != null) {
                    // Chunks are limited to 64 KiB and the whole transfer to 512 MiB
                    if ((chunk == null || chunk.length <= 0 || chunk.length > 65536 ? false : success)
                            && transfer.bytesWritten <= 536870912L - chunk.length) {
                        try {
                            transfer.stream.write(chunk);
                            transfer.bytesWritten += chunk.length;
                            // Each accepted chunk is acknowledged with a next status carrying the
                            // download id.
                            channel.postStatus(replyTarget, "next", transfer.downloadId);
                        } catch (IOException | RuntimeException e) {
                            // The id is read before discardPending, so the error status still
                            // names the right download after the transfer is dropped.
                            long id = transfer.downloadId;
                            channel.discardPending();
                            channel.postStatus(replyTarget, "error", id);
                            channel.showFailure();
                        }
                    } else {
                        long id = transfer.downloadId;
                        channel.discardPending();
                        channel.postStatus(replyTarget, "error", id);
                        channel.showFailure();
                    }
                }
                return;
            }
        }
    }
}
