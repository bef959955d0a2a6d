/*
 * Contract that launches whatever intent it is given and wraps the returned code and data in an
 * ActivityResult without reading them.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StartActivityForResult extends ResultContract {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public Intent createIntent(Context context, Intent input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // The input intent is returned as it is, so the caller builds the full intent.
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        // Object input is cast to Intent. Since getSynchronousResult is inherited and returns
        // null, every call is launched.
        return createIntent(context, (Intent) input);
    }
}
