/*
 * Base contract that takes and returns plain Object values, so each subclass casts to its own
 * types. By default it offers no synchronous result.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultContract extends ActivityResultContract<Object, Object> {
    abstract public Intent createIntent(Context context,
                                        Object input);

    public SynchronousResult getSynchronousResult(Context context,
                                                  Object input) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Null tells the caller to launch the intent to get a result.
        return null;
    }

    public abstract Object parseResult(int resultCode, Intent intent);
}
