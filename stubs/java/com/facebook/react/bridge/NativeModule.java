// Stand-in for the React Native bridge (the host program, not rebuilt here): plain Java, only the members this module uses.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called by the host when it tears the module down. */
    void invalidate();
}
