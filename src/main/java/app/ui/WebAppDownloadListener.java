package app.ui;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import de.dradatec.appstow.R;
import de.dradatec.appstow.WebAppActivity;

import java.util.concurrent.RejectedExecutionException;

/**
 * Starts downloads requested by the web view, reporting failures with a toast and never throwing.
 */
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
        final WebAppActivity par = this.activity;
        // A null URL is ignored silently; an unparsable one shows the failure toast.
        if (url == null) {
            return;
        }
        final Uri parse;
        try {
            parse = Uri.parse(url);
        } catch (RuntimeException ex) {
            Toast.makeText(par, R.string.webapp_download_failed, 0).show();
            return;
        }
        if (!WebAppActivity.isSupportedUri(parse)) {
            return;
        }
        // Without a download manager nothing can be queued, so the user is told it failed.
        if (par.downloader == null) {
            Toast.makeText(par, R.string.webapp_download_failed, 0).show();
            return;
        }
        String cookie = null;
        String referer = null;
        final WebView webView = par.webView;
        if (webView != null && webView.getUrl() != null) {
            final Uri pageUri = Uri.parse(par.webView.getUrl());
            // Cookies and referer are only passed on for downloads from the app's own origin
            if (WebDownloader.isSameOrigin(par.appUri, pageUri)
                    && WebDownloader.isSameOrigin(pageUri, parse)) {
                try {
                    cookie = CookieManager.getInstance().getCookie(url);
                    // The fragment is stripped so the referer carries only scheme, host, path and
                    // query.
                    referer = pageUri.buildUpon().fragment(null).build().toString();
                } catch (RuntimeException ex) {
                    // Any failure reading cookies falls back to a download without cookie and
                    // referer.
                    cookie = null;
                    referer = null;
                }
            }
        }
        final WebDownloader manager = par.downloader;
        // A closed manager or an undownloadable URI gets the failure toast instead of a task.
        if (!manager.closed && WebDownloader.isDownloadable(parse)) {
            try {
                manager.executor.execute(new DownloadTask(manager, parse, userAgent, contentDisposition, mimeType, cookie, referer));
                manager.showToast(R.string.webapp_download_started);
            } catch (RejectedExecutionException ex) {
                manager.showToast(R.string.webapp_download_failed);
            }
        } else {
            manager.showToast(R.string.webapp_download_failed);
        }
    }
}
