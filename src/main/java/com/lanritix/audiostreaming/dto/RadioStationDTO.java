/*
 * A radio station: its stream, icon and now-playing URLs, contact details, schedules,
 * translations, market, call letters and a free-text stationMetadata line. getMetadataBuilder
 * picks an artwork URL on the caller's thread. It then downloads the bitmap on a new thread if
 * none is cached and hands the callback a builder holding art, album art, title and, when present,
 * stationMetadata as the artist. Once a bitmap is cached, later calls reuse it, so changing the
 * images afterwards does not change the artwork.
 */
package com.lanritix.audiostreaming.dto;

import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;

import com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask.TaskCallback;
import com.lanritix.audiostreaming.utils.BitmapUtils;

import java.util.Map;

public class RadioStationDTO extends PlayableDTO {
    String streamUrl;
    private String iconURL;
    protected PlayableType type = PlayableType.station;
    /**
     * Shown as the artist line in player metadata; a new value set here is read on the next
     * getMetadataBuilder call.
     */
    private String stationMetadata;
    private String url;
    private RadioStationContactDTO radioContact;
    private RadioScheduleWrapper radioScheduleWrapper;
    private Map<LanguageEnum, TranslationDTO> translations;
    String marketName;
    String stationCallLetters;
    private String nowPlayingUrl;

    private Bitmap art;

    @Override
    public void getMetadataBuilder(TaskCallback<MediaMetadataCompat.Builder, java.lang.Void> callback) {
        // Fallback URL comes from the icon's medium size; a null icon, package or medium item
        // throws NullPointerException before any thread starts.
        String artUrl = getIconImage().getImagePackage().getMediumImage().getUrl();
        // Scans in list order and takes the first ASPECT_1_1 image's small size, so for images
        // [ICON, ASPECT_1_1, ASPECT_1_1] the second entry wins and the third is ignored.
        for (int i = 0; i < getImages().size(); i++) {
            if (this.getImages().get(i).getImageType() == ImageType.ASPECT_1_1) {
                artUrl = this.getImages().get(i).getImagePackage().getSmallImage().getUrl();
                break;
            }
        }

        // Copied into an effectively final local because artUrl is reassigned and the lambda
        // cannot capture it.
        String iconUrl = artUrl;

        new Thread(()-> {
            // If BitmapUtils returns null, art stays null and the next call downloads again.
            if (art == null) {
                art = BitmapUtils.getBitmapFromUrl(iconUrl);
            }

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);

            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getName());
            // Without metadata, the artist key is left unset rather than stored as null.
            if (stationMetadata != null){
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, stationMetadata);
            }

            callback.onTaskComplete(builder, null);
        }).start();
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    @Override
    public PlayableType getType() {
        return type;
    }

    public void setType(PlayableType type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    public String getNowPlayingUrl() {
        return nowPlayingUrl;
    }

    public void setNowPlayingUrl(String nowPlayingUrl) {
        this.nowPlayingUrl = nowPlayingUrl;
    }

    public RadioStationContactDTO getRadioContact() {
        return radioContact;
    }

    public void setRadioContact(RadioStationContactDTO radioContact) {
        this.radioContact = radioContact;
    }

    public RadioScheduleWrapper getRadioScheduleWrapper() {
        return radioScheduleWrapper;
    }

    public void setRadioScheduleWrapper(RadioScheduleWrapper radioScheduleWrapper) {
        this.radioScheduleWrapper = radioScheduleWrapper;
    }

    public Map<LanguageEnum, TranslationDTO> getTranslations() {
        return translations;
    }

    public void setTranslations(Map<LanguageEnum, TranslationDTO> translations) {
        this.translations = translations;
    }

    public String getMarketName() {
        return marketName;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public String getStationCallLetters() {
        return stationCallLetters;
    }

    public void setStationCallLetters(String stationCallLetters) {
        this.stationCallLetters = stationCallLetters;
    }

    public String getStationMetadata() {
        return stationMetadata;
    }

    public void setStationMetadata(String stationMetadata) {
        this.stationMetadata = stationMetadata;
    }
}
