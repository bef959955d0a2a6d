/*
 * Launches the app from its launcher intent and follows the first start. It checks that the app's
 * Application class and crash handler are in place, and that the main activity shows its logo bar
 * and loads the portal. A launch screen is started for a result in front of the main activity.
 * That launch screen closes with RESULT_OK only after the main web view reports its first page
 * finished.
 */
package com.nokia.android.digitalassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;

import app.crash.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsPortalBehindLaunchScreenUntilFirstPageFinishes() {
        SecuredPhone.setUp();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MikaAndroidApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        MainActivity main = (MainActivity) SecuredPhone.start(SecuredPhone.launchIntent()).get();
        ActionBar bar = main.getSupportActionBar();
        assertTrue(bar.isShowing());
        AppCompatImageView logo = (AppCompatImageView) bar.getCustomView();
        // The logo's height is taken from a dimension resource rather than left to the image.
        assertEquals(main.getResources().getDimensionPixelSize(2131099732), logo.getLayoutParams().height);
        assertTrue(logo.getDrawable() != null);

        WebView webView = main.findViewById(R.id.web_view);
        assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());
        // The launch screen is started for a result, so its closing answer returns to the main
        // activity; no dialog may cover startup.
        ShadowActivity.IntentForResult launch = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LaunchScreenActivity.class.getName(), launch.intent.getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());

        // Starting the recorded intent creates the launch screen so it exists when completion is
        // signalled.
        ActivityController<Activity> launchScreen = SecuredPhone.start(launch.intent);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://portal.example/");
        // Idles the main looper so work queued when the page finished, such as delivering the
        // broadcast, runs before the launch screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launchScreen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(launchScreen.get()).getResultCode());
    }
}
