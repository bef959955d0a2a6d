package app.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

public abstract class ToolbarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logo image shown as the action bar's custom view
        final AppCompatImageView imageView = new AppCompatImageView(getApplicationContext());
        imageView.setImageResource(2131165401);
        // Width wraps the image; height comes from a dimension resource, and the view is centred
        // in the bar.
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                getApplicationContext().getResources().getDimensionPixelSize(2131099732),
                Gravity.CENTER);

        // When getSupportActionBar() returns null, nothing is styled. Otherwise the background and custom view are
        // set before the DISPLAY_SHOW_CUSTOM flag is passed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            getSupportActionBar().setCustomView(imageView, layoutParams);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }
}
