// Stand-in for Firebase Performance's URLConnection wrapper (a monitoring service, not served
// here): it hands the connection back unmeasured.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    public static Object instrument(URLConnection connection) {
        return connection;
    }
}
