/*
 * Handles any uncaught exception by opening RuntimeErrorActivity in a new, cleared task and then
 * ending the whole process, so the app never carries on after a crash.
 */
package app.crash;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.nokia.android.digitalassistant.exceptionhandler.RuntimeErrorActivity;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Intent intent = new Intent(context, RuntimeErrorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
        // The error screen is requested before the process is killed, and System.exit(1) follows
        // in case execution gets past killProcess.
        Process.killProcess(Process.myPid());
        System.exit(1);
    }
}
