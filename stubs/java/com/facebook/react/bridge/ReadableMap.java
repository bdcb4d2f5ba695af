// Stand-in for the React Native bridge (the host program, not rebuilt here): plain Java, only the members this module uses.
package com.facebook.react.bridge;

public interface ReadableMap {

    ReadableType getType(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableMapKeySetIterator keySetIterator();
}
