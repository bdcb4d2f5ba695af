// Stand-in for the React Native bridge (the host program, not rebuilt here): plain Java, only the members this module uses.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableType getType(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);
}
