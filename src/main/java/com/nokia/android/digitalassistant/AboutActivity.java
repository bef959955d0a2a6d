/*
 * Shows the about screen with an up button and fills one text view with the version string
 * formatted into a template.
 */
package com.nokia.android.digitalassistant;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Enable back in the toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView aboutNumberText = findViewById(R.id.about_number_text);

        // about_version is passed as the format argument of about_number.
        aboutNumberText.setText(getString(R.string.about_number, getString(R.string.about_version)));
    }

}
