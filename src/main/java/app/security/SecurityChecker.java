/*
 * Runs a fixed series of device and app integrity probes and reports the first one that fires as a
 * SecurityCheckResult with a code from CODE_001_ISSUE to CODE_006_ISSUE. check calls the private
 * probes in order: debuggable app or attached debugger, fridaserver service process, hook frames
 * on the stack, listed packages installed, test-keys build tag, then emulator signs. Once a probe
 * returns true the later ones do not run. isDeviceSecure is a separate static lock-screen query
 * that check does not call.
 */
package app.security;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

public class SecurityChecker {

    public SecurityCheckResult check(Context context) {
        if (isDebuggable(context)) {
            return new SecurityCheckResult(true, "CODE_001_ISSUE");
        } else if (hasFridaServer(context)) {
            return new SecurityCheckResult(true, "CODE_002_ISSUE");
        } else if (hasXposedHook()) {
            return new SecurityCheckResult(true, "CODE_003_ISSUE");
        } else if (hasRootPackage(context)) {
            return new SecurityCheckResult(true, "CODE_004_ISSUE");
        } else if (hasTestKeys()) {
            return new SecurityCheckResult(true, "CODE_005_ISSUE");
        } else if (isEmulator(context)) {
            return new SecurityCheckResult(true, "CODE_006_ISSUE");
        }
        // When no probe fired, issueDetected is false and the message is an empty string rather
        // than null.
        return new SecurityCheckResult(false, "");
    }

    private boolean hasTestKeys() {
        final String buildTags = Build.TAGS;
        return buildTags.contains("test-keys");
    }

    private boolean isDebuggable(Context app) {
        final ApplicationInfo appInfo = app.getApplicationContext().getApplicationInfo();
        // Either the debuggable flag in the app's ApplicationInfo or a debugger attached at this
        // moment is enough.
        return (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) || Debug.isDebuggerConnected();
    }

    public static boolean isDeviceSecure(Context activityContext) {
        final KeyguardManager keyguardManager = (KeyguardManager) activityContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            return keyguardManager.isKeyguardSecure();
        }
        // A missing KeyguardManager is reported as secure, so only an explicit false from
        // isKeyguardSecure reports an unprotected device.
        return true;
    }

    private boolean hasRootPackage(Context app) {
        // Installed applications are checked first and installed packages second, both by exact
        // package name against ROOT_PACKAGES; the second pass runs only when the first finds
        // nothing.
        return app.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA).stream().anyMatch(SecurityChecker::isRootApplication) || app.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA).stream().anyMatch(SecurityChecker::isRootPackage);
    }

    private boolean hasFridaServer(Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // At most 300 running services are checked. A null list or a missing ActivityManager
        // counts as no hit.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(300);
        if (services != null) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).process.contains("fridaserver")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isEmulator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Any single sign is enough: operator name "android" ignoring case, "generic" in the
        // fingerprint, "sdk" or "SDK" in the product, a null ANDROID_ID, or an empty sensor list.
        // Evaluation stops at the first true term.
        return (telephonyManager != null && telephonyManager.getNetworkOperatorName().equalsIgnoreCase("android")) ||
                Build.FINGERPRINT.contains("generic") ||
                Build.PRODUCT.contains("sdk") ||
                Build.PRODUCT.contains("SDK") ||
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null ||
                isEmulatorSensor(context);
    }

    // A device that reports no sensors at all is treated as an emulator
    private boolean isEmulatorSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            List sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
            // Only an empty list from a present SensorManager counts; a missing manager counts as
            // a real device.
            return sensorList.isEmpty();
        }
        return false;
    }

    // Looks for hooking frameworks in the current call stack
    private boolean hasXposedHook() {
        try {
            // Throwing and catching at once only captures the current thread's stack trace for
            // scanning.
            throw new Exception();
        } catch (Exception e) {
            int counter = 0;
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                // One ZygoteInit frame is not enough; the second one returns true. Each listed
                // class and method pair below also returns true on its first match.
                if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    counter++;
                    if (counter == 2) return true;
                }
                if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2") && stackTraceElement.getMethodName().equals("invoked")) {
                    return true;
                }
                if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("main")) {
                    return true;
                }
                if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge") && stackTraceElement.getMethodName().equals("handleHookedMethod")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isRootPackage(final PackageInfo packageInfo) {
        final String packageName = packageInfo.packageName;
        return ROOT_PACKAGES.contains(packageName);
    }

    /**
     * This and isRootPackage apply the same name test, so each stream in hasRootPackage can use a
     * method reference.
     */
    private static boolean isRootApplication(final ApplicationInfo applicationInfo) {
        final String packageName = applicationInfo.packageName;
        return ROOT_PACKAGES.contains(packageName);
    }

    /**
     * Matched by exact string equality; a name added here is checked in both passes of
     * hasRootPackage.
     */
    private static final List ROOT_PACKAGES = Arrays.asList("de.robv.android.xposed.installer", "com.saurik.substrate", "com.devadvance.rootcloak", "com.devadvance.rootcloak2", "com.devadvance.rootcloakplus", "eu.chainfire.supersu", "eu.noshufou.android.su", "com.topjohnwu.magisk", "com.thirdparty.superuser");
}
