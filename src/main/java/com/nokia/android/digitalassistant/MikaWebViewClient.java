package com.nokia.android.digitalassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import app.callback.LoadCallback;
import app.dialog.AlertHelper;
import app.security.UrlUtils;

import java.net.HttpURLConnection;

/**
 * Keeps allowed https navigation inside the WebView, opens other https links in Custom Tabs, and
 * reports loading state to the LoadCallback.
 */
class MikaWebViewClient extends WebViewClient {

    private final LoadCallback listener;
    private final Context context;
    /**
     * Set on finish and reset on start, so onPageCommitVisible repeats completion only after
     * onPageFinished.
     */
    private boolean pageFinished = false;

    MikaWebViewClient(Context context, LoadCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    // Handle a loading failure and call the failure callback
    private void handleLoadError(WebView view, String url, int statusCode) {
        // statusCode is either a negative WebViewClient ERROR_ constant or an HTTP status, such as
        // 401.
        switch (statusCode) {
            case ERROR_CONNECT:
            case ERROR_PROXY_AUTHENTICATION:
                AlertHelper.showMessageDialog(context,
                        context.getString(R.string.msg_cannot_connect_title),
                        context.getString(R.string.msg_cannot_connect));
                // Only the exact root URL, compared case-insensitively, is replaced with a blank
                // page.
                if (url.equalsIgnoreCase("https://portal.example/")) {
                    // Load a blank page when the main page cannot be reached
                    view.loadUrl("about:blank");
                }
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case ERROR_UNKNOWN:
                // Do nothing
                break;
            default:
                AlertHelper.showMessageDialog(context,
                        context.getString(R.string.msg_error_title),
                        context.getString(R.string.msg_load_failed));
        }

        // Reached on every error path, including the silent ones, so the launch screen still
        // closes.
        listener.onFailure(url);
    }

    // Check if the URL is allowed and should be loaded in the WebView
    private boolean isAllowedUrl(String url) {
        // A match against any one rule allows the URL.
        return UrlUtils.isDownloadUrl(url) ||
                UrlUtils.isSsoUrl(url) ||
                UrlUtils.isExtraFedUrl(url) ||
                UrlUtils.isMicrosoftLoginUrl(url) ||
                url.startsWith("https://portal.example/");
    }

    // Handle the URL based on its content and open it using CCT if it is not allowed
    private boolean handleUrl(String url) {
        // Check if the URL starts with "https", otherwise block it
        if (url.startsWith("https")) {
            // Check if the URL is allowed, otherwise open it using CCT
            if (!isAllowedUrl(url)) {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                                                            .build();
                customTabsIntent.launchUrl(context, Uri.parse(url));
                // Returning true cancels the navigation in the WebView.
                return true; // Return true to indicate that we are handling the URL
            }
        } else {
            Toast.makeText(context, "Loading of insecure URL blocked!", Toast.LENGTH_LONG).show();
            // Any non-https URL, such as http, is blocked with a toast.
            return true; // Do not load the insecure URL
        }
        return false; // The URL is allowed and will be loaded in the WebView
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // This can arrive after onPageFinished. It repeats completion only in that case.
        if (pageFinished) {
            listener.onLoadingChanged(false);
            listener.onComplete();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        pageFinished = true;
        // Hide the loading view once the page has finished loading
        listener.onLoadingChanged(false);
        // Notify the listener that the loading is complete
        listener.onComplete();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageFinished = false;
        // Show the loading view when the page starts loading
        listener.onLoadingChanged(true);
    }

    // onReceivedError override to handle errors and notify the listener
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Notify the listener about the failure and pass the URL of the request. Errors from
        // subresources are ignored, as for HTTP errors.
        if (request.isForMainFrame()) {
            handleLoadError(view, request.getUrl().toString(), error.getErrorCode());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Get the URL of the failed request
        String url = request.getUrl().toString();
        // HTTP errors from subresources are ignored.
        if (request.isForMainFrame()) {
            handleLoadError(view, url, errorResponse.getStatusCode());
        }
    }

    // shouldOverrideUrlLoading override to decide whether the URL should be loaded in the WebView
    // or opened in a new browser window using CCT
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Called only for navigations. true stops the WebView from loading the URL itself.
        return handleUrl(url);
    }
}
