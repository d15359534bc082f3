// Stand-in for the Fabric crash-report SDK, which no registry here serves: it only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
        Log.i("Fabric", "with " + context.getClass().getSimpleName());
    }
}
