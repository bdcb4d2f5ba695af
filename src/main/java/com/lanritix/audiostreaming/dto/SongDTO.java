/*
 * Holds a playable song or ad and turns it into playback inputs. buildMediaSource returns a
 * factory that picks a network source for http(s) URLs and a decrypting file source for anything
 * else. getMetadataBuilder builds media session metadata off the calling thread, downloading album
 * art once and keeping the bitmap in art for later calls. isAd treats any song with an ad URL as
 * an ad.
 */
package com.lanritix.audiostreaming.dto;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.lanritix.audiostreaming.service.MediaLoaderService;
import com.lanritix.audiostreaming.service.audio.player.datasource.DataSourceFactoryFactory;
import com.lanritix.audiostreaming.service.audio.player.datasource.EncryptedFileDataSourceFactory;
import com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask.TaskCallback;
import com.lanritix.audiostreaming.utils.BitmapUtils;
import com.lanritix.audiostreaming.utils.DeviceSettingsService;

import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SongDTO extends PlayableDTO {
    private String streamUrl;
    /**
     * Every instance starts out tagged as a song; the generated setter can change it afterwards.
     */
    protected PlayableType type=PlayableType.song;
    private AlbumDTO album;
    private String adUrl;
    private List<String> adTrackingUrl;
    private String napsterId;
    private Integer duration;
    private Date revokedDate;
    private Date revokedDateNapster;
    private String shortUid;
    private String adClickUrl;
    /**
     * Cached album art, kept out of the generated accessors so that only getMetadataBuilder fills
     * it.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Bitmap art;
    private WideorvbitTrackingDTO adTrackingEvents;


    /**
     * The returned lambda captures context and mediaLoaderService, and it chooses the source each
     * time it is invoked rather than when buildMediaSource runs.
     */
    public DataSourceFactoryFactory buildMediaSource(final Context context, MediaLoaderService mediaLoaderService){
        return url -> {
            DataSource.Factory dataSourceFactory;
            if(url.matches ("^(http|https)://.*$")){
                dataSourceFactory = new DefaultDataSourceFactory (context, DeviceSettingsService.getUserAgent());
            }else{
                dataSourceFactory = new EncryptedFileDataSourceFactory(mediaLoaderService.getCrypter ());
            }
            return dataSourceFactory;
        } ;
    }


    /**
     * rsp is called on a new thread, not the caller's. If any link from album to medium image url
     * is null, the metadata has no art; without an album or an artist it has no album or artist name
     * either, as for the ads that PlaylistAdService makes.
     */
    @Override
    public void getMetadataBuilder(TaskCallback<MediaMetadataCompat.Builder, Void> rsp){
        // The image URL is resolved on the caller's thread before the worker starts. Each link is
        // null-checked, so a gap anywhere gives null and skips the download.
        final String url = (this.getAlbum()!=null && this.getAlbum().getImage()!=null && this.getAlbum().getImage ().getImagePackage ()!=null && this.getAlbum().getImage ().getImagePackage ().getMediumImage ()!=null) ? this.getAlbum ().getImage ().getImagePackage ().getMediumImage ().getUrl () : null;
        Thread t = new Thread(() -> {
            // A download happens only when no art is cached, so repeat calls reuse the first
            // bitmap.
            if(art==null && url!=null)
                art = BitmapUtils.getBitmapFromUrl (url);
            android.support.v4.media.MediaMetadataCompat.Builder metaData = new MediaMetadataCompat.Builder();
            metaData.putBitmap(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ART, art);
            metaData.putBitmap(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
            metaData.putString(MediaMetadataCompat.METADATA_KEY_TITLE, this.getName ());
            metaData.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, this.getAlbum ()!=null ? this.getAlbum ().getName () : null);
            metaData.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, this.getArtist ()!=null ? this.getArtist ().getName () : null);
            rsp.onTaskComplete (metaData,null);
        });
        t.start ();
    }

    public boolean isAd() {
        return adUrl != null;
    }

}
