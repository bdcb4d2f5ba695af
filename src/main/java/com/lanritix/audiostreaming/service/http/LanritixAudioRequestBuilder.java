/*
 * Builds OkHttp URLs and signed requests for the integrations host. Media URLs go under the media
 * segment, and ad-list URLs go under one of two ad paths. Host and optional port come from
 * LanritixProperties.integrationsHost, split on a colon. Depending on
 * LanritixProperties.authHeaders, builder attaches either a set of X- headers carrying an HMAC,
 * user, version and device data, or a single Authorization header. Both variants sign the URL path
 * plus the same timestamp that is sent in X-Timestamp.
 */
package com.lanritix.audiostreaming.service.http;

import android.util.Log;

import com.lanritix.audiostreaming.dto.PlayableType;
import com.lanritix.audiostreaming.utils.AuthUtils;
import com.lanritix.audiostreaming.utils.DeviceSettingsService;
import com.lanritix.audiostreaming.utils.LanritixRequestUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

public class LanritixAudioRequestBuilder {

    private static final String HMAC_SECRET = "YOUR_HMAC_SECRET";

    private static final String PROVIDER = "provider";
    private static final String MEDIA_SEGMENT = "media";
    private static final String ADS_SEGMENT_DAAST="audio-ads/ad-list";
    private static final String ADS_SEGMENT = "audio-ads/list";
    private static final String MOCKED_ADS_AMOUNT="8";
    private static final String MOCKED_ADS_SEGMENT="amountOfMockedAds";

    private static final String TAG = "LanritixAudioRequestBuilder";
    /**
     * The path is the chosen ad segment, then the timestamp, then the song number, as in
     * audio-ads/list/<timestamp>/3?playlistId=9. The DAAST variant adds adId and usPrivacy, and
     * mockAds adds a fixed mocked amount.
     */
    public static HttpUrl buildAdsUrl(String songNumber,String timestamp,String playlistId,Boolean mockAds, Boolean usPrivacy,String advertisingId,boolean useDaastEndpoint){

        String hostAndPort = LanritixProperties.integrationsHost;

        // A host without a colon gives one element and keeps the scheme's default port. host:port
        // sets the port, and a non-numeric port throws NumberFormatException.
        String[] split = hostAndPort.split(":");
        HttpUrl.Builder builder = new HttpUrl.Builder().scheme(LanritixProperties.scheme).host(split[0]);

        if(useDaastEndpoint) {
            builder.addPathSegments(ADS_SEGMENT_DAAST);
        }
        else{
            builder.addPathSegments(ADS_SEGMENT);
        }

        builder.addPathSegment(timestamp);

        builder.addPathSegment(songNumber);

        builder.addQueryParameter("playlistId",playlistId);
        if(useDaastEndpoint){
            builder.addQueryParameter("adId",advertisingId).addQueryParameter("usPrivacy",String.valueOf(usPrivacy));
        }
        if(mockAds){
            builder.addQueryParameter(MOCKED_ADS_SEGMENT,MOCKED_ADS_AMOUNT);
        }
        if (split.length == 2) {
            int port = Integer.parseInt(split[1]);
            builder.port(port);
        }

        Log.i(TAG, " Build request for ads: " + builder.toString());

        return builder.build();
    }
    /**
     * Produces media/<type>/<id>/<songName>?provider=…. The type's text goes through
     * addPathSegments, so any slash in it splits into extra segments.
     */
    public static HttpUrl buildAudioUrl(PlayableType playableType, String id, String songName,String providerString) {

        String hostAndPort = LanritixProperties.integrationsHost;

        String[] split = hostAndPort.split(":");
        HttpUrl.Builder builder = new HttpUrl.Builder().scheme(LanritixProperties.scheme).host(split[0]);

        builder.addPathSegment(MEDIA_SEGMENT).addPathSegments(playableType.toString()).addPathSegment(id).addPathSegment(songName).addQueryParameter(PROVIDER, providerString);
        if (split.length == 2) {
            int port = Integer.parseInt(split[1]);
            builder.port(port);
        }

        Log.i(TAG, " Build request for media source: " + builder.toString());

        return builder.build();
    }

    /**
     * Takes the signed GET from builder and rebuilds it as a PUT carrying the body. A null from
     * builder makes this call throw NullPointerException.
     */
    public static  Request builderNapsterPlaybackUrl(HttpUrl playbackUrl, String userToken, RequestBody requestBody) {
        return  builder(playbackUrl, userToken).newBuilder().method("PUT", requestBody).build();
    }

    public static Request buildAdsRequest(String songNumber,String timestamp,String playlistId,Boolean mockAds, Boolean usPrivacy,String advertisingId,boolean useDaastEndpoint,String userToken){
        return  builder(buildAdsUrl(songNumber,timestamp,playlistId,mockAds,usPrivacy,advertisingId,useDaastEndpoint), userToken);
    }

    public static Request builder(HttpUrl playbackUrl,String userToken) {
        // Current epoch milliseconds, used both inside the signature and in X-Timestamp so the two
        // always match.
        String timestamp = String.valueOf(new Date().getTime());
        try {
            // Any exception while signing is caught below and null is returned, so callers must
            // handle a null Request.
            if (!LanritixProperties.authHeaders) {
                String hmac = getHMACHeaders(playbackUrl, timestamp);

                Request build = new Request.Builder()
                        .url(playbackUrl)
                        .header("X-HMAC", hmac)
                        .header("X-User", userToken)
                        .header("X-Timestamp", timestamp)
                        .header("X-Device", "android")
                        .header("X-Device-User-Agent",DeviceSettingsService.getUserAgent())
                        .header("X-Version", LanritixProperties.version)
                        .header("X-Build", LanritixProperties.build).build();

                LanritixRequestUtils.printRequest(build);

                return build;
            } else {
                // The header value is the user token, a colon and the HMAC, so token abc gives
                // abc:<hmac>.
                String authHeaders = getAuthHeadersForPath(playbackUrl, timestamp, userToken);

                Request build = new Request.Builder()
                        .url(playbackUrl)

                        .header("Authorization", authHeaders)
                        .header("X-Timestamp", timestamp)
                        .header("X-Device", "android")

                        .build();

                return build;
            }
        } catch (InvalidKeyException e) {
            Log.e("LanritixMP", "Error generating headers: " + e.getMessage());
        } catch (Exception e) {
            Log.e("LanritixMP", "Unknown error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Signs everything after the last /media/ in the full URL text, re-prefixed with /media/, plus
     * the timestamp. The query string is included. A URL without /media/ signs its whole text
     * after the prefix.
     */
    public static String getAuthHeadersForPath(HttpUrl playbackUrl, String timestamp, String userToken) throws InvalidKeyException, NoSuchAlgorithmException {
        String[] split1 = playbackUrl.toString().split("/media/");
        String path = "/media/" +split1[split1.length-1];

        String hmac = AuthUtils.getHMACSignatureFor(HMAC_SECRET, path + timestamp);
        return userToken+":"+hmac;
    }

    public static String getHMACHeaders(HttpUrl playbackUrl, String timestamp) throws InvalidKeyException, NoSuchAlgorithmException {
        String prefix="/"+playbackUrl.uri().getPath().split("/")[1]+"/";
        String[] split = playbackUrl.toString().split(prefix);
        String signedUrl =prefix+ split[split.length - 1];

        return AuthUtils.getHMACSignatureFor(HMAC_SECRET, signedUrl + timestamp);
    }
}
