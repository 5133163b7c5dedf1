package app.ui;

import android.widget.Toast;

/**
 * Shows a short toast unless the owner is closed or its activity is going away.
 */
public final class ToastTask implements Runnable {
	public final int mode;
	public final AutoCloseable target;
	public final int messageRes;

	public ToastTask(AutoCloseable target, int messageRes, int mode) {
		this.mode = mode;
		this.target = target;
		this.messageRes = messageRes;
	}

	@Override
	public void run() {
		// Every mode expects a WebDownloader as the owner.
		switch (mode) {
			case 0: {
				WebDownloader downloader = (WebDownloader) target;
				if (!downloader.closed && !downloader.activity.isFinishing() && !downloader.activity.isDestroyed()) {
					Toast.makeText(downloader.activity, messageRes, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default: {
				WebDownloader downloader = (WebDownloader) target;
				if (!downloader.closed && !downloader.activity.isFinishing() && !downloader.activity.isDestroyed()) {
					Toast.makeText(downloader.activity, messageRes, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
