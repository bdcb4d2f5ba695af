package com.lanritix.audiostreaming.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanritix.audiostreaming.MediaPlaybackService;
import com.lanritix.audiostreaming.react.AudioStreamingPackage;
import com.lanritix.audiostreaming.service.http.LanritixProperties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays the host app's part under Robolectric and no more: the application, WorkManager as an
 * app's merged manifest would start it, the system's part of binding MediaPlaybackService, the
 * React context with its activity, and calls into the module the way the JS side makes them.
 */
public class ExampleHost {

    public final Application application = RuntimeEnvironment.getApplication();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(application);
    public final NativeModule module;

    /** Points the module at the API on this machine, e.g. "127.0.0.1:18089". */
    public ExampleHost(String apiHost) {
        LanritixProperties.scheme = "http";
        LanritixProperties.integrationsHost = apiHost;
        WorkManager.initialize(application, new Configuration.Builder().build());
        // The system's part: bindService reaches the service, created as the system would.
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MediaPlaybackService.class), service.onBind(new Intent()));
        reactContext.setCurrentActivity(activity);
        module = new AudioStreamingPackage(null, "1000696").createNativeModules(reactContext).get(0);
    }

    /** Waits in real time while the main looper runs what the module and the player post to it. */
    public static void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Calls the module's @ReactMethod of that name with JSON-like arguments (maps, lists, numbers,
     * strings, booleans); a Promise parameter is answered here. Returns what the promise got, or
     * null for a method without one.
     */
    public Object call(String name, List<?> args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            HostPromise promise = null;
            Iterator<?> given = args.iterator();
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = promise = new HostPromise();
                } else {
                    values[i] = toJs(given.next(), types[i]);
                }
            }
            method.invoke(module, values);
            waitMs(50);
            return promise == null ? null : promise.settled;
        }
        throw new NoSuchMethodException(name);
    }

    private static Object toJs(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class) return number.intValue();
            if (type == float.class) return number.floatValue();
            return number.doubleValue();
        }
        if (value instanceof Map) {
            WritableNativeMap map = new WritableNativeMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object item = entry.getValue();
                String key = (String) entry.getKey();
                if (item == null) map.putNull(key);
                else if (item instanceof Boolean) map.putBoolean(key, (Boolean) item);
                else if (item instanceof Number) map.putDouble(key, ((Number) item).doubleValue());
                else if (item instanceof String) map.putString(key, (String) item);
                else if (item instanceof Map) map.putMap(key, (ReadableMap) toJs(item, ReadableMap.class));
                else map.putArray(key, (ReadableArray) toJs(item, ReadableArray.class));
            }
            return map;
        }
        if (value instanceof List) {
            WritableNativeArray array = new WritableNativeArray();
            for (Object item : (List<?>) value) {
                if (item == null) array.pushNull();
                else if (item instanceof Boolean) array.pushBoolean((Boolean) item);
                else if (item instanceof Number) array.pushDouble(((Number) item).doubleValue());
                else if (item instanceof String) array.pushString((String) item);
                else if (item instanceof Map) array.pushMap((ReadableMap) toJs(item, ReadableMap.class));
                else array.pushArray((ReadableArray) toJs(item, ReadableArray.class));
            }
            return array;
        }
        return value;
    }

    /** The JS side's promise: keeps what it was settled with, a value or the rejection's error. */
    public static class HostPromise implements Promise {
        public Object settled;

        @Override
        public void resolve(Object value) {
            settled = value;
        }

        @Override
        public void reject(Throwable throwable) {
            settled = throwable;
        }

        @Override
        public void reject(String code, Throwable throwable) {
            settled = throwable;
        }
    }
}
