/*
 * Splash screen that stays up until a broadcast with the launch-finished action arrives, then ends
 * with RESULT_OK. Pressing back ends it with code 2020 instead. The receiver is registered in
 * onCreate and unregistered in onDestroy, so it lives exactly as long as the activity.
 */
package com.nokia.android.digitalassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class LaunchScreenActivity extends AppCompatActivity {

    /**
     * Registered as not exported, so only broadcasts from this app reach it, and MainActivity's
     * sender sets this package on its intent.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to this action, and this check repeats it before
            // finishing.
            if (intent.getAction().equals("com.example.portal.LAUNCH_ACTIVITY_FINNISH_BROADCAST_ACTION")) {
                LaunchScreenActivity.this.setResult(Activity.RESULT_OK);
                LaunchScreenActivity.this.finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // return 2020 to indicate back press
        setResult(2020);
        // MainActivity finishes itself when it sees 2020, so back here closes the app.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen);

        // We want to receive a broadcast when startup is finished
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("com.example.portal.LAUNCH_ACTIVITY_FINNISH_BROADCAST_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clean receiver
        unregisterReceiver(finishReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0); // don't animate close
    }

}
