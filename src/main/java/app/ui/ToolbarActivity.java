package app.ui;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.app.a_2;
import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.r_2;

public abstract class ToolbarActivity extends c_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logo image shown as the action bar's custom view
        final r_2 imageView = new r_2(getApplicationContext());
        imageView.setImageResource(2131165401);
        // Width wraps the image; height comes from a dimension resource, and the view is centred
        // in the bar.
        final a_2.a_3 layoutParams = new a_2.a_3(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                getApplicationContext().getResources().getDimensionPixelSize(2131099732),
                Gravity.CENTER);

        // When i0() returns null, nothing is styled. Otherwise the background and custom view are
        // set before the DISPLAY_SHOW_CUSTOM flag is passed.
        if (i0() != null) {
            i0().s(new ColorDrawable(Color.rgb(255, 255, 255)));
            i0().t(imageView, layoutParams);
            i0().v(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }
}
