/*
 * Hosts a single HTTPS web app in a WebView and connects the page to device features such as
 * uploads, camera capture, media and location permissions, blob downloads and fullscreen video.
 * onCreate rejects the launch unless WebDownloader.originOf accepts the start URL, then builds the
 * view tree, wires the clients and registers a message listener limited to the app origin. The
 * injected script talks to onPostMessage, which turns each message into a task on WebDownloader,
 * and that task replies through the JavaScriptReplyProxy. Each pending page callback lives in a
 * public field that the clients and helpers set; the finish and clear methods null the field
 * before invoking the callback. onDestroy settles whatever is still pending, tears down the
 * WebView and executor, and deletes the upload directories.
 */
package de.dradatec.appstow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.ui.ActionClickListener;
import app.ui.BackNavigationCallback;
import app.ui.BackupHelper;
import app.ui.CancelFinishListener;
import app.ui.DownloadCreator;
import app.ui.DownloadDiscardTask;
import app.ui.DownloadPublisher;
import app.ui.InsetsPaddingListener;
import app.ui.SettingsLauncher;
import app.ui.TaskRunnable;
import app.ui.UploadCopyTask;
import app.ui.WebAppChromeClient;
import app.ui.WebAppDownloadListener;
import app.ui.WebAppRunnable;
import app.ui.WebAppViewClient;
import app.ui.WebDownloader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts one web app (the "web_app_url" extra, HTTPS only) in a WebView, with uploads, downloads,
 * permission prompts and fullscreen video.
 */
public class WebAppActivity extends Activity implements WebViewCompat.WebMessageListener {
    /**
     * The page sees the listener as window.AppDownloadBridge; the same name is used to register it
     * in onCreate and to remove it in onDestroy.
     */
    public static final String BRIDGE_NAME = "AppDownloadBridge";

    /**
     * Page side of the download protocol: blob: and data: links are fetched at once and sent one
     * at a time as create, 64 KiB base64 chunks and finish, each waiting for the native reply.
     */
    public static final String BRIDGE_SCRIPT = """
            (function () {
              var port = window.AppDownloadBridge;
              if (!port || window.__appDownloadBridgeInstalled) return;
              window.__appDownloadBridgeInstalled = true;
              var MAX_BYTES = 536870912, SLICE = 65536, TIMEOUT = 30000;
              var nextId = 1, waiter = null, chain = Promise.resolve();
              port.onmessage = function (event) {
                var reply;
                try { reply = JSON.parse(event.data); } catch (e) { return; }
                if (waiter && reply.id === waiter.id) {
                  var current = waiter;
                  waiter = null;
                  clearTimeout(current.timer);
                  if (reply.kind === current.expected) current.resolve(); else current.reject(new Error(reply.kind));
                }
              };
              function request(message, expected) {
                return new Promise(function (resolve, reject) {
                  waiter = { id: message.id, expected: expected, resolve: resolve, reject: reject,
                    timer: setTimeout(function () { waiter = null; reject(new Error('timeout')); }, TIMEOUT) };
                  port.postMessage(JSON.stringify(message));
                });
              }
              function toBase64(bytes) {
                var text = '';
                for (var i = 0; i < bytes.length; i += 8192) {
                  text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
                }
                return btoa(text);
              }
              function save(blob, name) {
                if (blob.size > MAX_BYTES) return Promise.resolve();
                var id = nextId++, offset = 0;
                function step() {
                  if (offset >= blob.size) return request({ kind: 'finish', id: id }, 'done');
                  var part = blob.slice(offset, offset + SLICE);
                  offset += SLICE;
                  return part.arrayBuffer().then(function (buffer) {
                    return request({ kind: 'chunk', id: id, data: toBase64(new Uint8Array(buffer)) }, 'next');
                  }).then(step);
                }
                return request({ kind: 'create', id: id, name: name, mime: blob.type || '' }, 'ready')
                  .then(step)
                  .catch(function () { port.postMessage(JSON.stringify({ kind: 'cancel', id: id })); });
              }
              function handle(anchor) {
                var href = anchor && anchor.href;
                if (!href || !/^(blob|data):/i.test(href)) return false;
                var name = anchor.getAttribute('download') || 'download';
                var pending = fetch(href).then(function (response) { return response.blob(); });
                chain = chain.then(function () {
                  return pending.then(function (blob) { return save(blob, name); }, function () {});
                });
                return true;
              }
              document.addEventListener('click', function (event) {
                var target = event.target;
                var anchor = target && target.closest ? target.closest('a[href]') : null;
                if (anchor && handle(anchor)) event.preventDefault();
              }, true);
              var click = HTMLAnchorElement.prototype.click;
              HTMLAnchorElement.prototype.click = function () {
                if (!this.isConnected && handle(this)) return;
                click.call(this);
              };
            })();
            """;

    /**
     * The validated start URL; its origin is the reference for every same-origin check made here
     * (bridge messages, script injection, geolocation and media requests).
     */
    public Uri appUri;
    /**
     * Becomes null after releaseWebView on this view or in onDestroy, so each use below checks it
     * first.
     */
    public WebView webView;
    /**
     * The root layout, hidden while a fullscreen custom view covers it and made visible again in
     * hideCustomView.
     */
    public View contentView;
    public WebDownloader downloader;
    /**
     * The page's pending chooser callback; finishFileChooser clears it before invoking it, so a
     * second finish call finds nothing to answer.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Set together with cameraCaptureUri in launchCameraCapture; a non-null cameraCaptureUri tells
     * onActivityResult that the result came from the camera rather than a picker.
     */
    public File cameraCaptureFile;
    public Uri cameraCaptureUri;
    /**
     * Only one request is held at a time; it is answered in the 1003 or 1004 permission result, or
     * denied in onDestroy.
     */
    public PermissionRequest pendingPermissionRequest;
    /**
     * Origin and callback are stored and cleared as a pair; clearPendingGeolocation answers only
     * when both are present.
     */
    public String pendingGeolocationOrigin;
    public GeolocationPermissions.Callback pendingGeolocationCallback;
    /**
     * Non-null while fullscreen video is shown, and that alone keeps the back callback registered.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Backed by ConcurrentHashMap, so adds from another thread and the iteration in onDestroy do
     * not throw ConcurrentModificationException.
     */
    public final Set<File> uploadDirectories = ConcurrentHashMap.newKeySet();
    /**
     * A single thread, so submitted tasks run one at a time in submission order; shutdownNow in
     * onDestroy drops queued tasks and interrupts the running one.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final BackNavigationCallback backCallback = new BackNavigationCallback(0, this);
    /**
     * Tracks whether backCallback is registered, so updateNavigationState registers it at most
     * once and unregisters it only when present.
     */
    public boolean backRegistered;
    /**
     * True only when WEB_MESSAGE_LISTENER was supported and the listener added; onDestroy removes
     * the listener only in that case.
     */
    public boolean messageListenerAdded;
    /**
     * Set once loadUrl is issued or saved state is restored; onResume calls loadApp only while it
     * is still false.
     */
    public boolean appLoaded;
    /**
     * At most one dialog is kept; each new one dismisses the previous one first.
     */
    public AlertDialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves appUri null, and originOf yielding null rejects the launch before
        // any view or downloader exists, so onDestroy later finds only null fields to skip.
        String url = getIntent().getStringExtra("web_app_url");
        appUri = url == null ? null : Uri.parse(url.trim());
        if (WebDownloader.originOf(appUri) == null) {
            Toast.makeText(this, R.string.shortcut_launch_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        contentView = root;
        ViewCompat.setOnApplyWindowInsetsListener(root, new InsetsPaddingListener());
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs are refused inside the WebView; device files reach the page only
        // through the chooser and the URIs handed to its callback.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        webView.setWebViewClient(new WebAppViewClient(this));
        webView.setWebChromeClient(new WebAppChromeClient(this));
        webView.setDownloadListener(new WebAppDownloadListener(this));
        downloader = new WebDownloader(this, appUri);
        // Without this feature the page gets no window.AppDownloadBridge, the script returns at
        // once, and blob: and data: links keep the WebView's default handling.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The allowed-origin set holds just the app origin, so frames from other origins are
            // not given the bridge object.
            WebViewCompat.addWebMessageListener(webView, BRIDGE_NAME,
                    Collections.singleton(WebDownloader.originOf(appUri)), this);
            messageListenerAdded = true;
        }
        // Queued first on the single I/O thread, so it runs before any upload copy queued later
        // from onActivityResult.
        ioExecutor.execute(new WebAppRunnable(this, 0));
        // restoreState returns null when nothing could be restored; appLoaded then stays false and
        // onResume loads the start page fresh.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            appLoaded = true;
        }
    }

    /**
     * Loads the app's start page, or shows the offline dialog while no network is available.
     */
    public void loadApp() {
        // Also reached from the retry button, which can fire after the activity began finishing or
        // the WebView was released.
        if (webView == null || isFinishing() || isDestroyed()) return;
        // While offline, appLoaded stays false, so once the dialog is gone (buttons dismiss it,
        // and the settings screen leads back through onResume) the load is tried again.
        if (!BackupHelper.isNetworkAvailable(this)) {
            if (errorDialog != null) errorDialog.dismiss();
            errorDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.webapp_network_title)
                    .setMessage(R.string.webapp_network_message)
                    .setPositiveButton(R.string.webapp_network_open_network_settings, new SettingsLauncher(this, 0))
                    .setNeutralButton(R.string.webapp_retry, new ActionClickListener(0, (Runnable) this::loadApp))
                    .setNegativeButton(R.string.webapp_close, new ActionClickListener(1, this))
                    .setOnCancelListener(new CancelFinishListener(this))
                    .create();
            BackupHelper.showDialog(this, errorDialog);
            return;
        }
        // Set before loading, so later page failures go through showLoadError instead of being
        // reloaded on each resume.
        appLoaded = true;
        webView.loadUrl(appUri.toString());
    }

    /**
     * Injected only for pages of the app origin. In the script each request waits for a reply with
     * its id and expected kind, and 30 s of silence or another kind rejects and sends cancel.
     * Downloads queue on one promise chain so two blobs never interleave, and blobs over 536870912
     * bytes (512 MiB) are skipped without a message. The click listener runs in the capture phase,
     * and the patched anchor click also catches links clicked without ever being inserted into the
     * document. A guard flag makes repeated injection do nothing.
     */
    public void injectDownloadBridge(WebView view, String url) {
        if (url != null && WebDownloader.isSameOrigin(appUri, Uri.parse(url))) {
            view.evaluateJavascript(BRIDGE_SCRIPT, null);
        }
    }

    /**
     * A 150 KiB blob arrives as create (reply ready), chunks at offsets 0, 65536 and 131072 with
     * the last carrying 22528 bytes (each reply next), then finish (reply done). Messages from
     * subframes, other origins or without string data get no reply, so the page's pending request
     * rejects on its 30 s timeout.
     */
    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy reply) {
        // Read once into a local, so every case of this message uses the same downloader instance.
        WebDownloader dl = downloader;
        if (!isMainFrame || !WebDownloader.isSameOrigin(appUri, sourceOrigin) || message.getData() == null) {
            return;
        }
        // Stays null until the id parses; a JSON error before that point gets no reply, because
        // the page matches replies by id.
        Long id = null;
        try {
            JSONObject json = new JSONObject(message.getData());
            id = json.getLong("id");
            String kind = json.getString("kind");
            boolean queued;
            switch (kind) {
                case "create":
                    // An empty MIME type becomes application/octet-stream, and the suggested name
                    // goes through sanitizeFileName even when it is empty.
                    String mime = json.optString("mime", "");
                    queued = dl.submitTask(new DownloadCreator(dl, id,
                            WebDownloader.sanitizeFileName(json.optString("name", "")),
                            mime.isEmpty() ? "application/octet-stream" : mime, reply));
                    break;
                case "chunk":
                    byte[] bytes;
                    try {
                        // Invalid base64 becomes null instead of an exception, so the chunk task
                        // is still queued in order with the other tasks.
                        bytes = Base64.decode(json.getString("data"), Base64.DEFAULT);
                    } catch (IllegalArgumentException badData) {
                        bytes = null;
                    }
                    queued = dl.submitTask(new TaskRunnable(dl, bytes, reply, 2));
                    break;
                case "finish":
                    queued = dl.submitTask(new DownloadPublisher(dl, id, reply));
                    break;
                case "cancel":
                    // Cancel gets no reply, since the page posts it from its catch handler and
                    // does not wait.
                    dl.submitTask(new DownloadDiscardTask(dl, id));
                    return;
                default:
                    // An unknown kind counts as not queued, so the page receives an error for its
                    // id.
                    queued = false;
            }
            // A task the downloader refuses gets an immediate error reply, which rejects the
            // page's promise and makes it send cancel.
            if (!queued) dl.postStatus(reply, "error", id);
        } catch (JSONException badMessage) {
            // A missing or malformed field after the id, such as no kind, still returns an error
            // for that id.
            if (id != null) dl.postStatus(reply, "error", id);
        }
    }

    /**
     * A null result means cancel and deletes any unused camera file; a success keeps it, because
     * onActivityResult clears the capture fields first. Exceptions thrown by the callback are
     * swallowed so callers such as onDestroy can continue.
     */
    public void finishFileChooser(Uri[] result) {
        ValueCallback<Uri[]> callback = fileChooserCallback;
        fileChooserCallback = null;
        fileChooserParams = null;
        if (result == null) {
            if (cameraCaptureFile != null) cameraCaptureFile.delete();
            cameraCaptureFile = null;
            cameraCaptureUri = null;
        }
        if (callback != null) {
            try {
                callback.onReceiveValue(result);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * A capture input opens the still camera only when it accepts images (or any type).
     */
    public static boolean isCameraCaptureRequest(WebChromeClient.FileChooserParams params) {
        if (!params.isCaptureEnabled()) return false;
        boolean anyType = true;
        for (String type : params.getAcceptTypes()) {
            for (String part : type.split(",")) {
                String lower = part.trim().toLowerCase(Locale.ROOT);
                if (lower.isEmpty()) continue;
                if (lower.startsWith("image/")) return true;
                anyType = false;
            }
        }
        return anyType;
    }

    public void launchCameraCapture() {
        // Does nothing unless a chooser is still waiting, since a capture result would have
        // nowhere to go.
        if (fileChooserCallback == null) return;
        File file = null;
        try {
            File directory = new File(getCacheDir(), "webapp-camera");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Camera directory unavailable.");
            }
            // nanoTime keeps capture names in the shared cache subfolder distinct from one
            // another.
            file = new File(directory, "capture-" + System.nanoTime() + ".jpg");
            // FileProvider throws IllegalArgumentException when no provider with this authority
            // covers the file's path; the catch below turns that into a cancelled chooser.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            // Stored before launching, so onActivityResult can tell the camera result from a
            // picker result and find the file.
            cameraCaptureFile = file;
            cameraCaptureUri = uri;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, 1001);
        } catch (IOException | RuntimeException e) {
            if (file != null) file.delete();
            cameraCaptureFile = null;
            cameraCaptureUri = null;
            finishFileChooser(null);
        }
    }

    public boolean canRequestGeolocation(String origin) {
        // The origin string is parsed and compared with the app origin; a null origin is refused.
        return origin != null && WebDownloader.isSameOrigin(appUri, Uri.parse(origin));
    }

    public void clearPendingGeolocation(boolean allow) {
        String origin = pendingGeolocationOrigin;
        GeolocationPermissions.Callback callback = pendingGeolocationCallback;
        pendingGeolocationOrigin = null;
        pendingGeolocationCallback = null;
        if (origin != null && callback != null) {
            try {
                // Passing false for retain keeps the WebView from remembering the decision, so the
                // next request is asked again.
                callback.invoke(origin, allow, false);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public boolean canRequestAudioCapture(PermissionRequest request) {
        // Checks only the origin; the requested resources are not looked at here.
        return WebDownloader.isSameOrigin(appUri, request.getOrigin());
    }

    public boolean canRequestVideoCapture(PermissionRequest request) {
        if (!canRequestAudioCapture(request)) return false;
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return true;
        }
        return false;
    }

    /**
     * Grants just the requested audio and video resources whose runtime permission is held; for
     * example, audio plus video with only CAMERA granted grants video alone. It returns false when
     * nothing qualifies or grant throws, and callers then deny the request.
     */
    public boolean grantMediaRequest(PermissionRequest request) {
        ArrayList<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && !granted.contains(resource)) {
                granted.add(resource);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && !granted.contains(resource)) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) return false;
        try {
            request.grant(granted.toArray(new String[0]));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The back callback is registered only while back has something to do, so back on the start
     * page leaves the activity.
     */
    public void updateNavigationState() {
        // Back is handled while fullscreen video is up or the WebView has history; the checks
        // below change registration only when this state flips.
        boolean handlesBack = customView != null || (webView != null && webView.canGoBack());
        if (handlesBack && !backRegistered) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
            backRegistered = true;
        } else if (!handlesBack && backRegistered) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backRegistered = false;
        }
    }

    @Override
    public void onBackPressed() {
        // The legacy back path goes to the same callback while it is registered, so both back
        // paths act alike.
        if (backRegistered) {
            backCallback.onBackInvoked();
        } else {
            super.onBackPressed();
        }
    }

    public void hideCustomView() {
        View view = customView;
        // The fields are nulled before the callback runs, so a nested call from onCustomViewHidden
        // returns here.
        if (view == null) return;
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        View decor = getWindow().getDecorView();
        if (decor instanceof ViewGroup) ((ViewGroup) decor).removeView(view);
        if (contentView != null) contentView.setVisibility(View.VISIBLE);
        WindowInsetsController controller = getWindow().getInsetsController();
        // The system bars are shown again with the normal content; updateNavigationState then
        // drops the back callback if nothing else needs it.
        if (controller != null) controller.show(WindowInsets.Type.systemBars());
        if (callback != null) {
            try {
                callback.onCustomViewHidden();
            } catch (RuntimeException ignored) {
            }
        }
        updateNavigationState();
    }

    public void releaseWebView(WebView view) {
        // The field is cleared only when it still refers to this view, so releasing an older view
        // keeps the current reference.
        if (webView == view) webView = null;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
        view.destroy();
        WebDownloader dl = downloader;
        // Partial downloads are discarded on the downloader's queue, behind any chunk tasks
        // already submitted.
        if (dl != null) dl.submitTask(dl::discardPending);
        updateNavigationState();
    }

    public void showLoadError(String title, String message, boolean webViewLost) {
        if (isFinishing() || isDestroyed()) return;
        if (errorDialog != null) errorDialog.dismiss();
        WebView view = webView;
        // Reload needs a live WebView, so a lost or released one falls back to recreating the
        // activity.
        Runnable retry = webViewLost || view == null ? this::recreate : view::reload;
        errorDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.webapp_retry, new ActionClickListener(0, retry))
                .setNegativeButton(R.string.webapp_close, new ActionClickListener(1, this))
                .setOnCancelListener(new CancelFinishListener(this))
                .create();
        BackupHelper.showDialog(this, errorDialog);
    }

    /** Every HTTPS URL with a valid host stays in the WebView (sign-in hops included). */
    public static boolean isAppUrl(Uri uri) {
        return WebDownloader.originOf(uri) != null;
    }

    public static boolean isSupportedUri(Uri uri) {
        // Unlike isAppUrl this accepts plain http as well; matching ignores case, so "HTTP"
        // passes, while a null scheme or "mailto" fails.
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public String uploadFileName(Uri uri, int index) {
        String name = null;
        // The provider's display name is used when available; a failing query or blank name gives
        // a numbered fallback, for example "upload-1" for index 0.
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        return name == null || name.trim().isEmpty()
                ? "upload-" + (index + 1) : WebDownloader.sanitizeFileName(name);
    }

    public static boolean deleteRecursively(File file) {
        if (file == null) return false;
        // A symbolic link to a directory is removed as a link, and its target's contents are not
        // entered.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursively(child);
            }
        }
        // Counts as success when the file is already gone; failures on children surface only as
        // the parent's own delete failing.
        return file.delete() || !file.exists();
    }

    public static void deleteOlderThan(File directory, long cutoff) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            // File.lastModified returns 0 when the time cannot be read, so such entries always
            // fall below the cutoff and are deleted.
            if (child.lastModified() < cutoff) deleteRecursively(child);
        }
    }

    public static Uri[] toChooserResult(Uri[] uris) {
        // Null, empty or all-null input gives null, which finishFileChooser treats as cancel; for
        // example, [a, null] gives [a].
        if (uris == null || uris.length == 0) return null;
        ArrayList<Uri> result = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri != null) result.add(uri);
        }
        return result.isEmpty() ? null : result.toArray(new Uri[0]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera request code is handled here; every other code goes to the superclass.
        if (requestCode != 1001) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (cameraCaptureUri != null) {
            File file = cameraCaptureFile;
            Uri uri = cameraCaptureUri;
            // A non-empty file is required besides RESULT_OK; otherwise the capture counts as
            // cancelled and finishFileChooser(null) deletes the file.
            if (resultCode == RESULT_OK && file != null && file.length() > 0) {
                cameraCaptureFile = null;
                cameraCaptureUri = null;
                finishFileChooser(new Uri[]{uri});
            } else {
                finishFileChooser(null);
            }
            return;
        }
        // A result with no chooser waiting is dropped.
        if (fileChooserCallback == null) return;
        if (resultCode != RESULT_OK || data == null) {
            finishFileChooser(null);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                // Clip items come first and duplicates are skipped, so a single pick reported both
                // in the clip and in getData is passed on once.
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        }
        if (data.getData() != null && !uris.contains(data.getData())) uris.add(data.getData());
        if (uris.isEmpty()) {
            finishFileChooser(null);
            return;
        }
        // The chooser callback is not answered here; it stays pending while the selected URIs are
        // handed to the copy task on the I/O thread.
        ioExecutor.execute(new UploadCopyTask(this, uris.toArray(new Uri[0]), 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty results array counts as not all granted; for example [GRANTED, DENIED] gives
        // allGranted false and anyGranted true.
        boolean allGranted = grantResults.length > 0;
        boolean anyGranted = false;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) anyGranted = true;
            else allGranted = false;
        }
        switch (requestCode) {
            case 1002:
                // The camera is launched only if the chooser is still waiting after the dialog.
                if (allGranted && fileChooserCallback != null) launchCameraCapture();
                else finishFileChooser(null);
                break;
            case 1003: {
                PermissionRequest request = pendingPermissionRequest;
                pendingPermissionRequest = null;
                if (request != null) {
                    try {
                        // Only the video capture resource is granted here, and any failure of
                        // grant or deny is ignored.
                        if (allGranted) request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        else request.deny();
                    } catch (RuntimeException ignored) {
                    }
                }
                break;
            }
            case 1004: {
                PermissionRequest request = pendingPermissionRequest;
                pendingPermissionRequest = null;
                // grantMediaRequest checks the permission behind each resource again, so a partial
                // grant still grants what it can before falling back to deny.
                if (request != null && !grantMediaRequest(request)) {
                    try {
                        request.deny();
                    } catch (RuntimeException ignored) {
                    }
                }
                break;
            }
            case 1005:
                // One granted result is enough to allow location.
                clearPendingGeolocation(anyGranted);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        // Loads only if nothing is loaded yet and no error dialog is up, so a visible dialog waits
        // for the user's choice.
        if (!appLoaded && (errorDialog == null || !errorDialog.isShowing())) loadApp();
    }

    @Override
    protected void onPause() {
        if (webView != null) webView.onPause();
        // Cookies are written to persistent storage before the app may be stopped.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // Pending page callbacks are settled while the WebView still exists, before it is
        // destroyed below.
        finishFileChooser(null);
        PermissionRequest request = pendingPermissionRequest;
        pendingPermissionRequest = null;
        if (request != null) {
            try {
                request.deny();
            } catch (RuntimeException ignored) {
            }
        }
        clearPendingGeolocation(false);
        hideCustomView();
        if (errorDialog != null) errorDialog.dismiss();
        if (downloader != null) downloader.close();
        if (backRegistered) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backRegistered = false;
        }
        if (webView != null) {
            // The listener is removed before destroy, while the WebView can still accept the call.
            if (messageListenerAdded) WebViewCompat.removeWebMessageListener(webView, BRIDGE_NAME);
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Upload directories are deleted only after the executor is told to stop, and the set is
        // then emptied.
        ioExecutor.shutdownNow();
        for (File directory : uploadDirectories) deleteRecursively(directory);
        uploadDirectories.clear();
        super.onDestroy();
    }
}
