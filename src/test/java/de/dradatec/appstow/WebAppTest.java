/*
 * Tests WebAppActivity by building it from a shortcut intent and calling its WebView clients
 * directly, as the engine would. The clients come from the WebView shadow, and results are read as
 * dialogs, toasts, started intents and MediaStore writes. Each test starts with a validated
 * network. Downloads run against a local HTTPS server, blob saves go through the page message
 * bridge, and uploads and permissions are driven by simulated activity and permission results.
 * drain waits on the activity's executors so background work and its posted UI updates finish
 * before assertions.
 */
package de.dradatec.appstow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.*;
import android.net.http.*;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.*;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import app.ui.WebAppDownloadListener;
import com.sun.net.httpserver.*;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest {
  /**
   * The page a shortcut opens and its origin, which decides what counts as the app.
   */
  static final String APP = "https://app.example.com/start", ORIGIN = "https://app.example.com";

  @Before
  public void online() {
    // Marks the active network with INTERNET and VALIDATED so activities load their page. The
    // first test later clears the networks to reach the offline path.
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  @Test
  public void shortcutOpensHttpsPageAndOffersSettingsOrCloseWithoutNetwork() {
    // org.json accepts the single quotes and unquoted names in this shortcut list.
    RuntimeEnvironment.getApplication().getSharedPreferences("shortcuts", 0).edit()
        .putString("shortcut_list", "[{id:'s1',name:'Planner',type:'web_app',target:'" + APP + "'}]").commit();
    MainActivity main = TestApps.start();
    for (int i = 0; i < main.overviewList.getChildCount(); i++) {
      // Clicks the overview row whose texts include the shortcut name.
      if (TestApps.texts(main.overviewList.getChildAt(i)).contains("Planner")) main.overviewList.getChildAt(i).performClick();
    }
    Intent shortcut = shadowOf(main).getNextStartedActivity();
    // The intent the click started is fed to a new WebAppActivity, which loads the shortcut's
    // HTTPS URL.
    assertEquals(APP, shadowOf(Robolectric.buildActivity(WebAppActivity.class, shortcut).setup().get().webView).getLastLoadedUrl());
    // A plain http URL is refused: the activity finishes and shows the launch-failed toast.
    assertTrue(open("http://app.example.com/").isFinishing());
    assertEquals(text(R.string.shortcut_launch_failed), toast());

    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).clearAllNetworks();
    WebAppActivity a = open(APP);
    // With no network nothing is loaded. The network dialog's positive button opens wireless
    // settings, and its negative button closes the activity.
    assertNull(shadowOf(a.webView).getLastLoadedUrl());
    assertEquals(text(R.string.webapp_network_title), shadowOf(click(AlertDialog.BUTTON_POSITIVE)).getTitle());
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    click(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(a.isFinishing());
  }

  @Test
  public void backClosesVideoThenGoesBackThenLeaves() {
    WebAppActivity a = open(APP);
    shadowOf(a.webView).pushEntryToHistory(APP);
    shadowOf(a.webView).pushEntryToHistory(ORIGIN + "/second");
    // Two history entries plus the visited-history callback give the activity a page to go back
    // to.
    client(a).doUpdateVisitedHistory(a.webView, ORIGIN + "/second", false);
    chrome(a).onShowCustomView(new View(a), () -> {});
    // The first back only closes the fullscreen video and leaves the history alone.
    a.onBackPressed();
    assertNull(a.customView);
    assertEquals(0, shadowOf(a.webView).getGoBackInvocations());
    a.onBackPressed();
    // The goBack call is observed only after the main looper idles.
    shadowOf(getMainLooper()).idle();
    assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void appPagesStayTappedLinksOpenOutsideBlockedSchemesNever() {
    WebAppActivity a = open(APP);
    WebViewClient c = client(a);
    // A same-origin link stays in the WebView, since false means not overridden.
    assertFalse(c.shouldOverrideUrlLoading(a.webView, request(ORIGIN + "/next", false)));
    // A foreign link without a tap is intercepted, but nothing is started, as the next assertion
    // shows.
    assertTrue(c.shouldOverrideUrlLoading(a.webView, request("mailto:team@example.com", false)));
    for (String blocked : new String[]{"javascript:alert(1)", "file:///data/x", "intent://x#Intent;scheme=content;end"}) {
      // javascript:, file: and intent: URLs are intercepted even with a tap.
      assertTrue(c.shouldOverrideUrlLoading(a.webView, request(blocked, true)));
    }
    assertNull(shadowOf(a).getNextStartedActivity());
    assertTrue(c.shouldOverrideUrlLoading(a.webView, request("mailto:team@example.com", true)));
    // A tapped mailto link opens as a browsable VIEW intent. Intent lacks value equality, so both
    // sides are compared as URI strings.
    assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:team@example.com")).addCategory(Intent.CATEGORY_BROWSABLE)
        .toUri(0), shadowOf(a).getNextStartedActivity().toUri(0));
  }

  @Test
  public void loadHttpSslAndRendererErrorsShowRetryAndClose() {
    WebAppActivity a = open(APP);
    WebViewClient c = client(a);
    // A host lookup failure shows the load error dialog; its positive button reloads once.
    c.onReceivedError(a.webView, request(APP, false), new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    });
    assertEquals(text(R.string.webview_load_error_title), shadowOf(click(AlertDialog.BUTTON_POSITIVE)).getTitle());
    assertEquals(1, shadowOf(a.webView).getReloadInvocations());
    c.onReceivedHttpError(a.webView, request(APP, false), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
    // HTTP errors read as status, reason, then the URL on a second line.
    assertEquals("HTTP 503 Unavailable\n" + APP, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    boolean[] cancelled = {false};
    c.onReceivedSslError(a.webView, new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", (Date) null, null), APP));
    // An SSL error cancels the load at once, and the dialog's negative button closes the activity.
    assertTrue(cancelled[0]);
    assertEquals(text(R.string.webview_ssl_error_title), shadowOf(click(AlertDialog.BUTTON_NEGATIVE)).getTitle());
    assertTrue(a.isFinishing());

    WebAppActivity b = open(APP);
    // Returning true marks the renderer loss as handled. The activity drops its WebView, and the
    // dialog's positive button destroys the activity.
    assertTrue(client(b).onRenderProcessGone(b.webView, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    assertNull(b.webView);
    assertEquals(text(R.string.webview_renderer_crashed), shadowOf(click(AlertDialog.BUTTON_POSITIVE)).getMessage().toString());
    assertTrue(b.isDestroyed());
  }

  @Test
  public void httpsDownloadLandsInDownloadsWithCookieAndRefererOnlyForTheAppOrigin() throws Exception {
    File store = new File(Files.createTempDirectory("tls").toFile(), "key.p12");
    // keytool makes an EC key pair in a PKCS12 store for localhost and 127.0.0.1. Exit status 0 is
    // required.
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
        store.getPath(), "-storepass", "secret", "-keyalg", "EC", "-dname", "CN=localhost",
        "-ext", "SAN=ip:127.0.0.1,dns:localhost").start().waitFor());
    KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
    kmf.init(keys, "secret".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    // The same store serves as trust store, so clients built from this context trust the server's
    // own certificate.
    tmf.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // Port 0 lets the system pick a free port.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    List<String> seen = new ArrayList<>();
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      Headers headers = exchange.getRequestHeaders();
      // Each request is logged as path, Cookie and Referer, with "null" for an absent header.
      seen.add(path + " " + headers.getFirst("Cookie") + " " + headers.getFirst("Referer"));
      exchange.getResponseHeaders().add("Content-Type", "application/pdf");
      // /gone gets 404 and everything else 200; length 0 sends the body chunked.
      exchange.sendResponseHeaders(path.equals("/gone") ? 404 : 200, 0);
      exchange.getResponseBody().write("report body".getBytes());
      exchange.close();
    });
    SSLSocketFactory systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    // HttpsURLConnection connections without their own factory now trust the test certificate. The
    // finally block puts the old factory back.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    server.start();
    try {
      String base = "https://127.0.0.1:" + server.getAddress().getPort();
      CookieManager.getInstance().setCookie(base, "sid=42");
      WebAppActivity a = open(base + "/app");
      ShadowContentResolver media = shadowOf(a.getContentResolver());
      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      // Output written to Downloads row 1 lands in saved.
      media.registerOutputStream(row(1), saved);
      DownloadListener listener = new WebAppDownloadListener(a);
      // The length 11 matches the eleven bytes of "report body".
      listener.onDownloadStart(base + "/files/report.pdf", "Test", null, null, 11);
      assertEquals(text(R.string.webapp_download_started), toast());
      // drain waits for the download task, then idles so its completion toast shows.
      drain(a.downloader.executor);
      assertEquals(text(R.string.webapp_download_completed), toast());
      assertEquals("report body", saved.toString());
      assertEquals("report.pdf", media.getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.DISPLAY_NAME));
      assertEquals("Download", media.getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.RELATIVE_PATH));
      // The row is inserted as pending under Download and later updated with IS_PENDING 0.
      assertEquals(0, media.getUpdateStatements().get(0).getContentValues().get(MediaStore.MediaColumns.IS_PENDING));

      listener.onDownloadStart("https://localhost:" + server.getAddress().getPort() + "/other.pdf", "Test", null, null, 11);
      drain(a.downloader.executor);
      listener.onDownloadStart(base + "/gone", "Test", null, null, 0);
      drain(a.downloader.executor);
      assertEquals(text(R.string.webapp_download_failed), toast());
      // Requests to the app origin, the 404 included, carry the cookie and the app page as
      // Referer.
      assertEquals(List.of("/files/report.pdf sid=42 " + base + "/app", "/other.pdf null null", "/gone sid=42 " + base + "/app"), seen);
    } finally {
      server.stop(0);
      HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory);
    }
  }

  @Test
  public void blobDownloadThroughThePageProtocolIsPublished() throws Exception {
    WebAppActivity a = open(APP);
    // Finishing a page injects the bridge script the page uses to send blobs.
    client(a).onPageFinished(a.webView, APP);
    assertEquals(WebAppActivity.BRIDGE_SCRIPT, shadowOf(a.webView).getLastEvaluatedJavascript());
    ShadowContentResolver media = shadowOf(a.getContentResolver());
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    media.registerOutputStream(row(1), saved);
    // Each message gets its reply before the next is posted. The chunks are decoded and appended
    // in order, giving the asserted text.
    Replies page = post(a, "{kind:'create',id:7,name:'notes.txt',mime:'text/plain'}",
        "{kind:'chunk',id:7,data:'aGVsbG8g'}", "{kind:'chunk',id:7,data:'d29ybGQ='}", "{kind:'finish',id:7}");
    assertEquals(List.of(reply("ready", 7), reply("next", 7), reply("next", 7), reply("done", 7)), page.sent);
    assertEquals("hello world", saved.toString());
    assertEquals("notes.txt", media.getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals(0, media.getUpdateStatements().get(0).getContentValues().get(MediaStore.MediaColumns.IS_PENDING));
    assertEquals(text(R.string.webapp_download_completed), toast());
  }

  @Test
  public void overSizeChunksAndTotalsGiveErrorAndRemoveThePendingFile() throws Exception {
    WebAppActivity a = open(APP);
    ShadowContentResolver media = shadowOf(a.getContentResolver());
    media.registerOutputStream(row(1), new ByteArrayOutputStream());
    media.registerOutputStream(row(2), new ByteArrayOutputStream());
    // 65537 bytes is one over 64 KiB. The chunk is refused, and the pending row is deleted.
    String big = Base64.getEncoder().encodeToString(new byte[65537]);
    Replies page = post(a, "{kind:'create',id:1,name:'a.bin'}", "{kind:'chunk',id:1,data:'" + big + "'}");
    assertEquals(List.of(reply("ready", 1), reply("error", 1)), page.sent);
    assertEquals(List.of(row(1)), media.getDeletedUris());
    page = post(a, "{kind:'create',id:2,name:'b.bin'}");
    // Leaving three bytes below the 512 MiB total makes the next chunk overflow it.
    a.downloader.pendingOutput.bytesWritten = 536870912L - 3;
    // The second post uses a new Replies, so its replies are merged into the first list.
    page.sent.addAll(post(a, "{kind:'chunk',id:2,data:'AAAAAA=='}").sent);
    assertEquals(List.of(reply("ready", 2), reply("error", 2)), page.sent);
    assertEquals(List.of(row(1), row(2)), media.getDeletedUris());
    assertEquals(text(R.string.webapp_download_failed), toast());
  }

  @Test
  public void uploadsCopyPickedFilesAndCameraPhotosAndDropWeekOldTemporaryFiles() throws Exception {
    File cache = RuntimeEnvironment.getApplication().getCacheDir();
    File old = new File(cache, "webapp-upload/selection-1"), fresh = new File(cache, "webapp-camera/capture-2.jpg");
    assertTrue(old.mkdirs() && fresh.getParentFile().mkdirs() && fresh.createNewFile());
    // Eight days is past the one-week limit, while the file created just now is kept.
    old.setLastModified(System.currentTimeMillis() - 8 * 86400000L);
    WebAppActivity a = open(APP);
    // The cleanup runs on ioExecutor when the activity starts.
    drain(a.ioExecutor);
    assertFalse(old.exists());
    assertTrue(fresh.exists());

    Uri picked = Uri.parse("content://org.example.files/doc/1");
    shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("report".getBytes()));
    Uri[][] answer = new Uri[1][];
    // true means the chooser was taken over; the answer arrives later through the callback.
    assertTrue(chrome(a).onShowFileChooser(a.webView, uris -> answer[0] = uris, new Chooser(false, "*/*")));
    Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    drain(a.ioExecutor);
    assertEquals(1, answer[0].length);
    // The test maps the answered URI's path to its cache file by turning underscores into hyphens.
    assertEquals("report", Files.readString(new File(cache, answer[0][0].getPath().replace("_", "-")).toPath()));

    chrome(a).onShowFileChooser(a.webView, uris -> answer[0] = uris, new Chooser(true, "image/*"));
    // A capture request asks for CAMERA before any intent starts.
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // Result 0 is PERMISSION_GRANTED, after which the capture intent is started.
    answer(a, 0);
    Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    Files.write(a.cameraCaptureFile.toPath(), new byte[]{7});
    // The result carries no data, so the answer is the EXTRA_OUTPUT URI the capture wrote to.
    shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class)}, answer[0]);
  }

  @Test
  public void cameraMicrophoneAndLocationAskForPermissionsAndVideoGoesFullscreen() {
    WebAppActivity a = open(APP);
    WebChromeClient c = chrome(a);
    String[] media = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
    Media call = new Media(media);
    c.onPermissionRequest(call);
    String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
    // Audio and video capture map to RECORD_AUDIO and CAMERA, and granting both grants the page
    // both resources.
    assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, asked);
    shadowOf(a.getApplication()).grantPermissions(asked);
    answer(a, 0, 0);
    assertArrayEquals(media, call.granted);

    List<String> answers = new ArrayList<>();
    GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
    // A prompt from another origin is denied at once without asking. The app origin asks for fine
    // and coarse location.
    c.onGeolocationPermissionsShowPrompt("https://tracker.example.net", callback);
    c.onGeolocationPermissionsShowPrompt(ORIGIN, callback);
    assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    // Fine is denied (-1) and coarse granted (0); coarse alone is enough to allow.
    answer(a, -1, 0);
    assertEquals(List.of("https://tracker.example.net false", ORIGIN + " true"), answers);

    View video = new View(a);
    boolean[] hidden = {false};
    c.onShowCustomView(video, () -> hidden[0] = true);
    // The video is attached to the decor view over the hidden content, and hiding it detaches it
    // and runs the callback.
    assertSame(a.getWindow().getDecorView(), video.getParent());
    assertEquals(View.INVISIBLE, a.contentView.getVisibility());
    c.onHideCustomView();
    assertNull(video.getParent());
    assertTrue(hidden[0]);
    assertEquals(View.VISIBLE, a.contentView.getVisibility());
  }

  /** The intent a web-app shortcut sends (RowClickListener). */
  static WebAppActivity open(String url) {
    // The extra name and flags match those a web-app shortcut row sends.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class)
        .putExtra("web_app_url", url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
  }

  static void drain(ExecutorService executor) throws Exception {
    // Waits up to 20 s for an empty task submitted after the earlier work, then idles the main
    // looper so the results they posted run.
    executor.submit(() -> {}).get(20, TimeUnit.SECONDS);
    shadowOf(getMainLooper()).idle();
  }

  static AlertDialog click(int button) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Acts on the latest dialog and returns it, so callers can check which dialog the button
    // belonged to.
    dialog.getButton(button).performClick();
    shadowOf(getMainLooper()).idle();
    return dialog;
  }

  /** Answers the last permission request as the system does. */
  static void answer(Activity a, int... results) {
    ShadowActivity.PermissionsRequest last = shadowOf(a).getLastRequestedPermission();
    // Dispatches the result under the "@android:requestPermissions:" name that the system uses for
    // permission answers. results holds one value per requested permission: 0 for granted, -1 for
    // denied.
    shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", last.requestCode, Activity.RESULT_OK,
        new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", last.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
  }

  static WebResourceRequest request(String url, boolean gesture) {
    // A dynamic proxy answers only the URL, main-frame and gesture queries; every other method
    // returns null.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> switch (m.getName()) {
          case "getUrl" -> Uri.parse(url);
          case "isForMainFrame" -> true;
          case "hasGesture" -> gesture;
          default -> null;
        });
  }

  static WebViewClient client(WebAppActivity a) { return shadowOf(a.webView).getWebViewClient(); }

  static WebChromeClient chrome(WebAppActivity a) { return shadowOf(a.webView).getWebChromeClient(); }

  static String text(int id) { return RuntimeEnvironment.getApplication().getString(id); }

  static String toast() { shadowOf(getMainLooper()).idle(); return ShadowToast.getTextOfLatestToast(); }

  /**
   * Builds the Downloads content URI with the row id appended.
   */
  static Uri row(int id) { return Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + id); }

  /**
   * For example reply("done", 7) gives {"kind":"done","id":7}, the JSON the bridge posts back.
   */
  static String reply(String kind, long id) { return "{\"kind\":\"" + kind + "\",\"id\":" + id + "}"; }

  /** Posts page messages to the bridge as the engine would, waiting for each reply. */
  static Replies post(WebAppActivity a, String... messages) throws Exception {
    Replies page = new Replies();
    for (String message : messages) {
      // Each message comes from the app origin as the main frame and gets the same reply proxy.
      a.onPostMessage(a.webView, new WebMessageCompat(message), Uri.parse(ORIGIN), true, page);
      drain(a.downloader.executor);
    }
    return page;
  }

  static class Replies extends JavaScriptReplyProxy {
    /**
     * Keeps every message the activity posts back to the page, in order.
     */
    final List<String> sent = new ArrayList<>();
    @Override public void postMessage(String message) { sent.add(message); }
  }

  static class Media extends PermissionRequest {
    /**
     * granted stays null unless the activity calls grant.
     */
    final String[] resources; String[] granted;
    Media(String... resources) { this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] r) { granted = r; }
    @Override public void deny() { }
  }

  static class Chooser extends WebChromeClient.FileChooserParams {
    final boolean capture; final String type;
    Chooser(boolean capture, String type) { this.capture = capture; this.type = type; }
    /**
     * Multiple mode with one accept type; capture decides whether the camera path is taken.
     */
    @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
    @Override public String[] getAcceptTypes() { return new String[]{type}; }
    @Override public boolean isCaptureEnabled() { return capture; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
  }
}
