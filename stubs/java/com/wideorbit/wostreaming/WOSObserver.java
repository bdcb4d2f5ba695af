// Stand-in for the WideOrbit streaming SDK's WOSObserver: receives the targeting query string.
package com.wideorbit.wostreaming;

public interface WOSObserver {
    void onWOSTargetingReady(String targeting);
}
