package app.ui;

/**
 * Discards the pending download, but only while it still belongs to this id.
 */
public final class DownloadDiscardTask implements Runnable {
	public final WebDownloader downloader;
	public final long downloadId;

	public DownloadDiscardTask(WebDownloader downloader, long downloadId) {
		this.downloader = downloader;
		this.downloadId = downloadId;
	}

	@Override
	public void run() {
		// A newer download may have replaced the pending output, and that one must stay open.
		if (downloader.pendingOutput != null && downloader.pendingOutput.downloadId == downloadId) {
			// A null pending output means nothing is left to discard.
			downloader.discardPending();
		}
	}
}
