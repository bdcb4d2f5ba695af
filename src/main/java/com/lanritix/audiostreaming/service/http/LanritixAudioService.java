/*
 * Fetches stream URLs for playables and reports queued start and stop playback events to the audio
 * API, using one OkHttp client and one event collector held by a lazily created shared instance.
 * Events recorded through registerNapsterEvent wait in the collector until
 * notifyPublicAPISongActions, which NapsterLogger calls every five seconds, takes at most one
 * start and one stop. It posts each as a JSON body and removes it only once a response comes back.
 * Reporting needs a token set beforehand with setUserToken. URLs and requests are built by
 * LanritixAudioRequestBuilder.
 */
package com.lanritix.audiostreaming.service.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.lanritix.audiostreaming.dto.PlayableType;
import com.lanritix.audiostreaming.service.napster.NapsterEvent;
import com.lanritix.audiostreaming.service.napster.NapsterEventCollector;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import java.util.Date;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LanritixAudioService {
    private static final String TAG = "[LanritixAudioService]";
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();

    private static final String STREAM_SEGMENT = "stream";

    /**
     * Created on the first getInstance call. NapsterLogger reaches the collector through this same
     * instance, so every caller shares one pair of event queues.
     */
    private static LanritixAudioService mInstance;

    private String userToken;

    /**
     * Defaults to true until setUsPrivacy changes it.
     */
    private boolean usPrivacy = true;

    private OkHttpClient client;

    private NapsterEventCollector napsterEventCollector;

    private ObjectMapper objectMapper;

    public LanritixAudioService() {
        //creating OkHttp client instance
        client = new OkHttpClient();
        napsterEventCollector = new NapsterEventCollector();
        objectMapper = new ObjectMapper();
        // Lets JSON with extra fields deserialize instead of failing on them.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static LanritixAudioService getInstance() {
        if (null == mInstance) {
            mInstance = new LanritixAudioService();
        }
        return mInstance;
    }

    /**
     * Both events are peeked with removeWhenGet false, so an event whose send throws stays queued
     * and is retried on the next call. For example, with a start for A and a stop for B queued,
     * one call sends both. With no token set, nothing is sent and both stay queued.
     */
    public void notifyPublicAPISongActions() {
        NapsterEvent startEvent = getNapsterEventCollector().getNextStart(false);
        NapsterEvent stopEvent = getNapsterEventCollector().getNextStop(false);

        String userToken = getUserToken();

        if (userToken != null) {
            Response response;
            if (startEvent != null) {
                response = sendNapsterPlaybackAction("start", startEvent.getUUID(), userToken, String.valueOf(startEvent.getDuration()), startEvent.getTimestamp());
                // Only an exception makes the response null. Any completed call counts, whatever
                // its HTTP status, so a 4xx or 5xx reply still dequeues the event. Closing it
                // releases the connection, since the body is never read.
                if (response != null) {
                    response.close();
                    getNapsterEventCollector().removeStartEvent(startEvent.getUUID());
                }
            }
            if (stopEvent != null) {
                response = sendNapsterPlaybackAction("stop", stopEvent.getUUID(), userToken, String.valueOf(stopEvent.getDuration()), stopEvent.getTimestamp());
                if (response != null) {
                    response.close();
                    getNapsterEventCollector().removeStopEvent(stopEvent.getUUID());
                }
            }
        } else {
            log.i("Send napster events cancelled, no user token yet");
        }
    }

    /**
     * Builds the song URL with the action as its segment and empty recommender info, then posts
     * uuid, timestamp and duration as JSON. The call runs synchronously through the Firebase
     * Performance wrapper. The caller owns the returned response and must close it. Any exception
     * is logged and turned into null.
     */
    public Response sendNapsterPlaybackAction(String action, String uuid, String userToken, String duration, Long timeStamp) {
        try {
            log.i(TAG, "Sending Napster playback " + action + " for song: " + uuid + " timestamp: " + String.valueOf(timeStamp));
            HttpUrl url = LanritixAudioRequestBuilder.buildAudioUrl(PlayableType.song, uuid, action, "");
            JSONObject requestBodyJson = new JSONObject();
            requestBodyJson.put("uuid", uuid);
            requestBodyJson.put("timestamp", String.valueOf(timeStamp));
            requestBodyJson.put("duration", duration);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBodyJson.toString());
            Request request = LanritixAudioRequestBuilder.builderNapsterPlaybackUrl(url, userToken, body);
            Call call = client.newCall(request);
            return FirebasePerfOkHttpClient.execute(call);
        } catch (Exception e) {
            log.e("napster events / unknown error: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns TIMEOUT for any exception while executing the call, not only timeouts. It returns
     * ERROR for a non-200 status or an unreadable body, and SUCCEEDED with the stream URL
     * otherwise. Building the URL or request happens outside the try, so failures there propagate
     * to the caller.
     */
    public GetAudioStreamResult getStreamForAudioId(String uuid, PlayableType type, String recommenderInfo) throws Exception {

        log.i("Getting.. " + type + uuid);

        final HttpUrl songUrl = LanritixAudioRequestBuilder.buildAudioUrl(type, uuid, STREAM_SEGMENT, recommenderInfo);
        Request request = LanritixAudioRequestBuilder.builder(songUrl, userToken);

        Response response;

        // Wall-clock start in milliseconds, used both for the fetch duration and in error logs.
        long timestamp = new Date().getTime();

        try {
            Call call = client.newCall(request);
            response = FirebasePerfOkHttpClient.execute(call);
        } catch (Exception e) {
            log.e("Error when trying to fetch " + type + " url = " + songUrl + ", timestamp = " + timestamp, e);
            return new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.TIMEOUT, null);
        }

        long timeToFetch = new Date().getTime() - timestamp;

        // Only exactly 200 on the network response counts as success. A 204 or 206 goes to the
        // error branch.
        if (response.networkResponse().code() == 200) {

            String streamUrl = "";

            try {
                String jsonResponse = response.body().string();

                TypeReference<Map<String, String>> typeRef = new TypeReference<Map<String, String>>() {
                };
                // The body must be a flat JSON object of strings. If the streamUrl key is absent,
                // map.get returns null and toString throws, which ends in the ERROR result below.
                Map<String, String> map = new ObjectMapper().readValue(jsonResponse, typeRef);
                streamUrl = map.get("streamUrl").toString();
                log.i(type + " stream obtained in " + (timeToFetch) + "ms for uuid " + uuid + ": " + streamUrl);
            } catch (Exception e) {
                log.e("Error when trying to parse " + type + " fetching response", e);
                return new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.ERROR, null);
            }

            return new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.SUCCEEDED, streamUrl);
        } else {
            // The status code is read again after closing; that is fine because it does not touch
            // the body.
            response.close();
            log.e("Error when trying to fetch " + type + ": HTTP response " + response.networkResponse().code() + ", url = " + request.url() +
                    ", timestamp = " + timestamp, null);

            return new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.ERROR, null);
        }
    }

    /**
     * progress becomes the collector's elapsed time for the track. The collector decides whether
     * this continues the current track or starts a new one.
     */
    public void registerNapsterEvent(String uuid, Long progress, Long duration) {
        napsterEventCollector.registerEvent(uuid, progress, duration);
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public NapsterEventCollector getNapsterEventCollector() {
        return napsterEventCollector;
    }

    public void setUsPrivacy(boolean value) {
        usPrivacy = value;
    }

    public boolean getUsPrivacy() {
        return usPrivacy;
    }
}
