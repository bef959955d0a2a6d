/*
 * Holds the device setup and activity start shared by AppStart and the tests. setUp writes the
 * lock screen, sensor, ANDROID_ID and build values that the app's security checks accept. start
 * resolves an intent and runs the matched activity up to resumed, and shownDialog reads back the
 * alert the app displays. Every method works on Robolectric's current application, so all state
 * lives in that per-test environment. setUp has to run before start whenever no security warning
 * is wanted.
 */
package com.nokia.android.digitalassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Sets Robolectric's device up as an ordinary secured phone, and starts activities on it as
 * Android does. Used by the start (AppStart) and the tests.
 */
final class SecuredPhone {
    /**
     * Only static helpers; never instantiated.
     */
    private SecuredPhone() {
    }

    /**
     * Each value written here clears one check: SecurityTest shows that test keys alone give
     * CODE_005_ISSUE, and that a missing ANDROID_ID, no sensors or an emulator style product or
     * fingerprint each give CODE_006_ISSUE. The context is returned so callers can change single
     * values afterwards.
     */
    static Context setUp() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c3e2f8a9b0c47");
        ShadowBuild.setTags("release-keys");
        ShadowBuild.setProduct("phone");
        ShadowBuild.setFingerprint("vendor/phone/device:15/AP3A/1:user/release-keys");
        return app;
    }

    /** Starts the activity that the intent resolves to, through create, start and resume. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        try {
            // resolveActivity returns null for an intent no activity accepts, and this line then
            // throws; the class is loaded by name, and a caller asking for the wrong T fails with
            // a ClassCastException where it uses the activity.
            Class<T> activity = (Class<T>) Class.forName(
                    intent.resolveActivity(app.getPackageManager()).getClassName());
            // setup runs create, start, post create, resume and makes the activity visible, so
            // checks run on resume have already happened when this returns.
            return Robolectric.buildActivity(activity, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The package's launch intent, as the launcher sends it. */
    static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // Null when the package has no launcher activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Title and message of the AppCompat alert dialog on screen, or null when none shows. */
    static String shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, which counts as none showing.
        if (dialog == null || !dialog.isShowing()) return null;
        // Expects AppCompat's alert layout; a dialog without a title view makes the next lines
        // throw.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + ": " + message.getText();
    }
}
