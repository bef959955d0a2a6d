/*
 * Tests the app's device security: the warning dialogs MainActivity shows and the web data it
 * wipes, the 15 second repeat of the checks, and the lifetime of the FridaDetector thread. It also
 * covers the exit paths of the fatal dialog and of the crash handler, and SecurityChecker's result
 * codes and their order. Most tests call SecuredPhone.setUp to start from a device that passes
 * every check, then break one condition. Tests that skip setUp get an insecure lock screen on
 * purpose. Exits are caught with ExitTrap, and the native checks are driven with real sockets and
 * memory mapped files on the machine running the tests.
 */
package com.nokia.android.digitalassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.TextView;

import app.security.SecurityCheckResult;
import app.security.SecurityChecker;

import com.nokia.android.digitalassistant.exceptionhandler.RuntimeErrorActivity;

import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * Fixed start of the message for a failed check; the tests append the issue code to it.
     */
    private static final String TECHNICAL = "The app cannot run on this device because of a technical problem: ";

    /**
     * Does not call setUp, so callers that want a passing device must call it first.
     */
    private static ActivityController<MainActivity> startMain() {
        return SecuredPhone.start(SecuredPhone.launchIntent());
    }

    /**
     * The app wipes cache, history and portal cookies whenever it warns; tests set a session
     * cookie beforehand so the wipe can be seen.
     */
    private static void assertWebDataCleared(MainActivity main) {
        WebView webView = main.findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie("https://portal.example/"));
    }

    /**
     * Without setUp the lock screen is not secure, so the lock screen warning appears at once on
     * start.
     */
    @Test
    public void resumeWithoutScreenLockShowsPinDialogAndClearsWebData() {
        CookieManager.getInstance().setCookie("https://portal.example/", "session=1");
        MainActivity main = startMain().get();
        assertEquals("Security warning: " + main.getString(R.string.warn_device_pincode_disable_message), SecuredPhone.shownDialog());
        assertWebDataCleared(main);
    }

    @Test
    public void nativeCheckShowsTechnicalProblemWithItsCode() throws Exception {
        SecuredPhone.setUp();
        CookieManager.getInstance().setCookie("https://portal.example/", "session=1");
        MainActivity main = null;
        // While a loopback listener is open on this port, the native check reports CODE_007_ISSUE.
        try (ServerSocket fridaServer = new ServerSocket(27042, 1, InetAddress.getLoopbackAddress())) {
            main = startMain().get();
            assertEquals("Security warning: " + TECHNICAL + "CODE_007_ISSUE", SecuredPhone.shownDialog());
            assertWebDataCleared(main);
        } finally {
            // In finally so it runs even when an assertion fails, and only when the activity was
            // created.
            if (main != null) main.stopFrida();
        }
    }

    @Test
    public void javaCheckShowsTechnicalProblemWithItsCode() {
        SecuredPhone.setUp();
        // Only the build tags are changed, and the Java check alone reports CODE_005_ISSUE.
        ShadowBuild.setTags("test-keys");
        startMain();
        assertEquals("Security warning: " + TECHNICAL + "CODE_005_ISSUE", SecuredPhone.shownDialog());
    }

    @Test
    public void checksRepeatEvery15SecondsUntilPause() {
        SecuredPhone.setUp();
        ActivityController<MainActivity> controller = startMain();
        assertNull(SecuredPhone.shownDialog());
        KeyguardManager keyguard = (KeyguardManager) controller.get().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(false);
        // Taking the lock away after start shows nothing until the next check: nothing at 14
        // seconds, the warning at 15.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertNull(SecuredPhone.shownDialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(SecuredPhone.shownDialog().endsWith(controller.get().getString(R.string.warn_device_pincode_disable_message)));

        ShadowDialog.getLatestDialog().dismiss();
        // After the dialog is dismissed and the activity paused, a full minute brings no new
        // dialog, so the repeating checks stop on pause.
        controller.pause();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static boolean detectorRunning() throws Exception {
        // Lists this process's threads by their comm names; where /proc is absent listFiles
        // returns null and the loop throws.
        File[] tasks = new File("/proc/self/task").listFiles();
        for (File task : tasks) {
            File comm = new File(task, "comm");
            if (comm.exists() && Files.readString(comm.toPath()).trim().equals("FridaDetector")) return true;
        }
        return false;
    }

    @Test
    public void fridaDetectorRunsFromCreateToDestroy() throws Exception {
        SecuredPhone.setUp();
        // Destroyed right after start leaves no detector thread behind; a started activity has one
        // until it is paused, stopped and destroyed.
        startMain().destroy();
        assertFalse(detectorRunning());
        ActivityController<MainActivity> controller = startMain();
        assertTrue(detectorRunning());
        controller.pause().stop().destroy();
        assertFalse(detectorRunning());
    }

    /** Exits are recorded and turned into a SecurityException, so the test JVM keeps running. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * Synchronized because exits can come from a thread other than the test's, as in the crash
         * handler test.
         */
        final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());

        /**
         * Allows every other permission, including removing this manager again in finally.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            statuses.add(status);
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * Without setUp the lock screen warning shows; it cannot be cancelled by back or by touching
     * outside, so its button is the only way out.
     */
    @Test
    public void fatalDialogCannotBeDismissedAndItsButtonEndsTheApp() {
        startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        TextView button = dialog.findViewById(android.R.id.button1);
        // The button text is compared with the app string at this resource id.
        assertEquals(RuntimeEnvironment.getApplication().getString(2131886161), button.getText().toString());
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if the click ended neither in an exit nor in the SecurityException the
            // trap throws.
            fail("the app kept running");
        } catch (SecurityException expected) {
            // The button requests exit status -1, and only once.
            assertEquals(List.of(-1), trap.statuses);
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void uncaughtExceptionOpensRuntimeErrorActivityAndEndsProcess() throws Exception {
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            // The exception reaches the uncaught handler on this worker thread; the trap turns its
            // exit into an exception there, so join returns normally.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            worker.start();
            worker.join();
        } finally {
            System.setSecurityManager(null);
        }
        // The handler exits with status 1, kills its own process, and starts RuntimeErrorActivity
        // in a new, cleared task.
        assertEquals(List.of(1), trap.statuses);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RuntimeErrorActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started.getFlags() & flags);
        RuntimeErrorActivity screen = (RuntimeErrorActivity) SecuredPhone.start(started).get();
        // The message is the first child of the content view, taken from the inflated layout.
        TextView message = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.runtime_error_message), message.getText().toString());
    }

    private static String check() {
        SecurityCheckResult result = new SecurityChecker().check(RuntimeEnvironment.getApplication());
        // Holds the rule that an issue is flagged exactly when its message is non-empty; an empty
        // message means the device passed.
        assertEquals(!result.getIssueMsg().isEmpty(), result.isIssueDetected());
        return result.getIssueMsg();
    }

    @Test
    public void securityCheckerReportsTheFirstHitInOrder() {
        Context app = SecuredPhone.setUp();
        assertEquals("", check());

        // Test keys plus a debuggable app give CODE_001_ISSUE, so the debuggable check ranks above
        // the test keys one.
        ShadowBuild.setTags("test-keys");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("CODE_001_ISSUE", check());
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;

        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        // A running service with this process name gives CODE_002_ISSUE while test keys are still
        // set, so it also ranks above CODE_005_ISSUE.
        service.process = "re.fridaserver:remote";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(service));
        assertEquals("CODE_002_ISSUE", check());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of());

        assertEquals("CODE_003_ISSUE", XposedBridge.main(app).getIssueMsg());

        // Test keys are never reset, so CODE_005_ISSUE here shows that a package merely starting
        // with the watched name is not matched; the exact name then gives CODE_004_ISSUE, which
        // ranks higher.
        PackageInfo lookalike = new PackageInfo();
        lookalike.packageName = "com.topjohnwu.magisk.helper";
        shadowOf(app.getPackageManager()).installPackage(lookalike);
        assertEquals("CODE_005_ISSUE", check());
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        assertEquals("CODE_004_ISSUE", check());
    }

    @Test
    public void anyEmulatorSignReportsCode006() {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each entry breaks exactly one value that setUp sets, and any one of them alone must give
        // CODE_006_ISSUE. The product is matched without regard to case, and a null ANDROID_ID
        // counts as a sign too.
        Runnable[] signs = {
                () -> shadowOf(telephony).setNetworkOperatorName("Android"),
                () -> ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/AP3A/1:user/release-keys"),
                () -> ShadowBuild.setProduct("sdk_phone"),
                () -> ShadowBuild.setProduct("SDK_PHONE"),
                () -> Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null),
                () -> {
                    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
                    for (Sensor sensor : sensors.getSensorList(Sensor.TYPE_ALL)) shadowOf(sensors).removeSensor(sensor);
                },
        };
        for (Runnable sign : signs) {
            SecuredPhone.setUp();
            // setUp leaves the operator name alone, so the first sign's change is undone here
            // before each check on a clean device.
            shadowOf(telephony).setNetworkOperatorName("Carrier");
            assertEquals("", check());
            sign.run();
            assertEquals("CODE_006_ISSUE", check());
        }
    }

    @Test
    public void deviceCountsAsSecureWithoutKeyguardService() {
        // With no keyguard service the device counts as secure, while the plain application, whose
        // lock screen is not secure, does not.
        Context noKeyguard = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                return Context.KEYGUARD_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        assertTrue(SecurityChecker.isDeviceSecure(noKeyguard));
        assertFalse(SecurityChecker.isDeviceSecure(RuntimeEnvironment.getApplication()));
    }

    /** Maps a file of the given name into this process, as a loaded library would be. */
    private static boolean detectedWhileMapped(String fileName, java.util.function.BooleanSupplier check) throws Exception {
        // Creates a 4096 byte file with the given name and maps it read-only; the mapping outlives
        // the closed file.
        File file = new File(Files.createTempDirectory("maps").toFile(), fileName);
        Files.write(file.toPath(), new byte[4096]);
        MappedByteBuffer mapped;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            mapped = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, 4096);
        }
        boolean detected = check.getAsBoolean();
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        ((sun.misc.Unsafe) unsafeField.get(null)).invokeCleaner(mapped);
        return detected;
    }

    @Test
    public void nativeChecksAnswerFromTheRunningSystem() throws Exception {
        SecuredPhone.setUp();
        MainActivity main = startMain().get();
        main.stopFrida();
        // Each native check turns false again once its trigger is gone, so it reads the current
        // state on every call instead of remembering a hit.
        assertFalse(main.isFridaDetectedNative());
        assertTrue(detectedWhileMapped("frida-agent-64.so", main::isFridaDetectedNative));
        assertFalse(main.isFridaDetectedNative());
        try (ServerSocket fridaServer = new ServerSocket(27042, 1, InetAddress.getLoopbackAddress())) {
            assertTrue(main.isFridaDetectedNative());
        }
        assertFalse(main.isFridaDetectedNative());

        assertFalse(main.isSubstrateXposedLoadedNative());
        assertTrue(detectedWhileMapped("libsubstrate.so", main::isSubstrateXposedLoadedNative));
        assertFalse(main.isSubstrateXposedLoadedNative());

        boolean suOnPath = false;
        // The expected answer follows whether any directory on PATH holds an executable su, since
        // that is what isSuExistsNative finds here.
        for (String dir : System.getenv("PATH").split(":")) suOnPath |= new File(dir, "su").canExecute();
        assertEquals(suOnPath, main.isSuExistsNative());
        // These machines have none of Android's system paths.
        assertFalse(main.isFoundSuBinaryNative());
        assertFalse(main.isFoundWrongPathPermissionNative());
        assertFalse(main.isSuperuserAccessibleNative());
    }
}
