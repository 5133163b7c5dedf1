package app.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.webkit.JavaScriptReplyProxy;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates a pending MediaStore Downloads entry and opens its OutputStream for
 * the chunks written afterwards, then reports "ready" or "error" to the page.
 */
public final class DownloadCreator implements Runnable {
	public final WebDownloader downloader;
	public final long downloadId;
	public final String fileName;
	public final String mimeType;
	public final JavaScriptReplyProxy port;

	public DownloadCreator(WebDownloader downloader, long downloadId, String fileName, String mimeType,
	                       JavaScriptReplyProxy port) {
		this.downloader = downloader;
		this.downloadId = downloadId;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.port = port;
	}

	/** Inserts the hidden, expiring Downloads entry that a download writes into before it is published. */
	public static Uri insertPending(ContentResolver resolver, String fileName, String mimeType) throws IOException {
		ContentValues values = new ContentValues();
		// The display name is made unique against existing entries, so a second download of
		// the same file gets its own entry.
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, WebDownloader.uniqueDisplayName(resolver, fileName));
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
		// While pending, the entry stays hidden from other apps until the publisher sets this
		// back to 0.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		// The pending entry expires after one day unless it gets published.
		values.put(MediaStore.MediaColumns.DATE_EXPIRES,
				System.currentTimeMillis() / 1000L + 86400L);
		Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("Download creation failed");
		}
		return uri;
	}

	@Override
	public void run() {
		// Any earlier pending download is discarded first, so at most one output is open at a
		// time.
		downloader.discardPending();
		ContentResolver resolver = downloader.activity.getContentResolver();
		OutputStream stream = null;
		Uri uri = null;
		try {
			uri = insertPending(resolver, fileName, mimeType);
			stream = resolver.openOutputStream(uri, "w");
			if (stream == null) {
				throw new IOException("Download stream unavailable");
			}
			// Only after both the entry and its stream exist is the output handed to the
			// downloader; a failure before this leaves pendingOutput cleared.
			downloader.pendingOutput = new DownloadStream(downloadId, uri, stream);
			downloader.postStatus(port, "ready", downloadId);
		} catch (IOException | RuntimeException exception) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException | RuntimeException closeException) {
					// Cleanup best effort.
				}
			}
			// uri may still be null here when insert failed.
			downloader.deleteQuietly(uri);
			downloader.postStatus(port, "error", downloadId);
			downloader.showFailure();
		}
	}
}
