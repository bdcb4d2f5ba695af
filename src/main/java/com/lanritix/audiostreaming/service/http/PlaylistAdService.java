/*
 * Fetches audio ads for a playlist, turns the JSON reply into SongDTO entries and fires ad
 * tracking URLs. getAds runs PlaylistAdClient and blocks on its result. It then parses either the
 * ads array or the zones array, depending on LanritixProperties.useDaastAds, and fills the shared
 * ads list through the two mapJson methods. The songsWithoutAds counter and the session timestamp
 * go into each request, and the timestamp is renewed after each successful fetch. notifyAdPlaying
 * sends a batch of tracking URLs in parallel and waits for all of them.
 */
package com.lanritix.audiostreaming.service.http;

import android.content.Context;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.dto.WideorvbitTrackingDTO;
import com.lanritix.audiostreaming.utils.DeviceSettingsService;
import com.lanritix.audiostreaming.utils.LanritixAdException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistAdService {
    private final boolean USE_ADS_DAAST_END_POINT = LanritixProperties.useDaastAds;
    private String currentPlaylistId;
    /**
     * Reused across fetches: getAds clears and refills this list and returns the same instance, so
     * a list a caller holds changes on the next fetch.
     */
    private List<SongDTO> ads;
    private PlaylistAdClient playlistAdClient;
    /**
     * Id of the last successful fetch. It starts at -1, so the first id other than -1 triggers a
     * fetch.
     */
    private  int id=-1;
    private ExecutorService trackingNotificationExecutor;

    private boolean mockAds;
    private Integer songsWithoutAds;
    private OkHttpClient client;
    private String timestamp;
    private final DeviceSettingsService settingsService;
    private Context context;

    public PlaylistAdService(Context context) {
        ads=new ArrayList<>();
        // At most ten tracking requests run at once.
        trackingNotificationExecutor= Executors.newFixedThreadPool(10);
        mockAds=false;
        songsWithoutAds=0;
        timestamp=String.valueOf(new Date().getTime());
        // Only the connect timeout is set, to two seconds. Read and write timeouts keep OkHttp's
        // defaults.
        client=new OkHttpClient().newBuilder().connectTimeout(2, TimeUnit.SECONDS).build();
        this.settingsService = new DeviceSettingsService();
        this.context=context;
    }

    /**
     * An AsyncTask instance can execute only once, hence a new client for each call. get() blocks
     * the calling thread until it finishes. Any failure, including interruption, gives null.
     */
    public Response sendWideorbitRequest(){
        try{
            playlistAdClient=new PlaylistAdClient(currentPlaylistId,timestamp,songsWithoutAds, client,mockAds,context,USE_ADS_DAAST_END_POINT);
            return playlistAdClient.execute().get();

        }
        catch(Exception e){
            Log.e("LanritixMP","getWideorbitResponse error! "+e.getMessage(),e);
            return null;
        }
    }

    /**
     * Sends a GET with the device user agent, logs whether the code was 200 and closes the
     * response. Failures are logged, not thrown.
     */
    public void  sendWideorbitTrackingUrl(String url){
        try{
            Request request=new Request.Builder().url(url).header("X-Device-User-Agent",settingsService.getUserAgent()).build();
            Response response=FirebasePerfOkHttpClient.execute(client.newCall(request));
            if(response.code()==200){
                Log.i("LanritixMP" ,"get Wideorbit Response tracking url OK!");
            }
            else{
                Log.e("LanritixMP" ,"get Wideorbit Response tracking url error with code"+response.code());
            }
            response.close();
        }
        catch (Exception e) {
            Log.e("LanritixMP" ,"get Wideorbit Response tracking url error!"+e.getMessage(),e);
        }
    }


    /**
     * invokeAll returns only after every tracking call has finished, so this blocks as long as the
     * slowest URL takes. Errors inside a call are already caught by the per-URL send method.
     */
    public void notifyAdPlaying(List<String> trackingUrls) {
        Collection<Callable<Void>> callables=new ArrayList<>();
        for(final String url:trackingUrls){
            Callable<Void> adTrackingCallable=new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Log.i("PlaylistAdService", " Sending ad tracking request to probider: " + url);
                    sendWideorbitTrackingUrl(url);
                    return null;
                }


            };

            callables.add(adTrackingCallable);
        }


        try
        {
            trackingNotificationExecutor.invokeAll(callables);
        }
        catch(InterruptedException e)
        {
            // Handle interrupted exception
            Log.e("PlaylistAdService","Error attempting to patch of ad tracking requests "+e.getMessage(),e);
        }

    }


    /**
     * Ads carry a random UUID with the ad- prefix because every ad shares the placeholder numeric
     * id -1.
     */
    private String getRandomUuid(){
        return "ad-"+ UUID.randomUUID().toString();
    }

    /**
     * Fetches only when id differs from the last id fetched successfully; repeating that id throws
     * LanritixAdException. A null response gives a new empty list. An empty ad array leaves this.id
     * unchanged and also ends in the exception.
     */
    public List<SongDTO> getAds(int id,Long playlistId) throws LanritixAdException {

        if(this.id!=id) {
            currentPlaylistId = String.valueOf(playlistId);
            try {
                Response adsResponse = sendWideorbitRequest();
                // this.id is not updated here, so the same id can be fetched again on a later
                // call.
                if(adsResponse==null) {
                    return new ArrayList<>();
                }
                try {
                    List<SongDTO> songs=new ArrayList<>();
                    // string() reads the whole body and closes it.
                    String json= adsResponse.body().string();
                    // The list is cleared before parsing, so a JSON error leaves the shared list
                    // empty.
                    ads.clear();
                        JSONObject root = new JSONObject(json);
                        JSONArray list =null;
                        if(USE_ADS_DAAST_END_POINT){
                            list=root.getJSONArray("ads");
                        }
                        else{
                            list=root.getJSONArray("zones");
                        }

                        // Deduplication compares only with the previous entry's URL. URLs a, a, b
                        // keep a and b, but a, b, a keep all three.
                        String lastUrl="-1";

                        if (list.length() > 0) {
                            for (Integer i = 0; i < list.length(); i++) {
                                JSONObject ad = list.getJSONObject(i);
                                if(USE_ADS_DAAST_END_POINT) {
                                    lastUrl=mapJsonOfDaastDto(ad,lastUrl);
                                }
                                else{
                                    lastUrl=mapJsonOfOldAdDto(ad,lastUrl);
                                }
                            }

                            Log.i("LanritixMP", "GetWideorbitAd / ok / sessionId: " + timestamp + ", songNumber: " + songsWithoutAds.toString());
                            // A new session timestamp starts after each successful fetch.
                            // Recording the id makes a repeat request for it throw.
                            timestamp = String.valueOf(new Date().getTime());
                            this.id=id;
                            return ads;
                        }
                    } catch (JSONException e) {
                    Log.e("LanritixMP", "getWideorbitResponse / error deserializing JSON!" + e.getMessage(), e);
                    throw new LanritixAdException(e.getMessage());
                }
            } catch (Exception e) {
                Log.e("LanritixMP", "getWideorbitResponse / error while processing the response" + e.getMessage(), e);
                throw new LanritixAdException(e.getMessage());
            }
        }
        throw new LanritixAdException("Invalid SongID: "+id);
    }

    private ArrayList<String> toArraylist(JSONArray eventUrls) throws JSONException {
        ArrayList<String> urls=new ArrayList<>();
        for(int k=0;k<eventUrls.length();k++){
            urls.add(eventUrls.getString(k));
        }
        return urls;
    }

    /**
     * This counter is sent as the song-number path segment of each ad request.
     */
    public void increaseSongWithoutAds(){
        songsWithoutAds++;
    }

    public void resetSongWithoutAds(){
        songsWithoutAds=0;
    }

    /**
     * Reads mediaUrl, companionImageUrl, duration, impressions and the five trackingEvents arrays.
     * Any missing required key throws JSONException and aborts the whole fetch. companionClickUrl
     * is optional and becomes null when it is absent or JSON null. The method returns the media
     * URL so the next call can drop a consecutive duplicate.
     */
    public String mapJsonOfDaastDto(JSONObject ad,String lastUrl) throws JSONException {
        String url=ad.getString("mediaUrl");
        String imageUrl=ad.getString("companionImageUrl");
        String clickUrl=ad.has("companionClickUrl") && !ad.isNull("companionClickUrl")?ad.getString("companionClickUrl"):null;
        int duration=ad.getInt("duration");

        JSONArray impressionUrls=ad.getJSONArray("impressions");
        List<String> trackingUrls = new ArrayList<String>();
        for(Integer k=0;k<impressionUrls.length();k++){
            trackingUrls.add(impressionUrls.getString(k));
        }

        JSONObject jsonTrackingEvents=ad.getJSONObject("trackingEvents");
        WideorvbitTrackingDTO trackingEvents=new WideorvbitTrackingDTO();


        trackingEvents.setStartEventUrls(toArraylist(jsonTrackingEvents.getJSONArray("startEventUrls")));
        trackingEvents.setFirstQuartileEventUrls(toArraylist(jsonTrackingEvents.getJSONArray("firstQuartileEventUrls")));
        trackingEvents.setMediumEventUrls(toArraylist(jsonTrackingEvents.getJSONArray("mediumEventUrls")));
        trackingEvents.setThirdQuartileEventUrls(toArraylist(jsonTrackingEvents.getJSONArray("thirdQuartileEventUrls")));
        trackingEvents.setCompleteEventUrls(toArraylist(jsonTrackingEvents.getJSONArray("completeEventUrls")));


        // Everything above is parsed before this check, so a duplicate entry must still be
        // well-formed.
        if(!url.equals(lastUrl)){
            String randomId=getRandomUuid();


            SongDTO song=new SongDTO();
            song.setStreamUrl(url);
            song.setAdUrl(imageUrl);
            song.setDuration(duration);
            song.setDescription("");
            song.setAdTrackingUrl(trackingUrls);
            song.setAdClickUrl(clickUrl);
            song.setAdTrackingEvents(trackingEvents);

            // placeholder id for ads
            song.setId((long)-1);
            song.setUUID(randomId);
            ads.add(song);
        }
        return url;
    }

    /**
     * Handles an entry whose content is missing or null as no ad: it passes the previous URL
     * through, so deduplication still compares against the last real ad.
     */
    public String mapJsonOfOldAdDto(JSONObject ad,String lastUrl) throws JSONException {
        String url;
        if(!ad.isNull("content")){
            JSONObject content=ad.getJSONObject("content");
            url=content.getString("mediaUrl");

            JSONObject companionAd=content.getJSONObject("companionAd");

            String audioTrackingUrl=content.getString("trackingUrl");

            String imageUrl=companionAd.getString("htmlUrl");



            if(!url.equals(lastUrl)){

                String randomId=getRandomUuid();

                SongDTO song=new SongDTO();
                song.setStreamUrl(url);
                song.setAdUrl(imageUrl);
                // Each entry gets only the single tracking URL from content and an empty
                // tracking-events object.
                song.setDuration(30);// fixed duration, the response carries none
                song.setDescription("");
                song.setAdTrackingUrl(new ArrayList<String>(Arrays.asList(audioTrackingUrl)));
                song.setAdTrackingEvents(new WideorvbitTrackingDTO()
                );

                // placeholder id for ads
                song.setId((long)-1);
                song.setUUID(randomId);
                ads.add(song);
            }
        }
        else{
            url=lastUrl;
        }
        return url;
    }
}
