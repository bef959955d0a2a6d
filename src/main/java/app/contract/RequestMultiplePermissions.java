/*
 * Implements a permission-request contract. An array of permission names goes out as an intent
 * extra under the request-permissions action, and the reply comes back as a map from each name to
 * whether it was granted. getSynchronousResult lets the caller skip the launch when the input is
 * empty or every permission is already held. parseResult pairs the returned name and grant arrays.
 * The Object-typed overrides cast their input to String[] and hand it to the typed methods.
 */
package app.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class RequestMultiplePermissions extends ResultContract {
    /**
     * Shared instance whose createIntent builds the intent for every contract instance.
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Takes the marker only so it can call the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The whole input array goes under the permissions extra, so an empty array still gives an
         * intent.
         */
        public final Intent createIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
            return intent;
        }
    }

    /**
     * The context is only null-checked, so the intent depends on input alone.
     */
    public final Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return companion.createIntent(input);
    }

    public final SynchronousResult getSynchronousResult(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // With no permissions asked there is nothing to launch, so the empty map answers at once.
        if (input.length == 0) {
            return new SynchronousResult(MapsKt.emptyMap());
        }
        // Only answer synchronously when every permission is already granted
        for (String permission : input) {
            // Any permission not yet granted means a launch is required. Null tells the caller no
            // synchronous answer exists.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        // Sizes the map for input.length entries with a floor of 16, so for a few permissions the
        // floor wins.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
        LinkedHashMap result = new LinkedHashMap(capacity);
        // Every value is true because the loop above returned null on any missing grant.
        // LinkedHashMap keeps the input order, and a duplicate name keeps a single key.
        for (String permission : input) {
            Pair pair = TuplesKt.to(permission, true);
            result.put(pair.getFirst(), pair.getSecond());
        }
        return new SynchronousResult(result);
    }

    @Override
    public Map parseResult(int resultCode, Intent intent) {
        // A cancelled or failed request gives the same result as a missing intent.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        // Both arrays are read from the returned intent, and if either extra is absent the empty
        // map below is returned.
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults != null && permissions != null) {
            Collection grantedList = new ArrayList(grantResults.length);
            for (int grantResult : grantResults) {
                // Only PERMISSION_GRANTED counts as granted. A denial such as PERMISSION_DENIED
                // becomes false.
                grantedList.add(grantResult == PackageManager.PERMISSION_GRANTED);
            }
            // zip stops at the shorter sequence, so names [A, B] with results [PERMISSION_GRANTED]
            // give {A=true} and B is left out. For a repeated name, toMap keeps the last value.
            return MapsKt.toMap(CollectionsKt.zip(ArraysKt.asIterable(permissions), grantedList));
        }
        return MapsKt.emptyMap();
    }

    @Override
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        // The input is cast to String[], so an input of any other type throws ClassCastException.
        return getSynchronousResult(context, (String[]) input);
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        return createIntent(context, (String[]) input);
    }
}
