/*
 * Starts the app once by hand and prints what comes of it. SecuredPhone prepares the device first.
 * The launcher intent is used, or a view link for the url property when one is given, and the
 * activity it resolves to is started. The output covers the activity class, the action bar, the
 * web view state, the activities it started and any alert dialog. Nothing is asserted, so the
 * output must be read by eye.
 */
package com.nokia.android.digitalassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app as Android starts it, on a secured phone, and prints what the screen
 * shows. Run with `mvn test -Dtest=AppStart [-Durl=https://portal.example/...]`; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // Must run before any activity starts, since the app's security checks read the lock
        // screen, sensor and build values that setUp writes; without it the app puts up its lock
        // screen warning.
        SecuredPhone.setUp();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent intent = SecuredPhone.launchIntent();
        // Defaults to empty, and empty means a plain launcher start.
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // A link that no activity of the app accepts resolves to null; returning here keeps
            // SecuredPhone.start from dereferencing that null.
            if (intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()) == null) {
                System.out.println("No activity of the app handles " + url);
                return;
            }
        }
        System.out.println("Intent: " + intent);
        Activity activity = SecuredPhone.start(intent).get();
        // Runs what start posted to the main thread, so its effects show in what is printed next.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Activity: " + activity.getClass().getName());
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        if (bar != null) {
            View custom = bar.getCustomView();
            // The height is the raw layout value, so -1 or -2 mean MATCH_PARENT or WRAP_CONTENT,
            // not pixels.
            System.out.println("Action bar: " + (bar.isShowing() ? "shown" : "hidden") + ", custom view "
                    + (custom == null ? "none" : custom.getClass().getSimpleName() + " "
                    + custom.getLayoutParams().height + "px high"));
        }
        // Null when the started activity's layout has no web_view, and then the web view lines are
        // skipped.
        WebView webView = activity.findViewById(R.id.web_view);
        if (webView != null) {
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("Loading view: " + visibility(activity.findViewById(R.id.loading))
                    + ", WebView: " + visibility(webView));
        }
        Intent started;
        // Each call pops the oldest recorded start, so the loop lists every activity this one
        // started, in order, and leaves the queue empty.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("Started: " + started.getComponent().getClassName());
        }
        String dialog = SecuredPhone.shownDialog();
        System.out.println("Dialog: " + (dialog == null ? "none" : dialog));
    }

    /**
     * Only VISIBLE prints as visible; INVISIBLE and GONE both print as gone.
     */
    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "gone";
    }
}
