/*
 * Lets a test run the security checks with this class's frame on the call stack, returning their
 * result unchanged.
 */
package de.robv.android.xposed;

import android.content.Context;

import app.security.SecurityCheckResult;
import app.security.SecurityChecker;

/** Puts a frame of the hooking framework's name on the stack while the checks run. */
public final class XposedBridge {
    private XposedBridge() {
    }

    public static SecurityCheckResult main(Context context) {
        return new SecurityChecker().check(context);
    }
}
