/*
 * Requests WideOrbit streaming targeting once, at construction, and keeps the result as a string
 * for callers of getWideOrbitParameters. Until the observer callback arrives, or if setup throws,
 * the getter returns an empty string.
 */
package com.lanritix.android.service;

import android.content.Context;
import android.util.Log;

import com.lanritix.audiostreaming.service.http.LanritixProperties;
import com.wideorbit.wostreaming.WOSObserver;
import com.wideorbit.wostreaming.WOSTargeting;

public class WideOrbitService implements WOSObserver {

    private String parameters;

    public WideOrbitService(Context context) {
        parameters = "";
        try {
            WOSTargeting targeting = new WOSTargeting(context, LanritixProperties.clientId, true, this);

            WOSTargeting.enableDebug(false);

            // kick it off
            targeting.execute();
        } catch (Exception ex) {
            Log.e("[WideOrbitService]", "WideOrbit params initialization failed with error", ex);
        }
    }

    @Override
    public void onWOSTargetingReady(String targeting) {
        // Drops the first character of the targeting string before storing it, and an empty string
        // would make substring throw. A later callback overwrites the earlier value.
        parameters = targeting.substring(1);
        Log.i("[WideOrbitService]", "Query parameters: " + parameters);
    }

    public String getWideOrbitParameters() {
        return parameters;
    }
}
