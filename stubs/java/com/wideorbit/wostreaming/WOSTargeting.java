// Stand-in for the WideOrbit streaming SDK's WOSTargeting: execute() hands the observer, on the main
// looper, a targeting query string made from the client id; no device data is collected.
package com.wideorbit.wostreaming;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class WOSTargeting {
    private static boolean debug;
    private final String clientId;
    private final WOSObserver observer;

    public WOSTargeting(Context context, String clientId, boolean enabled, WOSObserver observer) {
        this.clientId = clientId;
        this.observer = observer;
    }

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public void execute() {
        String targeting = "&clientId=" + Uri.encode(clientId);
        if (debug) {
            Log.d("WOSTargeting", targeting);
        }
        new Handler(Looper.getMainLooper()).post(() -> observer.onWOSTargetingReady(targeting));
    }
}
