package app.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.webkit.JavaScriptReplyProxy;

import de.dradatec.appstow.R;

import java.io.IOException;

/**
 * Flushes and closes the pending download, publishes it in MediaStore and
 * reports "done" or "error" to the page.
 */
public final class DownloadPublisher implements Runnable {
	public final WebDownloader downloader;
	public final long downloadId;
	public final JavaScriptReplyProxy port;

	public DownloadPublisher(WebDownloader downloader, long downloadId, JavaScriptReplyProxy port) {
		this.downloader = downloader;
		this.downloadId = downloadId;
		this.port = port;
	}

	/** Publishes a pending Downloads entry: visible to other apps and no longer expiring. */
	public static void publish(ContentResolver resolver, Uri uri) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.IS_PENDING, 0);
		// Clearing the expiry keeps the published file from being removed with expired pending
		// entries.
		values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
		// Zero updated rows means the entry is gone, and this is treated as a failure.
		if (resolver.update(uri, values, null, null) <= 0) {
			throw new IOException("Download publication failed");
		}
	}

	@Override
	public void run() {
		DownloadStream output = downloader.pendingOutput;
		if (output == null || output.downloadId != downloadId) {
			downloader.postStatus(port, "error", downloadId);
			return;
		}
		// The output is detached before publishing, so a later discard or publish cannot reach the
		// same stream twice.
		downloader.pendingOutput = null;
		try {
			output.stream.flush();
			output.stream.close();
			publish(downloader.activity.getContentResolver(), output.uri);
			downloader.postStatus(port, "done", downloadId);
			// The toast is shown on the UI thread.
			downloader.activity.runOnUiThread(
					new ToastTask(downloader, R.string.webapp_download_completed, 0));
		} catch (IOException | RuntimeException exception) {
			try {
				// Closing again after a failed flush or close is harmless and releases the stream
				// where possible.
				output.stream.close();
			} catch (IOException | RuntimeException closeException) {
				// Cleanup best effort.
			}
			downloader.deleteQuietly(output.uri);
			downloader.postStatus(port, "error", downloadId);
			downloader.showFailure();
		}
	}
}
