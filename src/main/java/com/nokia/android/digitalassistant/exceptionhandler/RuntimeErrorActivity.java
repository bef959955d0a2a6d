/*
 * Shows a fixed error screen: onCreate only inflates activity_runtime_error, so all the text the
 * user sees comes from that layout.
 */
package com.nokia.android.digitalassistant.exceptionhandler;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.nokia.android.digitalassistant.R;

/**
 * Opened by CrashHandler after an uncaught exception; tells the user the app stopped.
 */
public class RuntimeErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_runtime_error);
    }
}
