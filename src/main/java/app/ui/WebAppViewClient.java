/*
 * Controls how the web-app WebView loads pages and reacts to failures. App URLs load inside the
 * WebView; other links are opened externally only for user-initiated main-frame navigation with an
 * allowed scheme. Main-frame network, HTTP and certificate errors, plus renderer process loss, are
 * reported through showLoadError. Page start and finish hooks drive the downloader, the download
 * bridge injection and the activity's navigation state.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.dradatec.appstow.R;
import de.dradatec.appstow.WebAppActivity;

import java.util.Locale;

public final class WebAppViewClient extends WebViewClient {
        public final WebAppActivity activity;

        public WebAppViewClient(WebAppActivity activity) {
            this.activity = activity;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // History changes, including in-page navigation, refresh the activity's navigation
            // state.
            super.doUpdateVisitedHistory(view, url, isReload);
            activity.updateNavigationState();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView can't be reused, so it is released before the error is shown; the
            // true flag passed only here sets renderer loss apart from the other load errors.
            activity.releaseWebView(view);
            activity.showLoadError(activity.getString(R.string.webview_process_gone_title),
                activity.getString(detail.didCrash()
                    ? R.string.webview_renderer_crashed
                    : R.string.webview_renderer_terminated), true);
            // Returning true tells the system the loss is handled, so the app process is not
            // killed with the renderer.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            WebDownloader downloadManager = activity.downloader;
            if (downloadManager != null) {
                // Every page start queues a discard of any unfinished page download on the downloader.
                downloadManager.submitTask(new AdapterRefreshRunnable(2, downloadManager));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs on every finished page so each newly loaded page gets the download bridge.
            activity.injectDownloadBridge(view, url);
            activity.updateNavigationState();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of subresources such as images or scripts are ignored; only the main
            // document's failure replaces the page with an error.
            if (!request.isForMainFrame()) {
                return;
            }
            String detail = activity.getString(
                    R.string.webview_load_error_details, error.getErrorCode(),
                    error.getDescription(), request.getUrl());
            activity.showLoadError(
                    activity.getString(R.string.webview_load_error_title),
                    detail, false);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Same main-frame filter as for network errors: an HTTP error on a subresource keeps
            // the page shown.
            if (!request.isForMainFrame()) {
                return;
            }
            String detail = activity.getString(
                    R.string.webview_http_error_details, errorResponse.getStatusCode(),
                    errorResponse.getReasonPhrase(), request.getUrl());
            activity.showLoadError(
                    activity.getString(R.string.webview_http_error_title),
                    detail, false);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // Never permit HTTPS to continue with a certificate problem.
            handler.cancel();
            // The error detail shows the numeric primary error from SslError with the affected
            // URL.
            String detail = activity.getString(
                    R.string.webview_ssl_error_details, error.getPrimaryError(), error.getUrl());
            activity.showLoadError(
                    activity.getString(R.string.webview_ssl_error_title),
                    detail, false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            boolean forMainFrame = request.isForMainFrame();
            boolean hasGesture = request.hasGesture();
            // Returning false lets the WebView itself load app URLs.
            if (url != null && WebAppActivity.isAppUrl(url)) {
                return false;
            }
            // Other links open externally only for a user-initiated main-frame
            // navigation with a scheme that is not blocked below.
            Intent externalIntent = null;
            if (url != null && forMainFrame && hasGesture) {
                Uri target = url;
                // For an intent: link only its data URI is kept; the intent's other parts are
                // dropped, and a link that fails to parse opens nothing.
                if ("intent".equalsIgnoreCase(target.getScheme())) {
                    try {
                        target = Intent.parseUri(target.toString(), Intent.URI_INTENT_SCHEME).getData();
                    } catch (Exception parseError) {
                        target = null;
                    }
                }
                if (target != null) {
                    String scheme = target.getScheme();
                    // The pattern is the URI scheme syntax: a letter followed by letters, digits,
                    // plus, dot or hyphen.
                    if (scheme != null && scheme.matches("[A-Za-z][A-Za-z0-9+.-]*")) {
                        String lowerScheme = scheme.toLowerCase(Locale.ROOT);
                        // A scheme in this list is never handed to another app; a mailto: link
                        // passes and opens with ACTION_VIEW, while a javascript: link is dropped.
                        if (!lowerScheme.equals("javascript") && !lowerScheme.equals("data")
                                && !lowerScheme.equals("file") && !lowerScheme.equals("content")
                                && !lowerScheme.equals("blob") && !lowerScheme.equals("about")
                                && !lowerScheme.equals("intent") && !lowerScheme.equals("android.resource")
                                && !lowerScheme.equals("chrome") && !lowerScheme.equals("chrome-extension")
                                && !lowerScheme.equals("jar") && !lowerScheme.equals("ws")
                                && !lowerScheme.equals("wss")) {
                            // CATEGORY_BROWSABLE limits the target to activities that accept links
                            // from a browser.
                            externalIntent = new Intent(Intent.ACTION_VIEW, target)
                                    .addCategory(Intent.CATEGORY_BROWSABLE);
                        }
                    }
                }
            }
            if (externalIntent != null) {
                try {
                    activity.startActivity(externalIntent);
                } catch (ActivityNotFoundException notFound) {
                    Toast.makeText(activity, R.string.shortcut_launch_failed, Toast.LENGTH_SHORT).show();
                } catch (RuntimeException launchError) {
                    Toast.makeText(activity, R.string.shortcut_launch_failed, Toast.LENGTH_SHORT).show();
                }
            }
            // Returning true for every non-app URL keeps the WebView from loading it, whether or
            // not an external app opened it.
            return true;
        }
    }
