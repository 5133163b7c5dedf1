/*
 * Receives WebView download requests, checks the URL and hands each accepted download to the
 * activity's WebDownloader as a DownloadTask on its executor. Unsupported URIs are dropped without
 * a message. A failure toast is shown when parsing fails, no downloader exists, the downloader is
 * closed, the URI is not downloadable or the executor rejects the task.
 */
package app.ui;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import de.dradatec.appstow.R;
import de.dradatec.appstow.WebAppActivity;

import java.util.concurrent.RejectedExecutionException;

public final class WebAppDownloadListener implements DownloadListener {
    public final WebAppActivity activity;

    public WebAppDownloadListener(WebAppActivity webAppActivity) {
        super();
        this.activity = webAppActivity;
    }

    @Override
    public final void onDownloadStart(
            String url,
            String userAgent,
            String contentDisposition,
            String mimeType,
            long contentLength) {
        // A null URL is ignored without any message.
        if (url == null) {
            return;
        }
        final Uri downloadUri;
        try {
            downloadUri = Uri.parse(url);
        } catch (RuntimeException ex) {
            Toast.makeText(activity, R.string.webapp_download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Unsupported URIs end here with no toast, unlike the failure cases around it.
        if (!WebAppActivity.isSupportedUri(downloadUri)) {
            return;
        }
        if (activity.downloader == null) {
            Toast.makeText(activity, R.string.webapp_download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        String cookie = null;
        String referer = null;
        final WebView webView = activity.webView;
        // Without a current page URL, no cookie or referer is sent; both stay null.
        if (webView != null && webView.getUrl() != null) {
            final Uri pageUri = Uri.parse(activity.webView.getUrl());
            // Cookies and referer are only passed on for downloads from the app's own origin
            if (WebDownloader.isSameOrigin(activity.appUri, pageUri)
                    && WebDownloader.isSameOrigin(pageUri, downloadUri)) {
                try {
                    cookie = CookieManager.getInstance().getCookie(url);
                    // The referer is the page URL with its fragment removed, so a page URL ending
                    // in #top is sent without the #top part.
                    referer = pageUri.buildUpon().fragment(null).build().toString();
                } catch (RuntimeException ex) {
                    cookie = null;
                    referer = null;
                }
            }
        }
        final WebDownloader manager = activity.downloader;
        // The task is submitted only while the downloader is open and the URI passes
        // isDownloadable. The started toast follows only a successful submission.
        if (!manager.closed && WebDownloader.isDownloadable(downloadUri)) {
            try {
                manager.executor.execute(new DownloadTask(manager, downloadUri, userAgent, contentDisposition, mimeType, cookie, referer));
                manager.showToast(R.string.webapp_download_started);
            } catch (RejectedExecutionException ex) {
                manager.showToast(R.string.webapp_download_failed);
            }
        } else {
            manager.showToast(R.string.webapp_download_failed);
        }
    }
}
