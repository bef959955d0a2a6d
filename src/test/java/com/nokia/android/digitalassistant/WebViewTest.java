/*
 * Drives the main activity's web view callbacks directly, as the web view would call them, and
 * checks what the user and other components observe. Each test starts the app afresh through the
 * shared phone setup and takes the view client and chrome client the activity installed, so every
 * callback exercised is the app's own. Outcomes are read back through Robolectric shadows: started
 * activities, broadcasts, toasts, dialogs and download requests. Several tests check that a
 * page-facing callback is answered exactly once, including when a new request replaces one still
 * pending.
 */
package com.nokia.android.digitalassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dialog.AlertHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Action of the broadcast sent when the first page load completes or a main-frame load fails.
     * Tests count how many were sent rather than inspecting a single one.
     */
    private static final String FINISH = "com.example.portal.LAUNCH_ACTIVITY_FINNISH_BROADCAST_ACTION";
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void startApp() {
        SecuredPhone.setUp();
        controller = SecuredPhone.start(SecuredPhone.launchIntent());
        main = controller.get();
        webView = main.findViewById(R.id.web_view);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
        // Consumes the activity start recorded during launch, so later checks for a null next
        // start see only what the test triggers.
        shadowOf(main).getNextStartedActivity();
    }

    /**
     * Builds a minimal request where only the URL and main-frame flag vary; the rest is fixed as a
     * user-initiated GET with no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reports a network-level load error with a fixed description, so only URL, frame and code
     * differ between calls.
     */
    private void receiveError(String url, boolean mainFrame, int code) {
        client.onReceivedError(webView, request(url, mainFrame), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error"; }
        });
    }

    /**
     * The shadow application keeps every broadcast sent, so within one test this count never
     * drops.
     */
    private long finishBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> FINISH.equals(intent.getAction())).count();
    }

    @Test
    public void allowedHttpsStaysOtherHttpsOpensCustomTabAndHttpIsBlocked() {
        // URLs the app keeps to itself return false so the web view loads them in place, including
        // a file URL with an upper-case extension. None may start another activity.
        for (String url : new String[]{"https://portal.example/tasks", "https://login.company.example/sso",
                "https://extrafed.company.example/", "https://login.microsoftonline.com/common",
                "https://assistant.company.example/rest/files/report.PDF"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url, true)));
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        // Any other HTTPS URL is handed to an external VIEW intent, while the web view still shows
        // the portal it last loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://news.example/a", true)));
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://news.example/a", tab.getDataString());
        assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());

        // Plain HTTP is consumed and refused with a toast, even on the portal's own host, and
        // nothing is opened.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://portal.example/", true)));
        assertEquals("Loading of insecure URL blocked!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pageStartShowsLoadingAndFinishShowsPageAndCompletesOnce() {
        View loading = main.findViewById(R.id.loading);
        // A load start hides the page behind the loading indicator.
        client.onPageStarted(webView, "https://portal.example/", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // A commit-visible before the page has finished must neither reveal the page nor signal
        // completion.
        client.onPageCommitVisible(webView, "https://portal.example/");
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(0, finishBroadcasts());

        // After finish the page is shown. The second commit-visible checks that a late callback
        // neither hides the page again nor sends another broadcast, keeping the count at one.
        client.onPageFinished(webView, "https://portal.example/");
        client.onPageCommitVisible(webView, "https://portal.example/");
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(1, finishBroadcasts());
        // The broadcast is addressed to the app's own package.
        Intent finish = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(main.getPackageName(), finish.getPackage());
    }

    @Test
    public void mainFrameLoadErrorsShowTheirDialogAndAlwaysReportFailure() {
        // A failed sub-resource such as an image is ignored: no dialog and no broadcast.
        receiveError("https://portal.example/logo.png", false, WebViewClient.ERROR_HOST_LOOKUP);
        assertNull(SecuredPhone.shownDialog());
        assertEquals(0, finishBroadcasts());

        // A main-frame connection failure shows the cannot-connect dialog and blanks the web view.
        // It keeps the failed URL as current and still sends one finish broadcast.
        receiveError("https://portal.example/", true, WebViewClient.ERROR_CONNECT);
        String cannotConnect = main.getString(R.string.msg_cannot_connect_title) + ": " + main.getString(R.string.msg_cannot_connect);
        assertEquals(cannotConnect, SecuredPhone.shownDialog());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://portal.example/", main.currentUrl);
        assertEquals(1, finishBroadcasts());
        Dialog first = ShadowDialog.getLatestDialog();

        // A second main-frame failure with another connection-type code replaces the dialog
        // instead of stacking it: the first is no longer showing and the text is unchanged.
        receiveError("https://portal.example/tasks", true, WebViewClient.ERROR_PROXY_AUTHENTICATION);
        assertEquals(cannotConnect, SecuredPhone.shownDialog());
        assertFalse(first.isShowing());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // The positive button's dismissal is delivered through a message, so the looper must idle
        // before the dialog is gone.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SecuredPhone.shownDialog());

        // An unknown error code, an HTTP 401 on the main frame and an HTTP 500 on a stylesheet all
        // show nothing. The 401 page still becomes the current URL.
        receiveError("https://portal.example/a", true, WebViewClient.ERROR_UNKNOWN);
        client.onReceivedHttpError(webView, request("https://portal.example/b", true),
                new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", Map.of(), null));
        client.onReceivedHttpError(webView, request("https://portal.example/c.css", false),
                new WebResourceResponse("text/css", "utf-8", 500, "Error", Map.of(), null));
        assertNull(SecuredPhone.shownDialog());
        assertEquals("https://portal.example/b", main.currentUrl);

        // An HTTP 500 on the main frame shows the generic load-failed dialog and records that URL
        // as current.
        client.onReceivedHttpError(webView, request("https://portal.example/d", true),
                new WebResourceResponse("text/html", "utf-8", 500, "Error", Map.of(), null));
        assertEquals(main.getString(R.string.msg_error_title) + ": " + main.getString(R.string.msg_load_failed), SecuredPhone.shownDialog());
        assertEquals("https://portal.example/d", main.currentUrl);
    }

    @Test
    public void alertHelperShowsOnlyOnLiveAppCompatActivity() {
        // Captures the last dialog shown so the test can prove neither call below adds one.
        Dialog before = ShadowDialog.getLatestDialog();
        // A plain application context is not an activity, so no dialog may appear.
        AlertHelper.showMessageDialog(RuntimeEnvironment.getApplication(), "Title", "Message");
        // Once destroyed, the activity is no longer live, so the second call must also show
        // nothing.
        controller.pause().stop().destroy();
        AlertHelper.showMessageDialog(main, "Title", "Message");
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /**
     * Expected download location is the app-specific external pictures directory. The file is
     * named report.pdf here, which both the URL and the disposition carry.
     */
    private File picturesFile(String name) {
        return new File(main.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
    }

    @Test
    public void newDownloadIsEnqueuedWithItsHostsCookieAndHost() {
        // Cookies for two hosts; the request must carry the one set for the download's own host.
        CookieManager.getInstance().setCookie("https://portal.example/", "session=42");
        CookieManager.getInstance().setCookie("https://assistant.company.example/", "files=7");
        String url = "https://assistant.company.example/rest/files/report.pdf";
        // Arguments are the URL, user agent, content disposition, MIME type and a 10-byte content
        // length.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=report.pdf", "application/pdf", 10);

        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(picturesFile("report.pdf")), shadowOf(request).getDestination());
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        // Headers checked are the download host's cookie, its host name and the portal root as
        // referrer.
        assertTrue(headers.contains(Pair.create("Cookie", "files=7")));
        assertTrue(headers.contains(Pair.create("Host", "assistant.company.example")));
        assertTrue(headers.contains(Pair.create("Referer", "https://portal.example/")));
        assertEquals("Downloading File report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void existingDownloadOpensThroughFileProvider() throws Exception {
        // Creates the destination file beforehand with 10 bytes, the same length the download
        // reports, so the file already exists when the listener runs.
        File file = picturesFile("report.pdf");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        String url = "https://assistant.company.example/rest/files/report.pdf";
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=report.pdf", "application/pdf", 10);

        // Instead of a new download, the file opens through a content URI from the app's file
        // provider. The intent carries the download's MIME type and a read grant for the viewer.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("com.example.portal.provider", open.getData().getAuthority());
        assertEquals("application/pdf", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(manager).getRequestCount());

        // With activity checking on, starting an intent no activity resolves throws, so the same
        // download now ends in the not-found toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=report.pdf", "application/pdf", 10);
        assertEquals("Suitable application for opening file report.pdf not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsConfirmOkConfirmsAndCancelOrBackCancels() {
        // 0 stands for the back key.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0}) {
            // A fresh result and answer list per pass, so answers from one pass cannot leak into
            // the next.
            List<Boolean> confirmed = new ArrayList<>();
            JsResult result = new JsResult(done -> confirmed.add(done.getResult()));
            // Returning true means the app shows its own dialog and answers the result itself.
            assertTrue(chrome.onJsConfirm(webView, "https://portal.example/", "Delete?", result));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Delete?", shadowOf(dialog).getMessage());
            if (button == 0) dialog.onBackPressed();
            else dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric's JsResult records a cancel instead of answering the receiver.
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? List.of(true) : List.of(), confirmed);
            assertEquals(button != DialogInterface.BUTTON_POSITIVE, shadowOf(result).wasCancelled());
        }
    }

    /**
     * Fake page request asking for audio capture only. It records what the app grants or whether
     * it denies, staying null and false until answered.
     */
    private static final class PageRequest extends PermissionRequest {
        String[] granted;
        boolean denied;

        public Uri getOrigin() { return Uri.parse("https://portal.example/"); }
        public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    /**
     * Expected grant is video and audio capture together, even though the page asked for audio
     * alone.
     */
    private static final String[] CAPTURE = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};

    @Test
    public void microphoneRequestIsGrantedAtOnceWhenPermissionIsHeld() {
        // With the microphone permission already held, the request is granted synchronously,
        // before any looper idles.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PageRequest request = new PageRequest();
        chrome.onPermissionRequest(request);
        assertArrayEquals(CAPTURE, request.granted);
    }

    @Test
    public void microphoneDialogAsksAndThePageGetsTheAnswerOnce() {
        // A first request left pending; the first loop pass replaces it, and the end of the test
        // checks it was denied rather than left unanswered.
        PageRequest replaced = new PageRequest();
        chrome.onPermissionRequest(replaced);
        for (String answer : new String[]{"deny", "back", "grant"}) {
            PageRequest request = new PageRequest();
            // Without the permission held, nothing is granted yet and an explanatory dialog comes
            // first.
            chrome.onPermissionRequest(request);
            assertNull(request.granted);
            assertEquals("Microphone Permission: " + main.getString(R.string.msg_mic_permission), SecuredPhone.shownDialog());
            // Back dismisses the explanation without a system prompt, and the page ends up denied.
            if (answer.equals("back")) {
                ShadowDialog.getLatestDialog().onBackPressed();
            } else {
                // The positive button leads on to the system permission request with request code
                // 112. For the deny pass, it is the system's answer that refuses, not the dialog.
                ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(112, shadowOf(main).getLastRequestedPermission().requestCode);
                boolean grant = answer.equals("grant");
                // The permission is granted before the answer is delivered, so anything the app
                // checks on delivery sees it held.
                if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
                // The system's answer, delivered as Android delivers it.
                Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
                shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
            }
            // Idles so any posted answer reaches the page before checking. Only a system grant
            // yields the full capture set; every other path denies.
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(answer.equals("grant") ? CAPTURE : null, request.granted);
            assertEquals(!answer.equals("grant"), request.denied);
        }
        // The replaced request was denied and never granted, so that page heard back exactly once.
        assertTrue(replaced.denied);
        assertNull(replaced.granted);
    }

    /**
     * Fake chooser parameters for single-file open of any type, whose intent is a plain
     * GET_CONTENT.
     */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        // Lists collect every value passed to each callback, so their sizes count the answers.
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(webView, first::add, new Chooser()));
        assertTrue(chrome.onShowFileChooser(webView, (ValueCallback<Uri[]>) second::add, new Chooser()));
        // Opening a second chooser while the first is waiting answers the first at once with null.
        assertEquals(1, first.size());
        assertNull(first.get(0));

        // Skips one pending for-result start so the intent read next is the one answered below.
        shadowOf(main).getNextStartedActivityForResult();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri picked = Uri.parse("content://files/1");
        // One picked URI returns to the second callback as a one-element array. The stored
        // callback is then cleared, so no later result can answer it again.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) second.get(0));
        assertNull(main.filePathCallback);

        List<Object> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(webView, cancelled::add, new Chooser());
        // A cancelled result with no data answers the page once with null.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    @Test
    public void fileChooserWithoutChooserAppToastsAndNeverAnswers() {
        // Activity checking makes starting the chooser intent fail, as when no app can pick files.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        List<Object> answers = new ArrayList<>();
        // Returning false leaves the page's callback unanswered and nothing stored for a later
        // result.
        assertFalse(chrome.onShowFileChooser(webView, answers::add, new Chooser()));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
        assertNull(main.filePathCallback);
        assertTrue(answers.isEmpty());
    }
}
