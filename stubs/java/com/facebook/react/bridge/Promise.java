// Stand-in for the React Native bridge (the host program, not rebuilt here): plain Java, only the members this module uses.
package com.facebook.react.bridge;

/** The JS side's promise for one module call: settled once, by resolve or reject. */
public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

}
