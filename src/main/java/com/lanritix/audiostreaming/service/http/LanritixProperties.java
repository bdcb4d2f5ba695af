/*
 * Holds app-wide settings for the HTTP and ads layers: scheme and hosts, version and build
 * identifiers, environment, endpoint templates, ad unit paths and two flags. Every field is
 * public, static and non-final, so any code may change it at runtime and all later readers see the
 * new value.
 */
package com.lanritix.audiostreaming.service.http;

public class LanritixProperties {
    public static String scheme = "https";
    public static String host = "api.audio-app.example";
    public static String version = "7.2.53";
    public static String build = "1000696";
    public static String environment = "prod";
    public static String integrationsHost = "integrations.audio-app.example";
    public static String audioEndpointPath = "https://integrations.audio-app.example/media/song/%@";
    public static String playlistPath = "undefined";
    public static String adsInterstitial = "/6499/example/interstitial";
    public static String adsRewarded = "/6499/example/rewarded-video";
    public static String clientId = "undefined";
    /**
     * Brace tokens are named placeholders for callers to fill. Unlike adsOnDemandOld, this
     * template also carries usPrivacy and adId.
     */
    public static String adsOnDemand = "https://integrations.audio-app.example/audio-ads/ad-list/{sessionId}/{songNumber}?playlistId={playlistId}&usPrivacy={usPrivacy}&adId={adId}&amountOfMockedAds={amountOfMockedAds}";
    public static String adsOnDemandOld = "https://integrations.audio-app.example/audio-ads/list/{sessionId}/{songNumber}?playlistId={playlistId}&amountOfMockedAds={amountOfMockedAds}";
    public static Boolean authHeaders = false;
    public static Boolean useDaastAds = true;

}
