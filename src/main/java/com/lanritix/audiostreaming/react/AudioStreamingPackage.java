/*
 * Registers the audio streaming native module with React Native and supplies no view managers.
 */
package com.lanritix.audiostreaming.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanritix.audiostreaming.utils.DeviceSettingsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioStreamingPackage implements ReactPackage {
    private Class<?> clsActivity;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new list holding one fresh AudioStreamingModule for the given React
        // context.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AudioStreamingModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    /**
     * Besides storing the activity class, the constructor writes the build number into the static
     * DeviceSettingsService, so the value is set before React asks for modules.
     */
    public AudioStreamingPackage(Class<?> clsActivity, String buildNumber) {
        this.clsActivity = clsActivity;
        DeviceSettingsService.setBuildNumber(buildNumber);
    }
}
