/*
 * Connects the JavaScript side to native playback: each @ReactMethod turns incoming ReadableMaps
 * into DTOs through toDTO, then forwards to the shared MediaServiceConnection or to a singleton
 * service. Methods taking a Promise wrap their work in try/catch and either resolve with the
 * result or reject with the exception. The void methods have no such wrapper, so their exceptions
 * leave the method. invalidate ends the service side by broadcasting an exit intent.
 */
package com.lanritix.audiostreaming.react;

import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritix.audiostreaming.MediaPlaybackService;
import com.lanritix.audiostreaming.dto.DownloadDTO;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.service.analytics.model.AudioClickPlay;
import com.lanritix.audiostreaming.service.http.LanritixAudioService;
import com.lanritix.audiostreaming.service.persistance.model.PodcastListeningProgressManager;
import com.lanritix.audiostreaming.service.status.UserStatus;
import com.lanritix.audiostreaming.service.status.UserStatusService;
import com.lanritix.audiostreaming.service.status.dto.CurrentScreenParamsDTO;
import com.lanritix.audiostreaming.utils.ArrayUtil;
import com.lanritix.audiostreaming.utils.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The module the JS side calls: each method forwards to MediaServiceConnection, with maps turned
 * into the DTOs and answers handed back through a Promise.
 */
public class AudioStreamingModule extends ReactContextBaseJavaModule {

    /**
     * With FAIL_ON_UNKNOWN_PROPERTIES off, a JS map with keys the DTO lacks still converts, and
     * the extra keys are dropped instead of throwing.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * One connection per module instance, created in the constructor and used by every forwarding
     * method below.
     */
    private final MediaServiceConnection connection;

    public AudioStreamingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        connection = new MediaServiceConnection(reactContext);
    }

    @Override
    public String getName() {
        // The JS side reaches this module under this name, so renaming it breaks every caller.
        return "AudioStreaming";
    }

    /**
     * The host tears the module down: the service, its receivers and the binding are released.
     */
    @Override
    public void invalidate() {
        getReactApplicationContext().sendBroadcast(new Intent(MediaPlaybackService.BROADCAST_EXIT));
    }

    private static <T> T toDTO(ReadableMap map, Class<T> type) {
        // MapUtil first copies the ReadableMap into a plain Map, then Jackson maps its keys onto
        // the DTO's properties. A type mismatch throws IllegalArgumentException, which only the
        // Promise methods catch.
        return objectMapper.convertValue(MapUtil.toMap(map), type);
    }

    @ReactMethod
    public void setUserToken(String userToken) {
        LanritixAudioService.getInstance().setUserToken(userToken);
    }

    @ReactMethod
    public void setUsPrivacy(boolean usPrivacy) {
        LanritixAudioService.getInstance().setUsPrivacy(usPrivacy);
    }

    @ReactMethod
    public void setCurrentScreen(ReadableMap screen) {
        // toDTO runs outside any try here, so a malformed map makes the exception leave this
        // method.
        UserStatusService.getInstance().setCurrentScreen(toDTO(screen, CurrentScreenParamsDTO.class));
    }

    @ReactMethod
    public void setUserStatus(ReadableMap status) {
        UserStatusService.getInstance().setStatus(toDTO(status, UserStatus.class));
    }

    @ReactMethod
    public void checkIfEpisodeExist(String episodeId, Promise promise) {
        try {
            // Any exception from the lookup becomes a rejection, so the JS promise settles either
            // way.
            promise.resolve(connection.checkIfEpisodeExist(episodeId));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void checkIfEpisodesExist(ReadableArray episodeIds, Promise promise) {
        try {
            List<String> ids = new ArrayList<>();
            // Each element is cast to String, so a number in the array, e.g. [42], throws
            // ClassCastException, which is caught below and sent as a rejection.
            for (Object id : ArrayUtil.toArray(episodeIds)) {
                ids.add((String) id);
            }
            promise.resolve(connection.checkIfEpisodesExist(ids));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void playPodcast(ReadableMap podcast) {
        connection.playPodcast(toDTO(podcast, PodcastDTO.class));
    }

    @ReactMethod
    public void addReactNativeStreamEvent(ReadableMap audioClickPlay) {
        connection.addReactNativeStreamEvent(toDTO(audioClickPlay, AudioClickPlay.class));
    }

    @ReactMethod
    public void playStation(ReadableMap station, String streamUrl) {
        connection.playStation(toDTO(station, RadioStationDTO.class), streamUrl);
    }

    @ReactMethod
    public void playPlaylist(ReadableMap playlist) {
        connection.playPlaylist(toDTO(playlist, PlaylistDTO.class));
    }

    @ReactMethod
    public void getStatus(Promise promise) {
        try {
            // Jackson turns the status object into a Map, and MapUtil turns that into a
            // WritableMap the bridge can send back.
            promise.resolve(MapUtil.toWritableMap(objectMapper.convertValue(connection.getStatus(), Map.class)));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void skip() {
        connection.skip();
    }

    @ReactMethod
    public void changeSpeed(double speed) {
        // JS numbers arrive as double and are narrowed to float here, e.g. 1.5 stays 1.5 while
        // finer precision is lost.
        connection.changeSpeed((float) speed);
    }

    @ReactMethod
    public void pause() {
        connection.pause();
    }

    @ReactMethod
    public void resume() {
        connection.resume();
    }

    @ReactMethod
    public void canSkip(Promise promise) {
        try {
            promise.resolve(connection.canSkip());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void infiniteSkips() {
        connection.infiniteSkips();
    }

    @ReactMethod
    public void downloadPlayable(ReadableMap download, Promise promise) {
        try {
            // The DTO conversion sits inside the try, so a malformed download map rejects the
            // promise rather than throwing.
            promise.resolve(connection.downloadPlayable(toDTO(download, DownloadDTO.class)));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void resumeEpisodeDownload(String episodeId) {
        // No promise here, so no result is returned to JS for this call.
        connection.resumeEpisodeDownload(episodeId);
    }

    @ReactMethod
    public void removeEpisodeDownload(String episodeId, ReadableMap download, Promise promise) {
        try {
            promise.resolve(connection.removeEpisodeDownload(episodeId, toDTO(download, DownloadDTO.class)));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void pauseEpisodeDownload(String episodeId) {
        connection.pauseEpisodeDownload(episodeId);
    }

    @ReactMethod
    public void writePodcastListeningProgress(ReadableMap progress) {
        connection.writePodcastListeningProgress(toDTO(progress, PodcastListeningProgressManager.class));
    }

    @ReactMethod
    public void changeTime(double millis) {
        // The cast truncates toward zero, so 1500.9 ms becomes 1500.
        connection.changeTime((long) millis);
    }

    @ReactMethod
    public void seekToTime(double millis) {
        // Truncated the same way as changeTime before forwarding.
        connection.seekToTime((long) millis);
    }

    @ReactMethod
    public void destroyNotificationFull() {
        connection.destroyNotificationFull();
    }
}
