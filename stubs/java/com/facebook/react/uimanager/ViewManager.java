// Stand-in for the React Native bridge (the host program, not rebuilt here): plain Java, only the members this module uses.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
