/*
 * Fetches up to two ads for the current playlist from an ads endpoint and turns them into Song
 * entries, and reports ad playback to tracking URLs. getAds fills in the URL placeholders through
 * sendWideorbitRequest, parses the "zones" array and fills the shared response list. After a
 * successful parse it renews the timestamp and remembers the caller's id. The timestamp is sent as
 * the session id and as the X-Timestamp header, so each successful fetch starts a new session
 * value. Tracking calls run on one background thread through notifyAdPlaying, while ad fetching
 * runs on the caller's thread.
 */
package com.selraTia;

import android.content.Context;
import android.util.Log;

import com.selraTia.utils.DeviceSettingsService;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistAdService {
    private OkHttpClient client;
    /**
     * Cleared once each response body is read, so a successful getAds returns only the ads of that
     * response.
     */
    private List<Song> response = new ArrayList<Song>();
    /**
     * The id of the last successful getAds call; a repeat call with the same id returns null
     * without any request.
     */
    private int id = -1;
    private ExecutorService trackingNotificationExecutor;
    private boolean mockAds = false;

    /**
     * Sent as the songNumber placeholder; only incrementSongsWithoutAds changes it.
     */
    private Integer songsWithoutAds = 0;
    private String userToken;
    private String timestamp;

    private final DeviceSettingsService settingsService;

    private String currentPlaylistId;

    public PlaylistAdService(OkHttpClient client, Context ctx){
        timestamp = String.valueOf((new Date()).getTime());
        trackingNotificationExecutor = Executors.newSingleThreadExecutor();
        this.client = client;
        settingsService = new DeviceSettingsService(ctx);
        // This sets the connect timeout on the client object passed in, so anything else using
        // that client gets it too.
        this.client.setConnectTimeout(2, TimeUnit.SECONDS);

    }

    public void setMockAds(boolean mockAds){
        this.mockAds = mockAds;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    JSONObject responseJSON;

    /**
     * Returns null on any exception while building or executing the request, so callers must check
     * for null before reading the body.
     */
    public Response sendWideorbitRequest() {
        Response response;
        try {
            String url = LanritixProperties.adsOnDemand
                    .replace("{playlistId}", currentPlaylistId)
                    .replace("{sessionId}", timestamp)
                    .replace("{songNumber}", songsWithoutAds.toString());

            Log.i("LanritixMP","getWideorbitAd / url: "+url+", playlistId: "+currentPlaylistId+", sessionId: "+timestamp+", songNumber: "+songsWithoutAds.toString());

            // The suffix is added before the Authorization header is built, so that header is
            // derived from the final URL, mock parameter included.
            if(mockAds){
                url+="&amountOfMockedAds=8";
            }

            JSONObject data = new JSONObject();
            data.put("timestamp", String.valueOf(timestamp));
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, data.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", LanritixAudioService.getAuthHeadersForPath(url, timestamp, getUserToken()))
                    .header("X-Timestamp",timestamp)
                    .header("X-Device","android")
                    .build();
            response = client.newCall(request).execute();
        } catch (Exception e) {
            response = null;
            Log.e("LanritixMP","getWideorbitResponse error!");
        }
        return response;
    }

    /**
     * Failures are only logged; neither a non-200 code nor an exception reaches the caller.
     */
    public void sendWideorbitTrackingUrl(String url) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .header("X-Device-User-Agent", settingsService.getUserAgent())
                    .build();
            Response response = client.newCall(request).execute();
            if (response.code() == 200){
                Log.i("LanritixMP","get Wideorbit Response tracking url OK!");
            } else {
                Log.i("LanritixMP","get Wideorbit Response tracking url error with code" + response.code());
            }
            // The body is closed after the code check so the connection can be released.
            response.body().close();
        } catch(Exception e){
            Log.e("LanritixMP","get Wideorbit Response tracking url error!");
        }
    }

    public void notifyAdPlaying(final String adTrackingUrl){
        // A single-thread executor runs these requests one at a time in submission order, off the
        // calling thread.
        trackingNotificationExecutor.submit(new Runnable() {
            @Override
            public void run() {
                sendWideorbitTrackingUrl(adTrackingUrl);
            }
        });
    }

    private String getRandomUuid(){
        // The "ad-" prefix keeps these generated keys apart from other song keys.
        return "ad-"+ UUID.randomUUID().toString();
    }

    public List<Song> getAds(int id, String playlistId){
        //sets ads response 
        if (this.id != id){
            // Must be set before the request, since the URL template reads it.
            currentPlaylistId = playlistId;
            try {
                Response res = sendWideorbitRequest();
                if (res != null) {
                    try {
                        // deserialize data
                        String result = res.body().string();
                        response.clear();
                        responseJSON = new JSONObject(result);
                        String mediaUrl = "-1";
                        JSONArray zones = responseJSON.getJSONArray("zones");
                        // An empty zones array returns null and keeps the old timestamp and id.
                        if (zones.length() > 0){
                            int adToPlay = 2;
                            int adCount = 0;
                            Boolean isQa = LanritixProperties.environment.equals("qa");

                            for (int i = 0; i < zones.length(); i++) {

                                // At most adToPlay ads are kept; later zones are still iterated
                                // but ignored.
                                if (adCount < adToPlay){
                                    if (!zones.getJSONObject(i).isNull("content")){
                                        JSONObject content =  zones.getJSONObject(i).getJSONObject("content");
                                        String fetchedMediaUrl = content.getString("mediaUrl");
                                        String adUrl = content.getJSONObject("companionAd").getString("htmlUrl");
                                        String adTrackingUrl = content.getString("trackingUrl");

                                        // ads are 30s
                                        Double duration = 30.00;
                                        // Only the previously added ad is compared, so only
                                        // back-to-back repeats are dropped. For example, zones
                                        // with URLs A, A, B, C give the ads A and B: the second A
                                        // matches mediaUrl, B brings the count to 2, and C is past
                                        // the limit.
                                        if (!fetchedMediaUrl.equals(mediaUrl)) {
                                            String uuid = getRandomUuid();
                                            Song adPlaying = new Song(uuid);
                                            adPlaying.setStreamUrl(fetchedMediaUrl);
                                            adPlaying.setAdUrl(adUrl);
                                            // Every ad gets the fixed numeric id 1; the UUID key
                                            // is what tells ads apart.
                                            adPlaying.setId(1);
                                            adPlaying.setDuration(duration);
                                            adPlaying.setDescription("");
                                            adPlaying.setAdTrackingUrl(adTrackingUrl);

                                            response.add(adPlaying);
                                            adCount++;
                                            mediaUrl = fetchedMediaUrl;
                                        }
                                    }
                                }
                            }
                        } else { ///end if (zones.length() > 0)
                            return null;
                        }

                        Log.i("LanritixMP","GetWideorbitAd / ok / sessionId: "+timestamp+", songNumber: "+songsWithoutAds.toString());
                        // A fresh session value is set for the next request only after a
                        // successful parse.
                        timestamp = String.valueOf((new Date()).getTime());
                        this.id = id;
                        // The returned list is the service's own field, so the next successful
                        // call clears and refills the same instance.
                        return response;
                    } catch (JSONException e) {
                        Log.e("LanritixMP","getWideorbitResponse / error deserializing JSON!");
                        return null;
                    }
                }
            }
            catch (Exception e){
                // Any other failure, such as reading the body or missing keys, is caught by the
                // catch below this line and the call falls through to return null.
                Log.e("LanritixMP","getWideorbitResponse / error while processing the response");
            }
        }
        return null;
    }

    public void incrementSongsWithoutAds(){
        songsWithoutAds = songsWithoutAds + 1 ;
        Log.i("LanritixMP","incrementSongsWithoutAds / songsWithoutAds = "+songsWithoutAds);
    }

    public int getSongsWithoutAds(){
        return songsWithoutAds;
    }
}
