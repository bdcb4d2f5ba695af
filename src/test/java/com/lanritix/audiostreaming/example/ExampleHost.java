package com.lanritix.audiostreaming.example;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.exoplayer2.Player;
import com.lanritix.android.Ads.Interstitial;
import com.lanritix.android.Ads.Rewarded;
import com.lanritix.android.service.WideOrbitService;
import com.lanritix.audiostreaming.MediaPlaybackService;
import com.lanritix.audiostreaming.react.AudioStreamingPackage;
import com.lanritix.audiostreaming.service.http.LanritixProperties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Plays the host app's part under Robolectric and no more: the application, WorkManager as an
 * app's merged manifest would start it, the system's part of binding MediaPlaybackService, the
 * React context with its activity, and calls into the module the way the JS side makes them.
 * The device's part is played too, as far as Robolectric lacks it: an MP3 decoder, an audio output
 * that plays in real time, and the system's media session service that hands a controller's
 * transport commands and metadata between a session and its controllers. Runs with
 * {@code @Config(shadows = {HostAudioTrack, HostMediaSession, HostMediaController, HostTransportControls})}.
 */
public class ExampleHost {

    public final Application application = RuntimeEnvironment.getApplication();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(application);
    public final NativeModule module;
    private final ExecutorService nativeModulesThread = Executors.newSingleThreadExecutor();

    /** Points the module at the API on this machine, e.g. "127.0.0.1:18089". */
    public ExampleHost(String apiHost) {
        addMp3Decoder();
        // A device's media volume is up; Robolectric starts the music stream at 0, which the
        // module's watchdog takes for a muted radio and pauses it.
        application.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        LanritixProperties.scheme = "http";
        LanritixProperties.integrationsHost = apiHost;
        startWorkManager();
        // The system's part: bindService reaches the service, created as the system would.
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MediaPlaybackService.class), service.onBind(new Intent()));
        reactContext.setCurrentActivity(activity);
        module = new AudioStreamingPackage(null, "1000696").createNativeModules(reactContext).get(0);
    }

    /** As an app's merged manifest would; a host is a new app process, so any earlier one is dropped. */
    public static void startWorkManager() {
        try {
            WorkManagerImpl.setDelegate(null);
            Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }

    /**
     * A decoder for "audio/mpeg" that turns each MP3 frame into as much silent 16-bit PCM as the
     * frame holds samples, so that the audio lasts as long as the file.
     */
    private static void addMp3Decoder() {
        String name = "host.mp3.decoder";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024, (in, out) -> {
            if (in.remaining() < 4) {
                in.position(in.limit());
                return;
            }
            int header1 = in.get(in.position() + 1) & 0xFF;
            int header3 = in.get(in.position() + 3) & 0xFF;
            int version = (header1 >> 3) & 3;
            int layer = (header1 >> 1) & 3;
            int samples = layer == 3 ? 384 : (layer == 2 || version == 3) ? 1152 : 576;
            int channels = ((header3 >> 6) & 3) == 3 ? 1 : 2;
            in.position(in.limit());
            out.put(new byte[samples * channels * 2]);
        }));
    }

    /**
     * An audio output whose playback head moves in real time while it plays, and whose buffer, as a
     * device's, takes no more than it has room for: a non-blocking write returns the bytes taken.
     */
    @Implements(AudioTrack.class)
    public static class HostAudioTrack extends ShadowAudioTrack {
        @RealObject
        AudioTrack track;
        private double played;
        private long last;

        @Implementation
        @Override
        protected int native_write_native_bytes(ByteBuffer data, int position, int sizeInBytes, int format, boolean isBlocking) {
            int frameSize = track.getFormat().getFrameSizeInBytes();
            int room = (track.getBufferSizeInFrames() - super.getPlaybackHeadPosition() + getPlaybackHeadPosition()) * frameSize;
            return super.native_write_native_bytes(data, position, isBlocking ? sizeInBytes : Math.min(sizeInBytes, room), format, isBlocking);
        }

        @Implementation
        @Override
        protected synchronized int getPlaybackHeadPosition() {
            int written = super.getPlaybackHeadPosition();
            long now = System.nanoTime();
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && last != 0) {
                played += (now - last) * track.getSampleRate() / 1e9;
            }
            last = now;
            played = Math.min(played, written);
            return (int) played;
        }
    }

    /** Keeps the sessions that the system's media session service would know, and their metadata. */
    @Implements(MediaSession.class)
    public static class HostMediaSession extends ShadowMediaSession {
        static final List<MediaSession> sessions = new CopyOnWriteArrayList<>();
        static final Map<MediaSession.Token, MediaMetadata> metadata = new ConcurrentHashMap<>();
        @RealObject
        MediaSession session;

        @Implementation
        protected void setMetadata(MediaMetadata value) {
            metadata.put(session.getSessionToken(), value);
        }

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle info) {
            reflector(SessionConstructor.class, session).__constructor__(context, tag, info);
            sessions.add(0, session);
        }

        @ForType(MediaSession.class)
        interface SessionConstructor {
            @Direct
            void __constructor__(Context context, String tag, Bundle info);
        }
    }

    /** The system's part of a controller: it reads its session's metadata. */
    @Implements(MediaController.class)
    public static class HostMediaController extends ShadowMediaController {
        @RealObject
        MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return HostMediaSession.metadata.get(controller.getSessionToken());
        }
    }

    /** The system's part of a controller's transport commands: they reach the session's callback. */
    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class HostTransportControls {
        @RealObject
        Object controls;

        private void dispatch(String method, Class<?>[] types, Object... args) {
            try {
                Field outer = controls.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                MediaSession.Token token = ((MediaController) outer.get(controls)).getSessionToken();
                MediaSession session = HostMediaSession.sessions.stream()
                        .filter(s -> s.getSessionToken().equals(token)).findFirst().orElseThrow();
                Class<?>[] withCaller = new Class<?>[types.length + 1];
                withCaller[0] = MediaSessionManager.RemoteUserInfo.class;
                System.arraycopy(types, 0, withCaller, 1, types.length);
                Object[] withCallerArgs = new Object[args.length + 1];
                withCallerArgs[0] = new MediaSessionManager.RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), 0, 0);
                System.arraycopy(args, 0, withCallerArgs, 1, args.length);
                Method dispatch = MediaSession.class.getDeclaredMethod(method, withCaller);
                dispatch.setAccessible(true);
                dispatch.invoke(session, withCallerArgs);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void play() {
            dispatch("dispatchPlay", new Class<?>[0]);
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause", new Class<?>[0]);
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop", new Class<?>[0]);
        }

        @Implementation
        protected void skipToNext() {
            dispatch("dispatchNext", new Class<?>[0]);
        }

        @Implementation
        protected void seekTo(long position) {
            dispatch("dispatchSeekTo", new Class<?>[]{long.class}, position);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            dispatch("dispatchCustomAction", new Class<?>[]{String.class, Bundle.class}, action, args);
        }
    }

    /**
     * The host tears the module down. Robolectric still hands the "exit" broadcast to receivers that
     * an earlier receiver of it unregistered, which a device does not; those deliveries are dropped.
     */
    public void exit() {
        module.invalidate();
        for (int i = 0; i < 20; i++) {
            try {
                waitMs(10);
            } catch (IllegalArgumentException e) {
                if (!String.valueOf(e.getMessage()).startsWith("Receiver not registered")) throw e;
            }
        }
    }

    /** The bound service's ExoPlayer, reached through the module's connection. */
    public Player player() throws ReflectiveOperationException {
        Object owner = module;
        for (String name : new String[]{"connection", "mediaPlaybackService", "audioController", "audioPlayer", "exoPlayer"}) {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            owner = field.get(owner);
        }
        return (Player) owner;
    }

    /** Starts the API server stand-in on a free port of this machine; gives its "host:port". */
    public static String startApiServer() throws Exception {
        return startApiServer("stubs/media");
    }

    /** The same, serving the given media folder. */
    public static String startApiServer(String media) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Class.forName("ApiServer").getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{String.valueOf(port), media});
        return "127.0.0.1:" + port;
    }

    /** Waits, as waitMs does, until the condition holds; fails after ms. */
    public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            waitMs(50);
        }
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
     * Calls "Interstitial.showAd", "Rewarded.showAd" or "WideOrbitService.getWideOrbitParameters" as
     * an app would, or else the module's @ReactMethod of that name with JSON-like arguments (maps, lists, numbers,
     * strings, booleans); a Promise parameter is answered here. Returns what the promise got, or
     * null for a method without one.
     */
    public Object call(String name, List<?> args) throws Exception {
        switch (name) {
            // What an app calls beside the module: the ads with its activity, and the targeting.
            case "Interstitial.showAd":
                return showAd(new Interstitial(activity)::showAd);
            case "Rewarded.showAd":
                return showAd(new Rewarded(activity)::showAd);
            case "WideOrbitService.getWideOrbitParameters":
                WideOrbitService wideOrbit = new WideOrbitService(activity);
                waitMs(200);
                return wideOrbit.getWideOrbitParameters();
        }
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
            // React Native calls module methods on its own native modules thread, not the main one.
            Future<?> done = nativeModulesThread.submit(() -> method.invoke(module, values));
            while (!done.isDone()) waitMs(10);
            done.get();
            waitMs(50);
            return promise == null ? null : promise.settled;
        }
        throw new NoSuchMethodException(name);
    }

    /** Lets the ad load, shows it, and gives what the promise got once the ad is done. */
    private static Object showAd(java.util.function.Consumer<Promise> show) {
        waitMs(200);
        HostPromise promise = new HostPromise();
        show.accept(promise);
        waitMs(200);
        return promise.settled;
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
    }
}
