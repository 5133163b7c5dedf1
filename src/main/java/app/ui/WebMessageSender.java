package app.ui;

import androidx.webkit.JavaScriptReplyProxy;

/**
 * Posts a {"kind", "id"} status message to the page unless the downloader is
 * closed or its activity is going away.
 */
public final class WebMessageSender implements Runnable {
	public final WebDownloader downloader;
	public final String kind;
	public final long downloadId;
	public final JavaScriptReplyProxy port;

	public WebMessageSender(WebDownloader downloader, String kind, long downloadId, JavaScriptReplyProxy port) {
		this.downloader = downloader;
		this.kind = kind;
		this.downloadId = downloadId;
		this.port = port;
	}

	@Override
	public void run() {
		if (downloader.closed || downloader.activity.isFinishing() || downloader.activity.isDestroyed()) {
			return;
		}
		// Built by hand; kind is inserted without escaping, so it must not contain quotes.
		String message = "{\"kind\":\"" + kind + "\",\"id\":" + downloadId + "}";
		try {
			// When the WebView lacks the feature, this is raised and then swallowed by the catch
			// below.
			port.postMessage(message);
		} catch (RuntimeException exception) {
			// Ignored; the status message is best effort.
		}
	}
}
