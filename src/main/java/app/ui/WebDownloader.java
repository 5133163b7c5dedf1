/*
 * Supports file downloads started from a web-app page. Static helpers accept only HTTPS URLs with
 * a plain host name, derive their origin, clean up suggested file names and pick a name that does
 * not collide in the shared Downloads collection. An instance runs work on one background thread
 * with a bounded queue. It tracks a single open output stream so an abandoned download can be
 * closed and its MediaStore entry deleted. Status messages and toasts go back through the
 * activity's UI thread, and close() lets one last task run before refusing further work.
 */
package app.ui;

import de.dradatec.appstow.R;
import de.dradatec.appstow.WebAppActivity;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WebDownloader implements AutoCloseable {

	public final WebAppActivity activity;
	public final android.net.Uri uri;
	/**
	 * One worker with a queue capacity of 8, so tasks run one at a time in submission order. Once
	 * 8 tasks are waiting, execute throws RejectedExecutionException.
	 */
	public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L,
			TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8));
	
	/**
	 * Stream currently being written, if any. It is volatile so a value stored on one thread is
	 * seen by discardPending on another.
	 */
	public volatile DownloadStream pendingOutput;
	
	/**
	 * Set once by close(). It is volatile so submitTask on any thread sees it and refuses new
	 * work.
	 */
	public volatile boolean closed;

	public WebDownloader(WebAppActivity activity, android.net.Uri uri) {
		this.activity = activity;
		this.uri = uri;
	}

	/**
	 * Liefert einen freien Downloads-Dateinamen nach dem Muster „name.ext“,
	 * „name (1).ext“, „name (2).ext“ … Ist der Name noch frei oder schlägt die
	 * Abfrage fehl, wird er unverändert übernommen.
	 */
	public static String uniqueDisplayName(android.content.ContentResolver resolver,
			String displayName) {
		java.util.HashSet<String> existing = new java.util.HashSet<>();
		try (android.database.Cursor cursor = resolver.query(
				android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
				new String[] { android.provider.MediaStore.MediaColumns.DISPLAY_NAME },
				android.provider.MediaStore.MediaColumns.RELATIVE_PATH + " = ?",
				new String[] { android.os.Environment.DIRECTORY_DOWNLOADS + "/" }, null)) {
			if (cursor == null) return displayName;
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				if (name != null) existing.add(name);
			}
		} catch (RuntimeException ignore) {
			return displayName;
		}
		// Matching ignores case using Locale.ROOT, so "Report.PDF" collides with an existing
		// "report.pdf".
		java.util.HashSet<String> existingLower = new java.util.HashSet<>();
		for (String name : existing) {
			if (name != null) existingLower.add(name.toLowerCase(java.util.Locale.ROOT));
		}
		if (!existingLower.contains(displayName.toLowerCase(java.util.Locale.ROOT))) {
			return displayName;
		}
		// Splits at the last dot only when that dot is not the first character. For example,
		// "report.pdf" gives "report" and ".pdf", while ".bashrc" or "archive" keep the whole name
		// as the base with no extension.
		int extensionStart = displayName.lastIndexOf(".");
		String base = extensionStart > 0 ? displayName.substring(0, extensionStart) : displayName;
		String extension = extensionStart > 0 ? displayName.substring(extensionStart) : "";
		for (int i = 1; i <= 10_000; i++) {
			String suffix = " (" + i + ")";
			// Keeps each candidate at most 180 characters long by shortening the base. With "
			// (12)" and ".pdf" the base may keep 171 characters, and it never drops below 1 even
			// when the extension alone is too long.
			int maxBaseLength = Math.max(1, 180 - suffix.length() - extension.length());
			String shortenedBase = base.length() > maxBaseLength ? base.substring(0, maxBaseLength)
					: base;
			String candidate = shortenedBase + suffix + extension;
			if (!existingLower.contains(candidate.toLowerCase(java.util.Locale.ROOT))) {
				return candidate;
			}
		}
		// If all 10,000 numbered candidates are taken, the original name is returned unchanged.
		return displayName;
	}

	/**
	 * Liefert den geprüften Origin (https://host[:port]) einer HTTPS-URL oder null.
	 */
	public static String originOf(android.net.Uri uri) {
		if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
				|| uri.getHost() == null) return null;
		String host = uri.getHost();
		// Only ASCII letters, digits, dots and hyphens are allowed; any other character in the
		// host yields null.
		if (!host.matches("[A-Za-z0-9.-]+")) return null;
		int port = uri.getPort();
		if (port > 65_535) return null;
		String origin = "https://" + host;
		return port == -1 || port == 443 ? origin : origin + ":" + port;
	}

	public static boolean isSameOrigin(android.net.Uri first, android.net.Uri second) {
		String origin = originOf(first);
		// False when either URI has no valid origin, since equalsIgnoreCase(null) is false. Host
		// case is ignored in the comparison.
		return origin != null && origin.equalsIgnoreCase(originOf(second));
	}

	public static boolean isDownloadable(android.net.Uri uri) {
		return originOf(uri) != null;
	}

	/** Ersetzt Pfadtrenner und Steuerzeichen durch Unterstriche sowie kürzt überlange Namen. */
	public static String sanitizeFileName(String suggestedName) {
		if (suggestedName == null || suggestedName.trim().isEmpty()) {
			return "download";
		}
		String trimmed = suggestedName.trim();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < trimmed.length(); i++) {
			char ch = trimmed.charAt(i);
			// Slashes, backslashes and control characters become '_', so "a/b" becomes "a_b" and
			// the name carries no path separator.
			if (ch == '/' || ch == '\\' || Character.isISOControl(ch)) {
				builder.append('_');
			} else {
				builder.append(ch);
			}
		}
		String sanitized = builder.toString().trim();
		// Names reduced to "." or ".." are replaced too. Longer results are cut to 180 characters.
		if (sanitized.isEmpty() || ".".equals(sanitized) || "..".equals(sanitized)) {
			return "download";
		}
		return sanitized.length() > 180 ? sanitized.substring(0, 180) : sanitized;
	}

	/**
	 * Schließt den offenen Download-Stream und löscht dessen MediaStore-Eintrag.
	 */
	public void discardPending() {
		// The field is cleared before closing, so a repeated call finds null and returns early.
		DownloadStream stream = pendingOutput;
		pendingOutput = null;
		if (stream == null) return;
		try {
			stream.stream.close();
		} catch (IOException | RuntimeException ignore) {
		}
		// Deletion runs even if closing the stream threw.
		deleteQuietly(stream.uri);
	}

	public void deleteQuietly(android.net.Uri outputUri) {
		if (outputUri == null) return;
		try {
			// Failures are ignored, so a URI that is already gone or cannot be deleted leaves
			// nothing to report.
			activity.getContentResolver().delete(outputUri, null, null);
		} catch (RuntimeException ignore) {
		}
	}

	@Override
	public void close() {
		// Only the first call clears the queue and shuts down.
		if (closed) return;
		closed = true;
		// Waiting tasks are dropped first, so the final task queued next runs right after whatever
		// is executing now. shutdown() then refuses further work but lets that final task
		// complete.
		executor.getQueue().clear();
		try {
			executor.execute(new AdapterRefreshRunnable(2, this));
		} catch (RejectedExecutionException ignore) {
		}
		executor.shutdown();
	}

	/**
	 * Posts a download status (ready, next, done or error) to the page on the UI thread.
	 */
	public void postStatus(androidx.webkit.JavaScriptReplyProxy port, String kind, long downloadId) {
		// Status messages and toasts are all sent through runOnUiThread, so these methods may be
		// called from the worker thread.
		activity.runOnUiThread(new WebMessageSender(this, kind, downloadId, port));
	}

	public void showToast(int messageRes) {
		activity.runOnUiThread(new ToastTask(this, messageRes, 0));
	}

	public void showFailure() {
		activity.runOnUiThread(new ToastTask(this, R.string.webapp_download_failed, 0));
	}

	public boolean submitTask(Runnable task) {
		// Returns false instead of throwing when the downloader is closed, when shutdown has
		// begun, or when 8 tasks are already waiting.
		if (closed) return false;
		try {
			executor.execute(task);
			return true;
		} catch (RejectedExecutionException ignore) {
			return false;
		}
	}
}
