package com.nokia.android.digitalassistant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.callback.LoadCallback;
import app.contract.StartActivityForResult;
import app.security.SecurityCheckResult;
import app.security.SecurityChecker;
import app.security.UrlUtils;
import app.ui.ToolbarActivity;

import java.io.File;
import java.net.URLConnection;
import java.util.Objects;

/**
 * Hosts the portal WebView and closes the launch screen once the first page is done. Security
 * checks run on every resume and every 15 seconds while in the foreground.
 */
public class MainActivity extends ToolbarActivity implements LoadCallback {
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the periodic checks
     * run on the main thread.
     */
    private final Handler handler = new Handler();
    private final SecurityChecker securityChecker = new SecurityChecker();
    /**
     * These bodies come from native-lib, which the static block below loads.
     */
    public native boolean isSubstrateXposedLoadedNative();
    public native boolean isFoundSuBinaryNative();
    public native boolean isSuExistsNative();
    public native boolean isFoundWrongPathPermissionNative();
    public native boolean isSuperuserAccessibleNative();
    public native boolean isFridaDetectedNative();
    public native void initFrida();
    public native void stopFrida();
    private Intent launchScreenIntent;
    private Context context;
    /**
     * True from launching the launch screen until the first onComplete, so the finish broadcast is
     * sent at most once.
     */
    private boolean launchFinishPending = false;
    protected String currentUrl;
    private WebView webView;
    private View loadingView;
    /**
     * Each chooser callback must get exactly one value. A stale one is answered with null before a
     * new one replaces it.
     */
    public ValueCallback filePathCallback;
    /**
     * Launchers must be registered before the activity is started, which field initialisers
     * guarantee.
     */
    ActivityResultLauncher launchScreenLauncher = registerForActivityResult(
            new StartActivityForResult(),
            result -> MainActivity.launchScreenResult(this, (ActivityResult) result)
    );
    ActivityResultLauncher fileChooserLauncher = registerForActivityResult(
            new StartActivityForResult(),
            result -> MainActivity.fileChooserResult(this, (ActivityResult) result)
    );
    /**
     * Holds only the latest WebView permission request until the RECORD_AUDIO result arrives.
     */
    private PermissionRequest pendingPermissionRequest;

    // If native libs are not loaded, app will crash on calling isFridaDetectedNative()
    static {
        System.loadLibrary("native-lib");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called only for changes the activity handles itself, so the action bar state is
        // reapplied here.
        updateActionBarForOrientation();
    }

    // Runnable task for security check when the activity is in the foreground.
    // When it runs, the next task will be planned after 15 seconds
    private final Runnable periodicCheckTask = new Runnable() {
        @Override
        public void run() {
            // Run the actual check
            checkSecurity();

            // Schedule the next run after 15 seconds
            handler.postDelayed(this, 15000); // 15000 ms = 15 seconds
        }
    };

    // override onCreate to set up the interface when the activity is created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        // The screen stays on while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        updateActionBarForOrientation();

        // Empty unless the intent is ACTION_VIEW with a portal URL.
        String url = extractUrl(getIntent());
        loadingView = findViewById(R.id.loading);
        // Initialize the WebView
        webView = findViewById(R.id.web_view);

        // Enable JavaScript and local storage immediately
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setUserAgentString(webSettings.getUserAgentString() + "MIKAMobileUA");
        webSettings.setDomStorageEnabled(true);
        // Every load goes to the network, never to the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Disable access to files and content:// URLs
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Set the custom WebViewClient with the callback
        webView.setWebViewClient(new MikaWebViewClient(this, this));

        // Implement the DownloadListener interface to handle file downloads
        webView.setDownloadListener((urlForDownload, userAgent, contentDisposition, mimetype,
                                     contentLength) -> startDownload(urlForDownload, userAgent, contentDisposition, mimetype, contentLength));

        // Set the loading view to visible at the start
        onLoadingChanged(true);

        // Set the WebChromeClient to handle JavaScript dialogs
        webView.setWebChromeClient(new WebChromeClient() {

            private void onConfirm(JsResult result, DialogInterface dialog, int which) {
                result.confirm();
            }

            private void onCancel(JsResult result, DialogInterface dialog, int which) {
                result.cancel();
            }

            // Handle JavaScript confirm dialogs
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle(R.string.about_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> onConfirm(result, dialog, which))
                        .setNegativeButton(android.R.string.cancel,
                                (dialog, which) -> onCancel(result, dialog, which))
                        .setOnCancelListener(dialog -> result.cancel())
                        .create()
                        .show();
                // Returning true means the app owns the dialog, so each button and the back key
                // must call confirm or cancel on the result.
                return true;
            }

            // Handle permission requests from the WebView
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // With RECORD_AUDIO already held, the page is granted at once. Otherwise the
                // request waits for the user's answer.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                                                    PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    // A newer request replaces any one still waiting, which is denied first.
                    denyPendingPermissionRequest();
                    pendingPermissionRequest = request;
                    showMicPermissionDialog();
                }
            }

            // Handle file chooser pop-ups
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback callback, FileChooserParams fileChooserParams) {
                // Check and reset previous callback if needed
                if (filePathCallback != null) {
                    // Null reports the earlier chooser as cancelled, so that page is not left
                    // waiting.
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;

                // Create the Intent from FileChooserParams
                Intent intent = fileChooserParams.createIntent();

                // Launch via the ActivityResult API
                 try {
                     fileChooserLauncher.launch(intent);
                     return true;
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser opened, so this callback must
                    // not be answered later.
                    filePathCallback = null;
                    Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });

        // Create Intent for Launch screen activity
        launchScreenIntent = new Intent(context, LaunchScreenActivity.class);

        // Start the launch activity for result.
        // We want to shut down everything if back button is pressed on launch activity
        launchFinishPending = true;
        // launchScreenIntent and launchFinishPending are set before any URL loads. Otherwise
        // onComplete for the first page would not close the launch screen.
        launchScreenLauncher.launch(launchScreenIntent);


        // Load the URL
        if (url.equals("")) {
            webView.loadUrl("https://portal.example/");
        } else {
            webView.loadUrl(url);
        }

        // Init frida detector
        initFrida();
    }

    /**
     * Reopens an existing download of the same name and size, and otherwise enqueues a new
     * download.
     */
    private void startDownload(String urlForDownload, String userAgent,
                               String contentDisposition, String mimetype,
                               long contentLength) {

        // Create a DownloadManager.Request with the URL
        Uri downloadUri = Uri.parse(urlForDownload);
        DownloadManager.Request req = new DownloadManager.Request(downloadUri);

        // Hide loading view when download starts
        onLoadingChanged(false);

        // Set the file scannable by other apps
        req.allowScanningByMediaScanner();

        // Set the necessary headers
        req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(urlForDownload));
        req.addRequestHeader("Host", downloadUri.getAuthority());
        req.addRequestHeader("Referer", "https://portal.example/");

        // Set the visibility of the download notification
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Set the destination directory for the downloaded file
        String filename = URLUtil.guessFileName(urlForDownload, contentDisposition, mimetype);
        // App-specific external Pictures directory. localFile below must resolve to this same
        // path.
        req.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_PICTURES, filename);

        // Create the local file object with its full path
        File localFile = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + filename);

        // Check if the file exists and compare the size
        if (localFile.exists() && localFile.length() == contentLength) {
            // File exists and size matches, open it
            Toast.makeText(getApplicationContext(), "Opening File from downloads" + filename, Toast.LENGTH_LONG).show();

            // Get the URI for the file using FileProvider
            Uri fileUri = FileProvider.getUriForFile(context,
                    "com.example.portal.provider",
                    localFile);

            // Create an intent to open the file
            Intent intentOpen = new Intent(Intent.ACTION_VIEW);
            // This holds a MIME type guessed from the name, or null when unknown.
            String mimeType = URLConnection.guessContentTypeFromName(localFile.getName());
            // Lets the viewer read the content URI without storage permission.
            intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentOpen.setDataAndType(fileUri, mimeType);

            try {
                startActivity(intentOpen);
            } catch (ActivityNotFoundException e) {
                // If no app can handle the intent, show an error message
                Toast.makeText(getApplicationContext(), "Suitable application for opening file " + localFile.getName() + " not found", Toast.LENGTH_LONG).show();
            }
        } else {
            // File does not exist or size mismatch, start the download
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // getSystemService can return null.
            if (downloadManager != null) {
                downloadManager.enqueue(req);
                Toast.makeText(getApplicationContext(), "Downloading File " + filename, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Error during file download!", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Request audio permission from the user
    private void requestAudioPermission(DialogInterface ignoredDialog, int ignoredId) {
        // Request code 112 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    112);
    }

    // Inflate the menu; this adds items to the action bar if it is present.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    // Update the menu items based on the current URL
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Check if the menu is not null and update the enabled/disabled state of the menu items
        if (menu != null) {
            boolean isMainUrl = UrlUtils.shouldLoadInApp(webView.getUrl());
            boolean isSsoUrl = UrlUtils.isSsoUrl(webView.getUrl());

            // Logout is enabled only on portal pages. The main and SSO items are shown
            // alternately.
            menu.findItem(R.id.action_logout).setEnabled(isMainUrl);
            menu.findItem(R.id.action_main).setVisible(!isSsoUrl);
            menu.findItem(R.id.action_sso).setVisible(isSsoUrl);
        }
        return super.onMenuOpened(featureId, menu);
    }

    // Handle Continuous Intents when the activity is already running
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this and reads getIntent(), so a link delivered to the running
        // activity is loaded there.
        setIntent(intent);
    }

    // Handle the result of the menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.action_logout:
                logout();
                return true;
            case R.id.action_main:
            case R.id.action_sso:
                webView.loadUrl("https://portal.example/");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Logout the user from the WebView by clearing cookies and loading the main URL
    private void logout() {
        // Post the logout request, then clear the web data
        webView.postUrl("https://portal.example/rest/profile/logout", new byte[0]);
        clearWebData();
        webView.loadUrl("https://portal.example/");
    }

    // Func to show dialog if we want to require mic permission for WebView
    private void showMicPermissionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_mic_permission);
        builder.setTitle("Microphone Permission");
        builder.setPositiveButton(R.string.ok, this::requestAudioPermission);
        // Back declines, so the page's waiting request is denied.
        builder.setOnCancelListener(dialog -> denyPendingPermissionRequest());
        Dialog dialog = builder.create();
        // The user must answer through the button or by pressing back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // Deny the page's waiting permission request, if any, so each request is answered once
    private void denyPendingPermissionRequest() {
        if (pendingPermissionRequest != null) {
            pendingPermissionRequest.deny();
            pendingPermissionRequest = null;
        }
    }

    // Forward activity results to the instance handlers
    public static void launchScreenResult(MainActivity activity,
                                          ActivityResult result) {
        activity.onLaunchScreenResult(result);
    }

    public static void fileChooserResult(MainActivity activity,
                                         ActivityResult result) {
        activity.onFileChooserResult(result);
    }

    // Finish when the launch screen was closed with the back button
    private void onLaunchScreenResult(ActivityResult result) {
        // 2020 is the code LaunchScreenActivity sets on back press.
        if (result.getResultCode() == 2020) {
            // launch screen indicated we should quit. Just close us
            finish();
        }
    }

    private void onFileChooserResult(ActivityResult result) {

        // Check if the callback is valid (must be set when the chooser was opened)
        if (filePathCallback == null) {
            return;
        }

        // On cancel this yields null, which the WebView treats as no selection.
        Uri[] selectedUris = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
        filePathCallback.onReceiveValue(selectedUris);
        // Cleared so each callback is answered only once.
        filePathCallback = null;
    }

    // Handle the failure of loading a URL in the WebView
    @Override
    public void onFailure(String failedUrl) {
        // Remember the URL that failed
        currentUrl = failedUrl;

        // Notify that we are done loading
        // This will allow launchActivity to finish
        onComplete();
    }

    // Handle the loading state changed event. Update the visibility of the loading view and the web view
    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Show or hide the loading view based on the isLoading parameter
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        // if the loading is not finished, hide the web view
        webView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    // Handle the complete state event. This is called when a page has finished loading
    // and it tells the launch screen to close
    @Override
    public synchronized void onComplete() {
        // Call finish on Launch intent if we are waiting for it
        if (launchScreenIntent != null && launchFinishPending) {
            launchFinishPending = false;
            Intent intent = new Intent();
            intent.setAction("com.example.portal.LAUNCH_ACTIVITY_FINNISH_BROADCAST_ACTION");
            // Restricts delivery to this app, matching the not-exported receiver.
            intent.setPackage(context.getPackageName());
            sendBroadcast(intent);
        }
    }

    // Stop the frida detector when the activity is destroyed
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with initFrida in onCreate.
        stopFrida();
    }

    // Run the security checks and clear web data when an issue is found
    private void checkSecurity() {
        SecurityCheckResult result;

        if (!SecurityChecker.isDeviceSecure(this)) {
            clearWebData();
            String devicePassCodeMsg = getString(R.string.warn_device_pincode_disable_message);
            UrlUtils.showFatalErrorDialog(this, devicePassCodeMsg);
        } else {
            result = runSecurityChecks();
            if (result.isIssueDetected()) {
                clearWebData();
                // The issue code is appended directly to the message text.
                String nativeMsg = getString(R.string.warn_technical_problem_message) + result.getIssueMsg();
                UrlUtils.showFatalErrorDialog(this, nativeMsg);
            } else {
                SecurityCheckResult externalResult = securityChecker.check(this);
                if (externalResult.isIssueDetected()) {
                    clearWebData();
                    String externalMsg = getString(R.string.warn_technical_problem_message) + externalResult.getIssueMsg();
                    UrlUtils.showFatalErrorDialog(this, externalMsg);
                }
            }
        }
    }

    private void clearCookies() {
        // With a null callback, completion is not reported.
        CookieManager.getInstance().removeAllCookies(null);
    }

    // Clear all web data
    private void clearWebData() {
        clearCookies();
        // true also deletes the disk cache files.
        webView.clearCache(true);
        webView.clearHistory();
        WebStorage.getInstance().deleteAllData();
    }

    private String extractUrl(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        String url = "";
        if (Intent.ACTION_VIEW.equals(action)) {
            // Lower-casing applies only to the comparison, so an upper-case scheme or host still
            // matches while the URL is kept as received.
            if (data != null && data.toString().toLowerCase().startsWith("https://portal.example/")) {
                url = data.toString();
            }
        }
        return url;
    }

    // Run native security checks
    private SecurityCheckResult runSecurityChecks() {
        // The first positive detection wins, so the order decides which code is reported. The
        // empty message is returned only when all checks pass.
        if (this.isFridaDetectedNative()) {
            return new SecurityCheckResult(true, "CODE_007_ISSUE");
        } else if (this.isSubstrateXposedLoadedNative()) {
            return new SecurityCheckResult(true, "CODE_008_ISSUE");
        } else if (this.isFoundSuBinaryNative()) {
            return new SecurityCheckResult(true, "CODE_009_ISSUE");
        } else if (this.isSuExistsNative()) {
            return new SecurityCheckResult(true, "CODE_010_ISSUE");
        } else if (this.isFoundWrongPathPermissionNative()) {
            return new SecurityCheckResult(true, "CODE_011_ISSUE");
        } else if (this.isSuperuserAccessibleNative()) {
            return new SecurityCheckResult(true, "CODE_012_ISSUE");
        }
        return new SecurityCheckResult(false, "");
    }

    // Hide the action bar if the orientation is landscape, otherwise show it
    private void updateActionBarForOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // requireNonNull throws if the theme provides no action bar.
            Objects.requireNonNull(getSupportActionBar()).hide();
        } else {
            Objects.requireNonNull(getSupportActionBar()).show();
        }
    }

    // Activity events
    // onPause: stop handler periodic checks
    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every callback, including periodicCheckTask, so no checks run while
        // paused.
        handler.removeCallbacksAndMessages(null); // Clean-up pending tasks
    }

    @Override
    protected void onResume() {

        super.onResume();

        // if we come back due clicking a link, then handle the url
        String url = extractUrl(getIntent());
        if (!url.equals("") && webView != null) {
            // If this is an intent, we can navigate to it directly
            webView.loadUrl(url);
            // Replacing the intent stops the same link from reloading on the next resume.
            setIntent(new Intent());
        }

        // Start checks
        checkSecurity();

        // Schedule the first run after 15 seconds
        handler.postDelayed(periodicCheckTask, 15000); // 15000 ms = 15 seconds
    }

    // Override onRequestPermissionsResult to handle the result of the permission
    // Accept permission if user was asked by the page
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 112) {
            // The request is granted only if results came back and RECORD_AUDIO is now actually
            // held.
            if (grantResults.length > 0
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                // Permission granted after request
                if (pendingPermissionRequest != null) {
                    pendingPermissionRequest.grant(new String[]{
                                                            PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                                                            PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                }
            } else {
                denyPendingPermissionRequest();
            }
            // Each page request is answered once.
            pendingPermissionRequest = null;
        }
    }

}
