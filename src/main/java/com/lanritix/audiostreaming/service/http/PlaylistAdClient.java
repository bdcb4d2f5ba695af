/*
 * Runs one ad-list request on an AsyncTask background thread and returns the raw OkHttp Response,
 * or null on any failure. It reads the device advertising ID, then takes the privacy flag and user
 * token from LanritixAudioService. It builds the signed request through
 * LanritixAudioRequestBuilder.buildAdsRequest and executes it with Firebase performance tracing.
 */
package com.lanritix.audiostreaming.service.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PlaylistAdClient extends AsyncTask<Request,Void,Response> {
    private String currentPlaylistId;
    private String timestamp;
    private Integer songsWithoutAds;
    private OkHttpClient client;
    private boolean mockAds;
    private Context context;
    private boolean useAdsDaastEndPoint;

    public PlaylistAdClient(String currentPlaylistId,String timestamp,Integer songsWithoutAds,OkHttpClient client,boolean mockAds,Context context,boolean useNewAdsEndpoint ){
        this.currentPlaylistId=currentPlaylistId;
        this.timestamp=timestamp;
        this.songsWithoutAds=songsWithoutAds;
        this.client=client;
        this.mockAds=mockAds;
        this.context=context;
        this.useAdsDaastEndPoint=useNewAdsEndpoint;
    }

    @Override
    protected Response doInBackground(Request... requests) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            // This lookup blocks, which is why it runs here on the background thread. A failure is
            // logged and treated as no ID.
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            Log.e("PlaylistAdClient", "Error attempting to get the google advertising id" + e.getMessage(), e);
        }
        String advertId = null;
        String defaultValue="00000000-0000-0000-0000-000000000000";
        // The real ID is sent only when it was obtained and limited ad tracking is off. Otherwise
        // the fixed default value is sent.
        if (idInfo != null && !idInfo.isLimitAdTrackingEnabled())  {
            advertId = idInfo.getId();

        }
        else{
            advertId = defaultValue;

        }
        Boolean usPrivacy;
        LanritixAudioService service = LanritixAudioService.getInstance();
        usPrivacy=service.getUsPrivacy();
        String userId=service.getUserToken();
        try {
            // buildAdsRequest can return null. In that case request.url() throws, and the catch
            // below returns null.
            Request request = LanritixAudioRequestBuilder.buildAdsRequest(songsWithoutAds.toString(),timestamp, currentPlaylistId, mockAds,usPrivacy,advertId,useAdsDaastEndPoint,userId);
            Log.i("LanritixMP", "getWideorbitAd / url: " + request.url() + ", playlistId: " + currentPlaylistId + ", sessionId: " + timestamp + ", songNumber: " + songsWithoutAds.toString()+"Advertising Id: "+advertId+"us-privacy: "+usPrivacy);
            // The Response is returned with its body unread, and the caller reads it.
            return FirebasePerfOkHttpClient.execute(client.newCall(request));

        } catch (Exception e) {
            Log.e("LanritixMP", "getWideorbitResponse error!" + e.getMessage(), e);
        }

        return null;
    }
}
