package app.ui;

import android.net.Uri;

import java.io.OutputStream;

/**
 * The download currently being written: its id, MediaStore uri and open stream.
 */
public final class DownloadStream {
	public final long downloadId;
	public final Uri uri;
	public final OutputStream stream;
	/**
	 * Not set by the constructor, so it starts at 0 until the downloader updates it.
	 */
	public long bytesWritten;

	public DownloadStream(long downloadId, Uri uri, OutputStream stream) {
		this.downloadId = downloadId;
		this.uri = uri;
		this.stream = stream;
	}
}
