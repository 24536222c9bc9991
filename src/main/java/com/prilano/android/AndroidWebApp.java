/*
 * Wraps a single website in a full-screen activity: a bundled settings asset supplies the start
 * URL, and an optional JSON list of backup addresses is tried in turn when the first load fails or
 * times out. Every page runs in a WebView whose clients keep navigation on https, send other link
 * schemes to outside apps after the user confirms, and stack user-opened popups on top of the main
 * view. Camera, microphone, location and file-chooser requests pass through an in-app dialog and
 * the Android permission system. They are honoured only while the page's origin matches the
 * trusted origin of the address that loaded. Downloads, from https or from same-origin blob URLs,
 * are written to a document the user picks. Pending chooser, permission and download state lives
 * in fields that are cleared before their callbacks run, so each kind allows one request at a
 * time.
 */
package com.prilano.android;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Gravity;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidWebApp extends Activity {
    /**
     * Caps the backup-list body at 64 KB and each candidate load at 10 s; the three request codes
     * route onActivityResult and onRequestPermissionsResult back to the chooser, permission and
     * download flows.
     */
    private static final int MAX_JSON_BYTES = 64 * 1024, LOAD_TIMEOUT_MS = 10000, FILE_CHOOSER_REQUEST = 1, WEB_PERMISSION_REQUEST = 2, DOWNLOAD_REQUEST = 3;
    /**
     * In-page blob downloads travel whole as one base64 string, so they are capped at 16 MB.
     */
    private static final int MAX_BLOB_BYTES = 16 * 1024 * 1024;
    /**
     * Matches lower-case dotted host names: each label is 1 to 63 letters, digits or inner
     * hyphens, and the last label must start with a letter, so a bare IP address never matches.
     */
    private static final Pattern DOMAIN = Pattern.compile("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z](?:[a-z0-9-]{0,61}[a-z0-9])?");
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Used as a stack: push adds the newest popup at the head, and peek returns it as the active
     * view.
     */
    private final java.util.ArrayDeque<WebView> popups = new java.util.ArrayDeque<>();
    private WebView web;
    private WebMessagePort blobPort;
    private Runnable blobTimeout;
    private FrameLayout content;
    private TextView loadStatus;
    private String primaryUrl;
    private String pendingJsonUrl;
    /**
     * Origin that permission prompts, file capture and blob downloads are checked against; it
     * follows whichever candidate address is loading, not only the primary URL.
     */
    private String trustedOrigin;
    /**
     * Backup addresses still to try, filled once from the fallback JSON list; it starts empty, so
     * without a list a failure goes straight to the error screen.
     */
    private Iterator<String> alternatives = Collections.<String>emptyList().iterator();
    /**
     * Non-null only while a candidate load is being timed; failCandidate and onPageCommitVisible
     * both test it, so each load succeeds or fails at most once.
     */
    private Runnable loadTimeout;
    private ValueCallback<Uri[]> fileChooserCallback;
    private Uri capturedPhoto;
    private WebView fileChooserBrowser, permissionBrowser;
    private PermissionRequest mediaRequest;
    /**
     * fileChooserOpen and permissionPromptOpen survive recreation through the saved state, so new
     * requests are refused while an outside picker or system permission dialog may still be
     * showing.
     */
    private boolean fileChooserOpen, fullScreen, startupComplete, permissionPromptOpen, waitingForLocation;
    private ValueCallback<Boolean> permissionCallback;
    private android.app.AlertDialog permissionDialog;
    /**
     * At most one download is pending: either an https URL with the cookie to send, or
     * decoded-later blob data, never both.
     */
    private String downloadUrl, downloadCookie, downloadBlob;

    
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restored flags block a second chooser or permission prompt while the activity that went
        // away for the first one has still to return a result.
        fileChooserOpen = saved != null && saved.getBoolean("fileChooserOpen");
        permissionPromptOpen = saved != null && saved.getBoolean("permissionPromptOpen");
        capturedPhoto = saved == null ? null : saved.getParcelable("capturedPhoto");
        
        // Remove camera captures older than a day.
        File[] cached = getCacheDir().listFiles((dir, name) -> name.startsWith("capture-"));
        // 24 * 60 * 60_000 ms is 86,400,000 ms, one day, so captures a picker never took are
        // removed on a later launch.
        if (cached != null) for (File file : cached) if (System.currentTimeMillis() - file.lastModified() > 24 * 60 * 60_000L) file.delete();
        // Any failure while reading settings, such as a missing asset, bad JSON or a missing
        // "fullScreen" or "url" key, lands in the catch and shows the error screen.
        try (InputStream in = getAssets().open("settings.json")) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) != -1;) raw.write(buffer, 0, read);

            JSONObject settings = new JSONObject(raw.toString("UTF-8"));
            fullScreen = settings.getBoolean("fullScreen");
            primaryUrl = settings.getString("url");
            pendingJsonUrl = settings.optString("fallbackJsonUrl", "");
            // After recreation the saved origin is used, because a backup address may have been
            // the one that loaded rather than the primary URL.
            trustedOrigin = saved == null ? origin(primaryUrl) : saved.getString("trustedOrigin", origin(primaryUrl));
            createWebView();
            // restoreState returns null when the bundle holds no WebView history; then the start
            // is repeated fresh.
            if (saved != null && web.restoreState(saved) != null) startupComplete = true;
            else if (pendingJsonUrl.isEmpty()) {
                // With no backup list there is nothing to fall back to, so no timeout is armed and
                // the load counts as complete at once.
                startupComplete = true;
                web.loadUrl(primaryUrl);
            } else openCandidate(primaryUrl, "Opening website…");
        } catch (Exception exception) {
            showLoadError();
        }
    }

    /**
     * Tears down any previous browser, popups and pending prompts first, so each candidate address
     * starts in a fresh WebView with no history from a failed one.
     */
    private void createWebView() {
        disposeWebView();
        web = new WebView(this);
        configureWebView(web);
        content = new FrameLayout(this);
        content.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadStatus = statusMessage();
        loadStatus.setVisibility(android.view.View.GONE);
        content.addView(loadStatus, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The status overlay sits above the WebView in the same frame, covering it until the
        // candidate commits a visible page.
        setContentView(content);
        configureSystemBars(fullScreen);
    }

    /**
     * Used both for the main view and for each popup, so popups get the same download, chooser,
     * permission and navigation handling.
     */
    private void configureWebView(WebView browser) {
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setAllowFileAccess(false);
        browser.getSettings().setAllowContentAccess(false);
        browser.getSettings().setSupportMultipleWindows(true);
        browser.setDownloadListener((url, agent, disposition, mediaType, length) -> startDownload(browser, url, disposition, mediaType));
        browser.setWebChromeClient(new WebChromeClient() {
            public boolean onShowFileChooser(WebView source, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Refused when the page is not in the front view, when a chooser is already out,
                // or for any mode other than open or open-multiple; delivering null tells the
                // WebView the chooser ended with nothing picked.
                if (source != activeWebView() || fileChooserOpen || params.getMode() != FileChooserParams.MODE_OPEN && params.getMode() != FileChooserParams.MODE_OPEN_MULTIPLE) {
                    callback.onReceiveValue(null);
                    return true;
                }

                fileChooserOpen = true;
                fileChooserCallback = callback;
                fileChooserBrowser = source;
                Intent picker = params.createIntent().setAction(Intent.ACTION_OPEN_DOCUMENT);
                // The camera path is taken only for a single-file, image-typed request that asks
                // for capture from the trusted page; every other request goes straight to the
                // document picker.
                if (!params.isCaptureEnabled() || params.getMode() != FileChooserParams.MODE_OPEN || picker.getType() == null || !picker.getType().startsWith("image/") || !isTrustedPage(source, source.getUrl())) {
                    openFilePicker(picker);
                    return true;
                }

                askWebPermission(source, source.getUrl(), "take a photo", new String[] { Manifest.permission.CAMERA }, granted -> {
                    // If the chooser was cancelled or replaced while the dialog was up, the
                    // callback no longer matches and the result is dropped.
                    if (fileChooserCallback != callback) return;
                    if (!isTrustedPage(source, source.getUrl())) {
                        fileChooserOpen = false;
                        completeFileChooser(null);
                    } else if (!granted || !openCamera()) openFilePicker(picker);
                });
                return true;
            }

            public void onPermissionRequest(PermissionRequest request) {
                // Only one media request is handled at a time; a second one is denied while the
                // first waits.
                if (mediaRequest != null) {
                    request.deny();
                    return;
                }

                ArrayList<String> requested = new ArrayList<>();
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) requested.add(Manifest.permission.CAMERA);
                    else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) requested.add(Manifest.permission.RECORD_AUDIO);
                    else {
                        request.deny();
                        return;
                    }
                }
                if (requested.isEmpty()) {
                    request.deny();
                    return;
                }

                mediaRequest = request;
                // Builds the dialog wording, e.g. a request for video only yields "use the
                // camera", while video plus audio yields "use the camera and microphone".
                String action = requested.size() > 1 ? "use the camera and microphone" : requested.contains(Manifest.permission.CAMERA) ? "use the camera" : "use the microphone";
                askWebPermission(browser, request.getOrigin().toString(), action, requested.toArray(new String[0]), granted -> {
                    // Ignored if the request was cancelled meanwhile, since granting a cancelled
                    // request is not wanted.
                    if (mediaRequest != request) return;
                    mediaRequest = null;
                    if (granted) request.grant(request.getResources());
                    else request.deny();
                });
            }

            public void onPermissionRequestCanceled(PermissionRequest request) {
                if (mediaRequest != request) return;
                mediaRequest = null;
                // Closes the pending dialog with a denial; its callback sees mediaRequest already
                // cleared and does nothing further.
                finishWebPermission(false);
            }

            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Coarse is placed first in the array, which askWebPermission reads as the sign of
                // a location request. The final false keeps the WebView from remembering the
                // answer, so each request prompts again.
                askWebPermission(browser, origin, "use your location", new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, granted -> callback.invoke(origin, granted, false));
            }

            public void onGeolocationPermissionsHidePrompt() {
                // Only a location prompt raised by this browser is closed, so a pending camera or
                // microphone prompt is left alone.
                if (permissionBrowser == browser && waitingForLocation) finishWebPermission(false);
            }

            public boolean onCreateWindow(WebView source, boolean isDialog, boolean isUserGesture, Message result) {
                // Popups need a user gesture and must come from the front view; at most four can
                // be stacked.
                if (!isUserGesture || source != activeWebView() || popups.size() >= 4) return false;
                WebView popup = new WebView(AndroidWebApp.this);
                configureWebView(popup);
                popup.setBackgroundColor(Color.WHITE);
                popups.push(popup);
                content.addView(popup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                ((WebView.WebViewTransport) result.obj).setWebView(popup);
                // The WebView transport must carry the new view before sendToTarget hands it back,
                // or the page's new window gets no view.
                result.sendToTarget();
                return true;
            }

            public void onCloseWindow(WebView closed) {
                // remove returns false for a view that is not a stacked popup, such as the main
                // view, which is then left open.
                if (popups.remove(closed)) disposePopup(closed);
            }
        });
        browser.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView source, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Any https URL loads in place. about:blank is allowed only in popups, where new
                // windows often start. Every other scheme is blocked here.
                if (origin(uri.toString()) != null || source != web && "about:blank".equals(uri.toString())) return false;
                if (request.isForMainFrame()) {
                    // A tapped non-https link in the front view is offered to another app. In the
                    // main view a non-tap redirect to such a scheme counts as a failed candidate,
                    // which does nothing once startup is complete.
                    if (source == activeWebView() && request.hasGesture()) openExternalApp(source, uri);
                    else if (source == web) failCandidate(source);
                }
                return true;
            }

            public void onReceivedError(WebView source, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors fail a candidate; broken subresources do not.
                // failCandidate ignores them once the timeout has been cleared.
                if (request.isForMainFrame()) failCandidate(source);
            }

            public void onReceivedHttpError(WebView source, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) failCandidate(source);
            }

            public void onPageStarted(WebView source, String url, Bitmap icon) {
                // A new page load cancels any chooser or permission prompt the old page started,
                // so a result never reaches a different page.
                if (fileChooserBrowser == source) cancelFileChooser();
                if (permissionBrowser == source) finishWebPermission(false);
            }

            
            public void onPageCommitVisible(WebView source, String url) {
                // The first visible https commit of the main view marks the candidate as working:
                // the overlay is hidden and the timeout is disarmed.
                if (source == web && loadTimeout != null && "https".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                    startupComplete = true;
                    loadStatus.setVisibility(android.view.View.GONE);
                    main.removeCallbacks(loadTimeout);
                    loadTimeout = null;
                }
            }
        });
    }

    private WebView activeWebView() {
        // The newest popup is the one the user sees, so chooser, permission, download and
        // navigation checks all compare against it.
        return popups.isEmpty() ? web : popups.peek();
    }

    private static String origin(String value) {
        if (value == null) return null;
        try {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getPort() > 65535) return null;
            int port = uri.getPort();
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + (port == -1 || port == 443 ? "" : ":" + port);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private boolean isTrustedPage(WebView source, String requestUrl) {
        // Both the URL making the request and the page currently shown in the view must have the
        // trusted origin, and the view must be the front one.
        return source == activeWebView() && trustedOrigin != null && trustedOrigin.equals(origin(requestUrl)) && trustedOrigin.equals(origin(source.getUrl()));
    }

    private void askWebPermission(WebView source, String requestUrl, String action, String[] permissions, ValueCallback<Boolean> callback) {
        // Refused at once when the page is not trusted or another in-app or system prompt is still
        // pending, since the single callback field holds one request.
        if (!isTrustedPage(source, requestUrl) || permissionCallback != null || permissionPromptOpen) {
            callback.onReceiveValue(false);
            return;
        }

        // A location request is recognised by coarse location coming first; for it either coarse
        // or fine permission counts as granted.
        boolean coarseOnly = Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]);
        waitingForLocation = coarseOnly;
        permissionBrowser = source;
        // The final answer needs the user's Allow, the Android permissions actually held and the
        // page still trusted when the answer arrives; each is checked again here.
        permissionCallback = granted -> callback.onReceiveValue(granted && (coarseOnly ? granted(Manifest.permission.ACCESS_COARSE_LOCATION) || granted(Manifest.permission.ACCESS_FINE_LOCATION) : allGranted(permissions)) && isTrustedPage(source, requestUrl));
        permissionDialog = new android.app.AlertDialog.Builder(this)
            .setMessage(origin(requestUrl) + " wants to " + action + ".")
            .setNegativeButton("Deny", (dialog, which) -> finishWebPermission(false))
            .setOnCancelListener(dialog -> finishWebPermission(false))
            .setPositiveButton("Allow", (dialog, which) -> {
                permissionDialog = null;
                // The page may have navigated while the dialog was open, so trust is checked again
                // before anything is granted.
                if (!isTrustedPage(source, requestUrl)) finishWebPermission(false);
                else if (allGranted(permissions) || coarseOnly && granted(Manifest.permission.ACCESS_COARSE_LOCATION)) finishWebPermission(true);
                else {
                    permissionPromptOpen = true;
                    // The system dialog's answer arrives in onRequestPermissionsResult, which
                    // finishes the prompt.
                    requestPermissions(permissions, WEB_PERMISSION_REQUEST);
                }
            })
            .show();
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) if (!granted(permission)) return false;
        return true;
    }

    /**
     * Pending state is cleared before the callback runs, so a callback that starts a new chooser
     * or prompt finds no stale request in the way.
     */
    private void finishWebPermission(boolean granted) {
        if (permissionDialog != null) permissionDialog.dismiss();
        permissionDialog = null;
        ValueCallback<Boolean> callback = permissionCallback;
        permissionCallback = null;
        permissionBrowser = null;
        waitingForLocation = false;
        if (callback != null) callback.onReceiveValue(granted);
    }

    
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request != WEB_PERMISSION_REQUEST) return;
        permissionPromptOpen = false;
        // Any non-empty result just finishes the prompt; the stored callback checks again which
        // permissions are really held, so a denial still yields false.
        finishWebPermission(grants.length > 0);
    }

    private void openExternalApp(WebView source, Uri requested) {
        try {
            // An intent: URI is unpacked to its data URI and its optional browser fallback; other
            // URIs are used as they are.
            Intent wrapped = "intent".equalsIgnoreCase(requested.getScheme()) ? Intent.parseUri(requested.toString(), Intent.URI_INTENT_SCHEME) : null;
            Uri uri = wrapped == null ? requested : wrapped.getData();
            String fallback = wrapped == null ? null : wrapped.getStringExtra("browser_fallback_url");
            if (uri == null || uri.getScheme() == null) return;
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            // Schemes that could load web content, local files or other intents are not handed
            // out.
            if (scheme.matches("http|file|content|data|javascript|about|blob|intent|android-app|chrome|chrome-native|resource|android.resource")) return;

            // tel opens the dialer, mailto and sms open a compose screen, and every other scheme
            // is a browsable view; e.g. "tel:123" becomes ACTION_DIAL.
            String action = "tel".equals(scheme) ? Intent.ACTION_DIAL : "mailto".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
            Intent external = new Intent(action, uri);
            if (Intent.ACTION_VIEW.equals(action)) external.addCategory(Intent.CATEGORY_BROWSABLE);
            // The target package named in an intent: URI is kept unless it names this app.
            if (wrapped != null && !getPackageName().equals(wrapped.getPackage())) external.setPackage(wrapped.getPackage());
            new android.app.AlertDialog.Builder(this)
                .setMessage("Open " + scheme + " link in another app?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Open", (dialog, which) -> {
                    // Nothing opens if the view that asked is no longer the front one when the
                    // user confirms.
                    if (source != activeWebView()) return;
                    try {
                        startActivity(external);
                    } catch (android.content.ActivityNotFoundException | SecurityException unavailable) {
                        // The fallback is followed only when it is an https URL.
                        if (origin(fallback) != null) source.loadUrl(fallback);
                        else notifyUser("No app can open this link.");
                    }
                })
                .show();
        } catch (java.net.URISyntaxException | RuntimeException unavailable) {
            notifyUser("Unable to open this link.");
        }
    }

    private void openFilePicker(Intent picker) {
        try {
            startActivityForResult(picker, FILE_CHOOSER_REQUEST);
        } catch (android.content.ActivityNotFoundException | SecurityException unavailable) {
            // With no picker available the chooser is ended at once, so the page is not left
            // waiting.
            fileChooserOpen = false;
            completeFileChooser(null);
        }
    }

    private boolean openCamera() {
        try {
            // The UUID name matches the pattern CaptureProvider accepts, and createNewFile returns
            // false instead of replacing an existing file.
            File photo = new File(getCacheDir(), "capture-" + UUID.randomUUID() + ".jpg");
            if (!photo.createNewFile()) return false;
            // The camera app writes through this app's own content provider, so the file never
            // leaves the cache directory.
            capturedPhoto = new Uri.Builder().scheme("content").authority(getPackageName() + ".capture").appendPath(photo.getName()).build();
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, capturedPhoto);
            // The URI is also put in ClipData, which together with the flags carries the read and
            // write grant to the camera app.
            camera.setClipData(ClipData.newRawUri("Photo", capturedPhoto));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(camera, FILE_CHOOSER_REQUEST);
            return true;
        } catch (android.content.ActivityNotFoundException | SecurityException | IOException unavailable) {
            // The delete goes through the content resolver to CaptureProvider.delete, removing the
            // empty file created above.
            if (capturedPhoto != null) getContentResolver().delete(capturedPhoto, null, null);
            capturedPhoto = null;
            return false;
        }
    }

    private void startDownload(WebView source, String url, String disposition, String mimeType) {
        // A download from a background view, or while another download or blob read is pending, is
        // silently ignored.
        if (source != activeWebView() || downloadUrl != null || downloadBlob != null || blobPort != null) return;
        String trusted = origin(source.getUrl());
        boolean blob = url.startsWith("blob:") && trusted != null && trusted.equals(origin(url.substring(5)));
        if (!blob && origin(url) == null) {
            notifyUser("This download link is not supported.");
            return;
        }

        String fileName = android.webkit.URLUtil.guessFileName(url, disposition, mimeType);
        // A MIME type that is not a plain type/subtype token, e.g. one carrying parameters, is
        // replaced by application/octet-stream.
        String contentType = mimeType == null || !mimeType.matches("[\\w.+-]+/[\\w.+-]+") ? "application/octet-stream" : mimeType;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(contentType).putExtra(Intent.EXTRA_TITLE, fileName);
        if (blob) {
            readBlob(source, url, save);
            return;
        }
        downloadUrl = url;
        // Cookies are forwarded only when the file comes from the page's own origin.
        downloadCookie = origin(url) != null && origin(url).equals(trusted) ? CookieManager.getInstance().getCookie(url) : null;
        openDownloadPicker(save);
    }

    private void openDownloadPicker(Intent save) {
        try {
            startActivityForResult(save, DOWNLOAD_REQUEST);
        } catch (android.content.ActivityNotFoundException | SecurityException unavailable) {
            // Clearing the pending download lets a later one start.
            clearDownload();
            notifyUser("No app can save this download.");
        }
    }

    private void clearDownload() {
        downloadUrl = null;
        downloadCookie = null;
        downloadBlob = null;
    }

    private void saveDownload(Intent document) {
        // The pending download is read and cleared first, so a cancelled picker or a new download
        // never sees stale fields.
        String url = downloadUrl, cookie = downloadCookie, blob = downloadBlob;
        clearDownload();
        Uri uri = document == null ? null : document.getData();
        // Only a content URI from the document picker is written to; a cancel gives null and ends
        // here.
        if (uri == null || !"content".equals(uri.getScheme())) return;
        if (blob != null) new Thread(() -> saveBlob(blob, uri), "apk-blob-download").start();
        else if (url != null) new Thread(() -> saveHttps(url, cookie, uri), "apk-download").start();
    }

    private void saveHttps(String source, String cookie, Uri uri) {
        String trusted = origin(source);
        try {
            // Allows the first request plus up to five redirects, six requests in all, before
            // giving up.
            for (int redirects = 0; redirects <= 5; redirects++) {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(source).openConnection();
                try {
                    // Redirects are followed by hand so every hop can be checked to be https and
                    // the cookie can be dropped off-origin.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // The cookie is only sent while the download stays on its original origin.
                    if (cookie != null && trusted.equals(origin(source))) connection.setRequestProperty("Cookie", cookie);
                    int code = connection.getResponseCode();
                    if (code >= 200 && code < 300) {
                        try (InputStream in = connection.getInputStream(); OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
                            if (output == null) throw new IOException("No destination");
                            byte[] buffer = new byte[16 * 1024];
                            for (int read; (read = in.read(buffer)) != -1;) output.write(buffer, 0, read);
                        }

                        main.post(() -> notifyUser("Download saved."));
                        return;
                    }

                    String location = connection.getHeaderField("Location");
                    // Only 301, 302, 303, 307 and 308 with a Location header are followed; any
                    // other code, e.g. 404, ends the loop as a failure.
                    if (location == null || code < 301 || code > 303 && code != 307 && code != 308) break;
                    // A relative Location is resolved against the current URL; a hop that leaves
                    // https stops the download.
                    source = URI.create(source).resolve(location).toString();
                    if (origin(source) == null) break;
                } finally {
                    connection.disconnect();
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        // Reached after any error or exhausted redirect; toasts are posted because this runs on a
        // worker thread.
        main.post(() -> notifyUser("Download failed."));
    }

    private void readBlob(WebView source, String url, Intent save) {
        final String trusted = origin(source.getUrl()), requestId = UUID.randomUUID().toString();
        // Port 0 stays with the app and port 1 is handed to the page, which writes the blob data
        // back through it.
        WebMessagePort[] ports = source.createWebMessageChannel();
        blobPort = ports[0];
        // Without a reply within 30 s the port closes and the user is told the download timed out.
        blobTimeout = () -> { closeBlobPort(); notifyUser("Download timed out."); };
        main.postDelayed(blobTimeout, 30000);
        ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            public void onMessage(WebMessagePort port, WebMessage message) {
                // Messages on a port that was closed or replaced are ignored; closing first makes
                // each port answer once.
                if (blobPort != port) return;
                closeBlobPort();
                String encoded = message.getData();
                // 16 MB of data encodes to at most ((16,777,216 + 2) / 3) * 4 = 22,369,624 base64
                // characters; longer data or the "!" failure marker is refused.
                if (encoded == null || encoded.length() > ((MAX_BLOB_BYTES + 2) / 3) * 4 || encoded.startsWith("!")) {
                    notifyUser("Unable to save this file. In-page downloads are limited to 16 MB.");
                    return;
                }
                // The page must still be front and on the same origin before its data is accepted
                // for saving.
                if (source != activeWebView() || !trusted.equals(origin(source.getUrl()))) return;
                downloadBlob = encoded;
                openDownloadPicker(save);
            }
        });
        // The page fetches the blob and posts it back base64-encoded over the message port ("!" on failure).
        String script = "(function(){const receive=async(e)=>{if(e.data!==" + JSONObject.quote(requestId) + "||!e.ports.length)return;" +
            "removeEventListener('message',receive);const p=e.ports[0];try{const r=await fetch(" + JSONObject.quote(url) + ");" +
            "const b=await r.blob();if(!r.ok||b.size>" + MAX_BLOB_BYTES + ")throw Error();const f=new FileReader();" +
            "f.onload=()=>p.postMessage(f.result.split(',')[1]);f.onerror=()=>p.postMessage('!');f.readAsDataURL(b);}" +
            "catch(err){p.postMessage('!');}};addEventListener('message',receive);setTimeout(()=>removeEventListener('message',receive),30000);return true;})()";
        // The script returns true once it has installed its listener; only then is port 1 passed
        // in a message carrying the request id, which the listener checks.
        source.evaluateJavascript(script, result -> {
            if (blobPort != ports[0] || !"true".equals(result) || source != activeWebView() || !trusted.equals(origin(source.getUrl()))) {
                // When the read timed out, the script failed or the page changed, port 1 is closed
                // instead of being sent.
                ports[1].close();
                return;
            }
            // Using the trusted origin as the target means the message is delivered only if the
            // page is still on that origin.
            source.postWebMessage(new WebMessage(requestId, new WebMessagePort[] { ports[1] }), Uri.parse(trusted));
        });
    }

    private void saveBlob(String encoded, Uri uri) {
        try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) throw new IOException("No destination");
            // The whole file is decoded in memory, which the 16 MB cap keeps bounded.
            output.write(Base64.decode(encoded, Base64.DEFAULT));
            main.post(() -> notifyUser("Download saved."));
        } catch (IOException | RuntimeException ignored) {
            main.post(() -> notifyUser("Download failed."));
        }
    }

    private void closeBlobPort() {
        if (blobTimeout != null) main.removeCallbacks(blobTimeout);
        if (blobPort != null) blobPort.close();
        blobTimeout = null;
        blobPort = null;
    }

    private void notifyUser(String message) {
        // Worker threads post toasts that can run after the activity is destroyed, so those are
        // dropped.
        if (!isDestroyed()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void openCandidate(String url, String status) {
        // Permissions, captures and blob downloads are now checked against this candidate's
        // origin.
        trustedOrigin = origin(url);
        loadStatus.setText(status);
        loadStatus.setVisibility(android.view.View.VISIBLE);
        WebView target = web;
        // The lambda holds the view it was armed for, so a timeout firing after a replacement is
        // ignored by failCandidate.
        loadTimeout = () -> failCandidate(target);
        main.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
        target.loadUrl(url);
    }

    private void failCandidate(WebView failed) {
        // Only the first failure of the current candidate counts; clearing loadTimeout makes later
        // errors for the same load no-ops.
        if (failed != web || loadTimeout == null) return;
        main.removeCallbacks(loadTimeout);
        loadTimeout = null;
        // The switch to the next candidate is posted, so the view is replaced after the current
        // WebView callback has returned.
        main.post(() -> {
            if (failed != web || isFinishing() || isDestroyed()) return;
            if (pendingJsonUrl.isEmpty()) {
                openNextCandidate();
                return;
            }

            final String jsonUrl = pendingJsonUrl;
            // The backup list is fetched at most once; clearing the URL makes later failures step
            // through the list already fetched.
            pendingJsonUrl = "";
            showStatus("Loading backup addresses…");
            new Thread(() -> {
                Iterator<String> backups = fetchAlternatives(jsonUrl, primaryUrl);
                main.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // A failed or empty fetch yields an empty iterator, so openNextCandidate shows
                    // the error screen.
                    alternatives = backups;
                    openNextCandidate();
                });
            }, "apk-fallback-list").start();
        });
    }

    private void openNextCandidate() {
        if (!alternatives.hasNext()) {
            showLoadError();
            return;
        }

        // Each backup gets a brand-new WebView before its timed load starts.
        createWebView();
        openCandidate(alternatives.next(), "Trying a backup address…");
    }

    private static Iterator<String> fetchAlternatives(String jsonUrl, String primaryUrl) {
        // The deadline covers the whole body read, on top of the 5 s connect and read timeouts.
        long deadline = SystemClock.elapsedRealtime() + LOAD_TIMEOUT_MS;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(jsonUrl).openConnection();
            // Redirects are not followed, so only a 200 from the listed address itself is
            // accepted.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) return Collections.<String>emptyList().iterator();
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The read stops with an empty list once the body would exceed 64 KB or the 10
                    // s deadline has passed.
                    if (output.size() + read > MAX_JSON_BYTES || SystemClock.elapsedRealtime() >= deadline) return Collections.<String>emptyList().iterator();
                    output.write(buffer, 0, read);
                }
                return parseAlternatives(output.toString("UTF-8"), primaryUrl).iterator();
            }
        } catch (Exception ignored) {
            return Collections.<String>emptyList().iterator();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Turns a JSON array into backup URLs in listed order, without duplicates. Non-string items
     * are skipped, absolute entries must be https with a host and no user info, and any entry
     * equal to the primary URL or its host is dropped.
     */
    static LinkedHashSet<String> parseAlternatives(String jsonText, String primaryUrl) throws JSONException {
        URI primary = URI.create(primaryUrl);
        String host = primary.getHost();
        String path = primaryUrl.substring("https://".length() + host.length());
        JSONArray candidates = new JSONArray(jsonText);
        LinkedHashSet<String> results = new LinkedHashSet<>();
        for (int i = 0; i < candidates.length(); i++) {
            Object item = candidates.opt(i);
            if (!(item instanceof String)) continue;
            try {
                String entry = ((String) item).trim();
                URI absolute = URI.create(entry);
                if (absolute.isAbsolute()) {
                    if ("https".equalsIgnoreCase(absolute.getScheme()) && absolute.getHost() != null && absolute.getRawUserInfo() == null && absolute.getPort() <= 65535 && !absolute.equals(primary)) results.add(absolute.toASCIIString());
                } else {
                    // Bare domain names reuse the primary URL's path.
                    String domain = java.net.IDN.toASCII(entry, java.net.IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
                    if (domain.length() <= 253 && DOMAIN.matcher(domain).matches() && !domain.equalsIgnoreCase(host)) results.add("https://" + domain + path);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return results;
    }

    private void showLoadError() {
        showStatus("Unable to open the website.");
    }

    private void showStatus(String message) {
        // The status text replaces the whole content view, and the browser is destroyed, so
        // nothing further loads.
        disposeWebView();
        TextView status = statusMessage();
        status.setText(message);
        setContentView(status);
    }

    private TextView statusMessage() {
        TextView status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(16);
        status.setTextColor(0xff213149);
        status.setBackgroundColor(Color.WHITE);
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return status;
    }

    /**
     * Pending choosers and prompts are ended and popups destroyed before the main view, so no
     * callback is left pointing at a dead view.
     */
    private void disposeWebView() {
        if (web == null) return;
        cancelFileChooser();
        finishWebPermission(false);
        while (!popups.isEmpty()) disposePopup(popups.pop());
        WebView old = web;
        // web is cleared before teardown so callbacks arriving meanwhile, such as failCandidate,
        // see no current view.
        web = null;
        // The old WebView is detached from the window before destroy is called.
        setContentView(new FrameLayout(this));
        old.stopLoading();
        old.destroy();
    }

    private void disposePopup(WebView popup) {
        // A chooser or permission prompt opened by this popup is ended with no result before the
        // popup goes.
        if (fileChooserBrowser == popup) cancelFileChooser();
        if (permissionBrowser == popup) finishWebPermission(false);
        content.removeView(popup);
        popup.stopLoading();
        popup.destroy();
    }

    
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == DOWNLOAD_REQUEST) {
            // A cancelled save passes null, which just clears the pending download.
            saveDownload(result == RESULT_OK ? data : null);
            return;
        }
        if (request != FILE_CHOOSER_REQUEST) return;

        // A returning picker or camera frees the slot for the next chooser.
        fileChooserOpen = false;
        // A non-null capturedPhoto means the camera, not the picker, returned this result.
        if (capturedPhoto != null) {
            Uri uri = capturedPhoto;
            capturedPhoto = null;
            // The camera app's grant is revoked before the photo is read or deleted.
            revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            File file = new File(getCacheDir(), uri.getLastPathSegment());
            // A photo is kept only when the camera reported success, the chooser is still waiting
            // and the file is not empty; otherwise the file is deleted.
            if (result == RESULT_OK && fileChooserCallback != null && file.length() > 0) completeFileChooser(new Uri[] { uri });
            else {
                file.delete();
                completeFileChooser(null);
            }
            return;
        }
        if (fileChooserCallback == null) return;

        Uri[] selected = null;
        if (result == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                // Multi-select results arrive as ClipData; a single pick arrives in getData.
                selected = new Uri[clip.getItemCount()];
                for (int i = 0; i < selected.length; i++) selected[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) selected = new Uri[] { data.getData() };
        }
        // If any picked item is missing or not a content URI, the whole selection is discarded and
        // the page gets null.
        if (selected != null) for (Uri item : selected) if (item == null || !"content".equals(item.getScheme())) {
            completeFileChooser(null);
            return;
        }
        completeFileChooser(selected);
    }

    private void completeFileChooser(Uri[] result) {
        ValueCallback<Uri[]> callback = fileChooserCallback;
        fileChooserCallback = null;
        fileChooserBrowser = null;
        if (callback != null) callback.onReceiveValue(result);
    }

    private void cancelFileChooser() {
        // When the chooser is still waiting on the in-app camera dialog, no outside activity is
        // out, so the open flag is reset here; otherwise onActivityResult resets it later.
        if (fileChooserBrowser != null && capturedPhoto == null && permissionBrowser == fileChooserBrowser) fileChooserOpen = false;
        completeFileChooser(null);
    }

    private void configureSystemBars(boolean hideBars) {
        Window window = getWindow();
        // From Android 11 the layout is drawn edge to edge and padded by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            int sides = android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars(),
                layoutInsets = android.view.WindowInsets.Type.displayCutout() | android.view.WindowInsets.Type.captionBar() | android.view.WindowInsets.Type.ime();
            // Cutouts, caption bar and keyboard always pad the content; status and navigation bars
            // pad it only when they are shown.
            int paddedInsets = hideBars ? layoutInsets : layoutInsets | sides;
            content.setOnApplyWindowInsetsListener((view, insets) -> {
                android.graphics.Insets safe = insets.getInsets(paddedInsets);
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                // Insets are consumed so the WebView does not pad them again.
                return android.view.WindowInsets.CONSUMED;
            });
            android.view.WindowInsetsController controller = window.getInsetsController();
            if (hideBars) {
                // Hidden bars come back briefly on a swipe from the edge.
                controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(sides);
            } else controller.show(sides);
            content.requestApplyInsets();
        } else if (hideBars) window.getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The open flag is saved only when an outside picker or camera activity is out, not while
        // the chooser waits on the in-app dialog, which does not survive recreation.
        outState.putBoolean("fileChooserOpen", fileChooserOpen && (fileChooserBrowser == null || permissionBrowser != fileChooserBrowser || capturedPhoto != null));
        outState.putBoolean("permissionPromptOpen", permissionPromptOpen);
        outState.putParcelable("capturedPhoto", capturedPhoto);
        outState.putString("trustedOrigin", trustedOrigin);
        // WebView history is saved only after startup finishes, so a restore never resumes a
        // candidate that was still being tried.
        if (web != null && startupComplete) web.saveState(outState);
    }

    
    public void onBackPressed() {
        WebView active = activeWebView();
        // Back goes through the front view's history first, then closes the top popup, then leaves
        // the activity.
        if (active != null && active.canGoBack()) active.goBack();
        else if (!popups.isEmpty()) disposePopup(popups.pop());
        else super.onBackPressed();
    }

    protected void onDestroy() {
        closeBlobPort();
        // Removes pending load timeouts and every posted switch or toast before the browser is
        // torn down.
        main.removeCallbacksAndMessages(null);
        disposeWebView();
        super.onDestroy();
    }

    /**
     * Serves the camera capture files from the cache directory under content URIs, both to the
     * camera app writing them and to the page reading them.
     */
    public static final class CaptureProvider extends android.content.ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        private File photo(Uri uri) {
            String name = uri.getLastPathSegment();
            // Only a single path segment named "capture-" plus 36 UUID characters and ".jpg" is
            // accepted, so a URI can reach only files named as openCamera creates them.
            if (uri.getPathSegments().size() != 1 || name == null || !name.matches("capture-[0-9a-f-]{36}\\.jpg")) throw new IllegalArgumentException("Invalid capture URI");
            return new File(getContext().getCacheDir(), name);
        }

        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(photo(uri), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
            File file = photo(uri);
            // Without a projection it reports the display name and size that openable-document
            // readers ask for; any other requested column is null.
            String[] columns = projection == null ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : projection;
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns, 1);
            android.database.MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
                else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
                else row.add(null);
            }
            return cursor;
        }

        public Uri insert(Uri uri, android.content.ContentValues values) { throw new UnsupportedOperationException(); }
        /**
         * Returns 1 when the file was deleted and 0 when it was not, e.g. already gone.
         */
        public int delete(Uri uri, String selection, String[] arguments) { return photo(uri).delete() ? 1 : 0; }
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    }
}
