/*
 * Robolectric tests that drive the AndroidWebApp activity through the callbacks its WebView would
 * fire and check what it shows, starts, grants or writes. A local HTTPS server started once per
 * class answers the backup list, downloads and redirects, and its address and answers sit in
 * static fields that tests set before starting the app. Tests that need other settings go through
 * Configured, which reads a temporary asset package whose path is also held statically, so
 * start(String) must write that package before the activity is built. Helpers answer dialogs,
 * permission requests, pickers and the save flow the way the system would.
 */
package com.prilano.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebAppTest {
    /**
     * DEFAULT_URL is the page the app opens with its own assets; DEFAULT_ORIGIN is the same
     * without the trailing slash, the form the app's prompts show.
     */
    private static final String DEFAULT_URL = "https://example.com/", DEFAULT_ORIGIN = "https://example.com";
    private static String local, backups;
    private static int port;

    /** A local HTTPS server with a certificate made here: the backup list, files, redirects ("/moved?target"). */
    @BeforeClass
    public static void startServer() throws Exception {
        // The temporary file is deleted at once so keytool creates the keystore at that path
        // itself instead of finding an empty file there.
        File store = File.createTempFile("server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "server",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
        // Any nonzero keytool exit fails the whole class before a server exists.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        // The trust store is the same keystore, so the client side accepts the server's own
        // certificate.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // New HttpsURLConnections in this JVM that set no factory of their own, the app's
        // included, use this context and so trust the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 lets the system choose a free port, read back after start.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // /list.json answers with backups and /file answers "cookie=" plus the request's Cookie
        // header, giving "cookie=null" when none was sent. /moved answers 302 with its query as
        // Location, so "/moved?/file" redirects to "/file", and any other path gets 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = "/list.json".equals(path) || "/file".equals(path), moved = "/moved".equals(path);
            // The body is built for every path but written only for the two found paths.
            byte[] body = ("/list.json".equals(path) ? backups : "cookie=" + exchange.getRequestHeaders().getFirst("Cookie")).getBytes(UTF_8);
            if (moved) exchange.getResponseHeaders().add("Location", exchange.getRequestURI().getQuery());
            // A length of -1 sends the 302 and 404 answers with no body.
            exchange.sendResponseHeaders(found ? 200 : moved ? 302 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        local = "https://localhost:" + port;
    }

    /** The app with other settings: its assets come from a package that holds only the given settings.json. */
    public static class Configured extends AndroidWebApp {
        /**
         * Static because Robolectric creates the activity itself; each start(String) call replaces
         * it.
         */
        static File settings;
        private AssetManager assets;

        /**
         * The AssetManager is built on first use and kept, so every read of this activity's assets
         * sees the same settings package.
         */
        @Override
        public AssetManager getAssets() {
            if (assets == null) {
                assets = new AssetManager();
                assets.addAssetPath(settings.getPath());
            }
            return assets;
        }
    }

    /**
     * The entry sits under "assets/" so the package exposes it as settings.json among the
     * activity's assets; setup() then runs the activity through create, start and resume.
     */
    private static AndroidWebApp start(String settings) throws Exception {
        Configured.settings = File.createTempFile("settings", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(Configured.settings))) {
            out.putNextEntry(new ZipEntry("assets/settings.json"));
            out.write(settings.getBytes(UTF_8));
        }
        return Robolectric.buildActivity(Configured.class).setup().get();
    }

    /**
     * Uses the app's own assets, which open DEFAULT_URL.
     */
    private static AndroidWebApp start() {
        return Robolectric.buildActivity(AndroidWebApp.class).setup().get();
    }

    /**
     * The first child of the content view is either a group holding the WebView at index 0 and the
     * status text at index 1, or a lone TextView when no page could be shown.
     */
    private static View screen(Activity app) {
        return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Works for both screen shapes: the TextView itself, or the group's child at index 1.
     */
    private static String statusText(Activity app) {
        View shown = screen(app);
        return ((TextView) (shown instanceof TextView ? shown : ((ViewGroup) shown).getChildAt(1))).getText().toString();
    }

    /**
     * Gives null while no WebView is at index 0, which await uses to wait for a new page.
     */
    private static WebView web(Activity app) {
        View shown = screen(app);
        return shown instanceof ViewGroup && ((ViewGroup) shown).getChildAt(0) instanceof WebView ? (WebView) ((ViewGroup) shown).getChildAt(0) : null;
    }

    private static WebChromeClient chrome(WebView view) {
        return shadowOf(view).getWebChromeClient();
    }

    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /**
     * Runs the tasks queued on the main looper, including work that callbacks or background
     * threads posted there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper each
     * round so results posted from background threads are handled; the final assertion fails the
     * test if the condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Presses a button of the latest dialog and returns its message. */
    private static String answerDialog(int button) {
        // The message is read before the click because pressing a button dismisses the dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        idle();
        return message;
    }

    /** Grants the given permissions and answers the pending request through the activity's dispatch, as the system does. */
    private static void answerPermissions(Activity app, String... granted) {
        // Permissions not named here stay denied, so each requested permission is reported from
        // checkSelfPermission after the grant.
        shadowOf(app.getApplication()).grantPermissions(granted);
        String[] asked = shadowOf(app).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) results[i] = app.checkSelfPermission(asked[i]);
        // Request code 2 is the code the app is expected to use for permission requests; the
        // "@android:requestPermissions:" key routes the result to onRequestPermissionsResult.
        shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:", 2, Activity.RESULT_OK,
            new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * A main-frame GET with no headers; only the URL and whether a user gesture started it vary.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * One accepted type; createIntent is a plain GET_CONTENT intent, while the tests expect the
     * app to start ACTION_OPEN_DOCUMENT itself.
     */
    private static FileChooserParams chooser(int mode, boolean capture, String type) {
        return new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] { type }; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
        };
    }

    /**
     * The Message carries a WebViewTransport, the shape WebView hands to onCreateWindow; isDialog
     * is false and tap stands for a user gesture. Returns whether the app accepted the new window.
     */
    private static boolean openPopup(WebView source, boolean tap) {
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, source.new WebViewTransport());
        boolean opened = chrome(source).onCreateWindow(source, false, tap, created);
        idle();
        return opened;
    }

    /** Answers the save picker with a document and returns the toast, then what was written. */
    private static String saveDownload(Activity app) throws InterruptedException {
        // Consumes the next started-for-result intent, which must be the save picker.
        Intent save = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // A random document URI keeps each call's output stream separate.
        Uri document = Uri.parse("content://documents/" + UUID.randomUUID());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(document, written);
        // The toast is reset so the wait below sees only the toast of this save, not an older one.
        ShadowToast.reset();
        shadowOf(app).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Gives for example "Download saved. cookie=session=1", or the toast followed by a space
        // and nothing when no bytes were written.
        return ShadowToast.getTextOfLatestToast() + " " + written.toString(UTF_8);
    }

    /**
     * Records the app's answer: granted holds the resources passed to grant, denied turns true on
     * deny.
     */
    private static class MediaRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        MediaRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void launchOpensTheSettingsUrl() throws Exception {
        assertEquals(DEFAULT_URL, shadowOf(web(start())).getLastLoadedUrl());
        AndroidWebApp full = start("{\"url\": \"" + DEFAULT_URL + "\", \"fullScreen\": true}");
        // fullScreen true must leave the status bars hidden.
        assertFalse(full.getWindow().getDecorView().getRootWindowInsets().isVisible(android.view.WindowInsets.Type.statusBars()));
        // Settings without a url show only the error text instead of a page.
        assertEquals("Unable to open the website.", statusText(start("{\"fullScreen\": false}")));
    }

    @Test
    public void failedPageTriesTheUsableBackupAddressesInTurn() throws Exception {
        // The list mixes a plain http address, an invalid host, a number, a bare host, the same
        // host in upper case and a full https URL.
        backups = "[\"http://plain.test/\", \"bad host!\", 7, \"backup.test\", \"BACKUP.test\", \"https://other.test/x\"]";
        String primary = "https://primary.test:8443/app?x=1";
        AndroidWebApp app = start("{\"url\": \"" + primary + "\", \"fullScreen\": false, \"fallbackJsonUrl\": \"" + local + "/list.json\"}");
        WebView first = web(app);
        // An error on the primary page starts the backup list fetch.
        client(first).onReceivedError(first, request(primary, false), null);
        idle();
        assertEquals("Loading backup addresses…", statusText(app));
        await(() -> web(app) != null);
        assertEquals("https://backup.test:8443/app?x=1", shadowOf(web(app)).getLastLoadedUrl());
        assertEquals("Trying a backup address…", statusText(app));

        // Advancing the main looper clock ten seconds lets the delayed steps between attempts run
        // until the last entry is loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        WebView last = web(app);
        assertEquals("https://other.test/x", shadowOf(last).getLastLoadedUrl());
        // Once a page commits, the status text is hidden.
        client(last).onPageCommitVisible(last, "https://other.test/x");
        assertEquals(View.GONE, ((ViewGroup) screen(app)).getChildAt(1).getVisibility());

        // A list whose only entry is plain http leaves nothing usable, so an HTTP error ends in
        // the error screen.
        backups = "[\"http://plain.test/\"]";
        AndroidWebApp failing = start("{\"url\": \"" + primary + "\", \"fullScreen\": false, \"fallbackJsonUrl\": \"" + local + "/list.json\"}");
        client(web(failing)).onReceivedHttpError(web(failing), request(primary, false), null);
        await(() -> "Unable to open the website.".equals(statusText(failing)));
    }

    @Test
    public void fileInputAnswersOnlyContentDocuments() {
        AndroidWebApp app = start();
        WebView page = web(app);
        AtomicReference<Uri[]> files = new AtomicReference<>();
        // Multiple selection expects the URIs from the result's ClipData.
        chrome(page).onShowFileChooser(page, files::set, chooser(FileChooserParams.MODE_OPEN_MULTIPLE, false, "*/*"));
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        ClipData two = ClipData.newRawUri("", Uri.parse("content://documents/1"));
        two.addItem(new ClipData.Item(Uri.parse("content://documents/2")));
        Intent chosen = new Intent();
        chosen.setClipData(two);
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, chosen);
        assertEquals(2, files.get().length);

        chrome(page).onShowFileChooser(page, files::set, chooser(FileChooserParams.MODE_OPEN, false, "*/*"));
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/3")));
        assertArrayEquals(new Uri[] { Uri.parse("content://documents/3") }, files.get());
        chrome(page).onShowFileChooser(page, files::set, chooser(FileChooserParams.MODE_OPEN, false, "*/*"));
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///data/secret")));
        assertNull(files.get());
        // The callback is set to an empty array first so the following null proves the app
        // answered the cancel.
        files.set(new Uri[0]);
        chrome(page).onShowFileChooser(page, files::set, chooser(FileChooserParams.MODE_OPEN, false, "*/*"));
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(files.get());
    }

    @Test
    public void photoCaptureGoesThroughTheCaptureProvider() throws Exception {
        File old = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "capture-old.jpg");
        // The file is made two days old; starting the app must delete it from the cache directory.
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60_000L));
        AndroidWebApp app = start();
        assertFalse(old.exists());
        WebView page = web(app);
        AtomicReference<Uri[]> files = new AtomicReference<>();
        chrome(page).onShowFileChooser(page, files::set, chooser(FileChooserParams.MODE_OPEN, true, "image/*"));
        // Asking for capture first shows a confirmation naming the origin, then the camera
        // permission request.
        assertEquals(DEFAULT_ORIGIN + " wants to take a photo.", answerDialog(DialogInterface.BUTTON_POSITIVE));
        answerPermissions(app, Manifest.permission.CAMERA);
        Intent camera = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is handed to the camera app through the app's own provider authority, not a
        // file URI.
        assertEquals("com.prilano.android.capture", photo.getAuthority());

        ContentResolver resolver = app.getContentResolver();
        try (OutputStream out = resolver.openOutputStream(photo)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        // The provider's row has the name in column 0 and the size in column 1: the three bytes
        // written give 3.
        try (Cursor row = resolver.query(photo, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(photo.getLastPathSegment(), row.getString(0));
            assertEquals(3, row.getLong(1));
        }
        assertEquals("image/jpeg", resolver.getType(photo));
        shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { photo }, files.get());
        // Deleting through the provider removes exactly one photo.
        assertEquals(1, resolver.delete(photo, null, null));

        chrome(page).onShowFileChooser(page, files::set, chooser(FileChooserParams.MODE_OPEN, true, "image/*"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent cancelled = shadowOf(app).getNextStartedActivityForResult().intent;
        Uri discarded = cancelled.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertNull(files.get());
        // A cancelled capture deletes the photo file it had reserved.
        assertFalse(new File(app.getCacheDir(), discarded.getLastPathSegment()).exists());
        // The provider refuses a path that is not a capture file.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse("content://com.prilano.android.capture/settings.json"), null, null, null, null));
    }

    @Test
    public void pageMediaIsAllowedOnlyForTheTrustedOrigin() {
        WebView page = web(start());
        // Camera from another origin and protected media even from DEFAULT_URL are denied without
        // any dialog being answered.
        MediaRequest other = new MediaRequest("https://other.test/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        MediaRequest protectedMedia = new MediaRequest(DEFAULT_URL, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome(page).onPermissionRequest(other);
        chrome(page).onPermissionRequest(protectedMedia);
        assertTrue(other.denied && protectedMedia.denied);

        MediaRequest both = new MediaRequest(DEFAULT_URL, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome(page).onPermissionRequest(both);
        assertEquals(DEFAULT_ORIGIN + " wants to use the camera and microphone.", answerDialog(DialogInterface.BUTTON_POSITIVE));
        answerPermissions((Activity) page.getContext(), Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // After the dialog and both system permissions, all requested resources are granted, in
        // the same order.
        assertArrayEquals(both.resources, both.granted);
    }

    @Test
    public void locationNeedsOnlyTheCoarsePermission() {
        AndroidWebApp app = start();
        AtomicReference<Boolean> allowed = new AtomicReference<>();
        chrome(web(app)).onGeolocationPermissionsShowPrompt(DEFAULT_ORIGIN, (origin, allow, retain) -> allowed.set(allow));
        assertEquals(DEFAULT_ORIGIN + " wants to use your location.", answerDialog(DialogInterface.BUTTON_POSITIVE));
        // Only the coarse permission is granted, and the page is still allowed location.
        answerPermissions(app, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(allowed.get());
    }

    @Test
    public void tappedWindowOpenStacksAtMostFourPopups() {
        AndroidWebApp app = start();
        ViewGroup content = (ViewGroup) screen(app);
        // Without a tap, window.open is refused.
        assertFalse(openPopup(web(app), false));
        // Index 0 is the main page and index 1 the status text, so popup i sits at index i + 1.
        // Opening from popups one to three succeeds; the fifth call, from the fourth popup at
        // index 5, is refused.
        for (int i = 0; i < 5; i++) assertEquals(i < 4, openPopup((WebView) content.getChildAt(i == 0 ? 0 : i + 1), true));
        // Main page, status text and four popups make six children.
        assertEquals(6, content.getChildCount());
        WebView top = (WebView) content.getChildAt(5);
        // Closing the top popup removes it and destroys its WebView.
        chrome(top).onCloseWindow(top);
        assertEquals(5, content.getChildCount());
        assertTrue(shadowOf(top).wasDestroyCalled());
    }

    @Test
    public void otherAppLinksOpenAfterATapAndAConfirmation() {
        AndroidWebApp app = start();
        WebView page = web(app);
        // A tel link without a gesture is blocked without a dialog; a same-site https link with a
        // gesture loads in the page.
        assertTrue(client(page).shouldOverrideUrlLoading(page, request("tel:123", false)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(client(page).shouldOverrideUrlLoading(page, request(DEFAULT_URL + "next", true)));

        client(page).shouldOverrideUrlLoading(page, request("tel:123", true));
        assertEquals("Open tel link in another app?", answerDialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        // From here Robolectric fails startActivity when no app resolves the intent, so the
        // fallback and failure paths below run.
        shadowOf(app.getApplication()).checkActivities(true);
        client(page).shouldOverrideUrlLoading(page, request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fapp;end", true));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DEFAULT_URL + "app", shadowOf(page).getLastLoadedUrl());
        client(page).shouldOverrideUrlLoading(page, request("mailto:someone@example.com", true));
        assertEquals("Open mailto link in another app?", answerDialog(DialogInterface.BUTTON_POSITIVE));
        // The mailto link gets the same confirmation, and with no app to open it a toast follows.
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpsDownloadSendsTheCookieOnlyToItsOrigin() throws Exception {
        AndroidWebApp app = start("{\"url\": \"" + local + "/page\", \"fullScreen\": false}");
        WebView page = web(app);
        CookieManager.getInstance().setCookie(local, "session=1");
        // The filename in the Content-Disposition header becomes the save picker's suggested
        // title.
        shadowOf(page).getDownloadListener().onDownloadStart(local + "/moved?/file", "", "attachment; filename=\"report.txt\"", "text/plain", 0);
        assertEquals("report.txt", shadowOf(app).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        // The redirect stays on localhost, so the cookie is still sent.
        assertEquals("Download saved. cookie=session=1", saveDownload(app));
        shadowOf(page).getDownloadListener().onDownloadStart(local + "/moved?https://127.0.0.1:" + port + "/file", "", null, "text/plain", 0);
        assertEquals("Download saved. cookie=null", saveDownload(app));
        shadowOf(page).getDownloadListener().onDownloadStart(local + "/missing", "", null, "text/plain", 0);
        // A 404 answers the save picker but writes nothing.
        assertEquals("Download failed. ", saveDownload(app));
        // Plain http downloads are refused with a toast and no picker.
        shadowOf(page).getDownloadListener().onDownloadStart("http://localhost/file", "", null, "text/plain", 0);
        assertEquals("This download link is not supported.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobDownloadArrivesOverTheMessagePort() throws Exception {
        AndroidWebApp app = start();
        WebView page = web(app);
        shadowOf(page).getDownloadListener().onDownloadStart("blob:" + DEFAULT_ORIGIN + "/1", "", null, "text/plain", 0);
        // A blob download opens a message port pair; the test posts from the second port of the
        // first pair created, as the page's script would.
        RoboWebMessagePort[] ports = shadowOf(page).getCreatedPorts().get(0);
        // The data arrives as Base64 without line breaks, and "hello" is what the saved document
        // holds.
        ports[1].postMessage(new WebMessage(Base64.encodeToString("hello".getBytes(UTF_8), Base64.NO_WRAP)));
        assertEquals("Download saved. hello", saveDownload(app));

        shadowOf(page).getDownloadListener().onDownloadStart("blob:" + DEFAULT_ORIGIN + "/2", "", null, "text/plain", 0);
        // A "!" message instead of Base64 data ends with the size-limit toast.
        shadowOf(page).getCreatedPorts().get(1)[1].postMessage(new WebMessage("!"));
        assertEquals("Unable to save this file. In-page downloads are limited to 16 MB.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesThroughHistoryThenPopupThenCloses() {
        AndroidWebApp app = start();
        WebView page = web(app);
        // While the page can go back, Back goes back in its history.
        shadowOf(page).setCanGoBack(true);
        app.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).setCanGoBack(false);
        openPopup(page, true);
        app.onBackPressed();
        // With no history, Back closes the open popup, leaving the main page and status text.
        assertEquals(2, ((ViewGroup) screen(app)).getChildCount());
        // With no history and no popup, Back finishes the activity.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void recreationKeepsThePageItsTrustedOriginAndOpenPrompts() throws Exception {
        ActivityController<AndroidWebApp> first = Robolectric.buildActivity(AndroidWebApp.class).setup();
        WebView before = web(first.get());
        // Leaves a photo capture and a location prompt pending, then saves the state as the system
        // would before recreating.
        chrome(before).onShowFileChooser(before, files -> { }, chooser(FileChooserParams.MODE_OPEN, true, "image/*"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        answerPermissions(first.get(), Manifest.permission.CAMERA);
        Uri photo = shadowOf(first.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        chrome(before).onGeolocationPermissionsShowPrompt(DEFAULT_ORIGIN, (origin, allow, retain) -> { });
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);

        AndroidWebApp again = Robolectric.buildActivity(AndroidWebApp.class).setup(saved).get();
        WebView page = web(again);
        // The restored activity shows the saved page.
        assertEquals(DEFAULT_URL, page.getUrl());
        AtomicReference<Uri[]> files = new AtomicReference<>(new Uri[0]);
        chrome(page).onShowFileChooser(page, files::set, chooser(FileChooserParams.MODE_OPEN, false, "*/*"));
        // While the capture from before recreation is still pending, a new file chooser is
        // answered null at once.
        assertNull(files.get());
        AtomicReference<Boolean> allowed = new AtomicReference<>();
        chrome(page).onGeolocationPermissionsShowPrompt(DEFAULT_ORIGIN, (origin, allow, retain) -> allowed.set(allow));
        // Likewise a location prompt is refused at once while the earlier one is unanswered.
        assertFalse(allowed.get());
        // The late result for the earlier capture, request code 1, deletes its reserved photo
        // file.
        shadowOf(again).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(new File(again.getCacheDir(), photo.getLastPathSegment()).exists());
        // An empty permission result on code 2 clears the pending prompt, so the next location
        // request shows its dialog again.
        again.onRequestPermissionsResult(2, new String[0], new int[0]);
        chrome(page).onGeolocationPermissionsShowPrompt(DEFAULT_ORIGIN, (origin, allow, retain) -> { });
        assertEquals(DEFAULT_ORIGIN + " wants to use your location.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
