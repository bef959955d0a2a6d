package app.contract;

import android.content.Context;
import android.content.Intent;

import y0.i_2;

/**
 * Maps an input to an Intent and the activity result back to an output. Returning a
 * SynchronousResult lets a caller skip launching.
 */
public abstract class ResultContract {
    abstract public Intent createIntent(Context context,
                                        Object input);

    /**
     * Returning null means no answer is available without launching the intent.
     */
    public SynchronousResult getSynchronousResult(Context context,
                                                  Object input) {
        i_2.e(context, "context");
        return null;
    }

    public abstract Object parseResult(int resultCode, Intent intent);

    public static final class SynchronousResult {
        private final Object value;

        public SynchronousResult(Object value) {
            this.value = value;
        }

        public final Object getValue() {
            return value;
        }
    }
}
