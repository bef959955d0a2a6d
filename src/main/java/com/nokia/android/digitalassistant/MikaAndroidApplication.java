/*
 * Makes a CrashHandler, given this application, the default handler for uncaught exceptions at
 * startup.
 */
package com.nokia.android.digitalassistant;

import android.app.Application;

import app.crash.CrashHandler;

public class MikaAndroidApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }
}
