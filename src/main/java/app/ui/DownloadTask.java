/*
 * Runs on a worker thread, taking its request data from its fields and its cancel flag, resolver
 * and toast helpers from the WebDownloader. Each hop is checked with isDownloadable, redirects are
 * followed by hand at most five times, and the first 2xx response is streamed into a pending
 * Downloads entry from DownloadCreator. DownloadPublisher then publishes that entry. Any failure
 * closes the stream, deletes the entry and shows the failure message.
 */
package app.ui;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.URLUtil;

import de.dradatec.appstow.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one HTTPS URL into the public Downloads folder, following redirects by hand so that
 * cookie and referer never reach another origin.
 */
public final class DownloadTask implements Runnable {
	public final WebDownloader downloader;
	public final Uri uri;
	public final String userAgent;
	public final String contentDisposition;
	public final String mimeType;
	public final String cookie;
	public final String referer;

	public DownloadTask(WebDownloader downloader, Uri uri, String userAgent, String contentDisposition,
	                    String mimeType, String cookie, String referer) {
		this.downloader = downloader;
		this.uri = uri;
		this.userAgent = userAgent;
		this.contentDisposition = contentDisposition;
		this.mimeType = mimeType;
		this.cookie = cookie;
		this.referer = referer;
	}

	@Override
	public void run() {
		// Returns at once if the downloader was closed before this task started.
		if (downloader.closed) return;
		ContentResolver resolver = downloader.activity.getContentResolver();
		HttpURLConnection connection = null;
		OutputStream stream = null;
		Uri output = null;
		try {
			Uri current = uri;
			String cookieHeader = cookie;
			String refererHeader = referer;
			for (int hop = 0; ; hop++) {
				if (!WebDownloader.isDownloadable(current)) {
					throw new IOException("Download URL not allowed");
				}
				// Each hop is compared with the first URL, and once the headers are dropped they
				// stay dropped, even if a later redirect returns to the first origin.
				if (!WebDownloader.isSameOrigin(uri, current)) {
					cookieHeader = null;
					refererHeader = null;
				}
				connection = (HttpURLConnection) new URL(current.toString()).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				// Automatic redirects are off, so every target passes the checks above.
				connection.setInstanceFollowRedirects(false);
				if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
				if (cookieHeader != null) connection.setRequestProperty("Cookie", cookieHeader);
				if (refererHeader != null) connection.setRequestProperty("Referer", refererHeader);
				int code = connection.getResponseCode();
				if (code / 100 == 3) {
					String location = connection.getHeaderField("Location");
					connection.disconnect();
					connection = null;
					// hop counts the redirects already followed: hops 0 to 4 may redirect and a
					// redirect at hop 5 fails, so at most five redirects are followed.
					if (location == null || hop >= 5) {
						throw new IOException("Download redirect failed");
					}
					// A relative Location is resolved against the current URL.
					current = Uri.parse(new URL(new URL(current.toString()), location).toString());
					continue;
				}
				if (code / 100 != 2) {
					throw new IOException("Download failed with HTTP " + code);
				}
				break;
			}
			String type = mimeType;
			if (type == null || type.isEmpty()) {
				type = connection.getContentType();
				// Parameters are cut off, so "text/html; charset=utf-8" becomes "text/html".
				if (type != null && type.indexOf(';') >= 0) type = type.substring(0, type.indexOf(';'));
				if (type != null) type = type.trim();
			}
			String disposition = contentDisposition != null ? contentDisposition
					: connection.getHeaderField("Content-Disposition");
			// The name is guessed from the final URL after redirects, the disposition and the
			// type, which may still be null at this point.
			String name = WebDownloader.sanitizeFileName(
					URLUtil.guessFileName(current.toString(), disposition, type));
			if (type == null || type.isEmpty()) type = "application/octet-stream";

			output = DownloadCreator.insertPending(resolver, name, type);
			stream = resolver.openOutputStream(output, "w");
			if (stream == null) {
				throw new IOException("Download stream unavailable");
			}
			try (InputStream input = connection.getInputStream()) {
				byte[] buffer = new byte[64 * 1024];
				long total = 0;
				int read;
				while ((read = input.read(buffer)) != -1) {
					// Checked after each read, so a cancel takes effect within one 64 KiB block.
					if (downloader.closed || Thread.currentThread().isInterrupted()) {
						throw new IOException("Download cancelled");
					}
					total += read;
					// 536870912 bytes is 512 MiB; the check runs before the write, so no more than
					// that reaches the file.
					if (total > 536870912L) {
						throw new IOException("Download too large");
					}
					stream.write(buffer, 0, read);
				}
			}
			stream.flush();
			// Closed and set to null before publishing, so the catch block does not close it
			// again.
			stream.close();
			stream = null;
			DownloadPublisher.publish(resolver, output);
			downloader.showToast(R.string.webapp_download_completed);
		} catch (IOException | RuntimeException exception) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException | RuntimeException closeException) {
				}
			}
			// Removes the pending entry; output is still null if the failure came before
			// insertPending.
			downloader.deleteQuietly(output);
			downloader.showFailure();
		} finally {
			// Runs on both success and failure; after a redirect the connection was already
			// disconnected and set to null.
			if (connection != null) connection.disconnect();
		}
	}
}
