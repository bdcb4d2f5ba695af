/*
 * Stream event for one song inside a playlist. The content id is the playlist's id, and the title
 * is the playlist's translated name. Song fields are filled only for songs without an ad URL, so
 * ads keep the defaults "" and "0". buildBundle appends artist, position, ids and title to the
 * base keys.
 */
package com.lanritix.audiostreaming.service.analytics.model;

import android.os.Bundle;

import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.dto.TranslationDTO;

import java.util.List;

public class SongEvent extends StreamEvent {

    private String songArtist = "";
    private String songDepth = "0";
    private String songId = "0";
    private String songStreamingId = "";
    private String songTitle = "";
    private String songActionTime = "0";

    public SongEvent(SongDTO song, PlaylistDTO playlist) {
        // The title is empty here because the constructor sets it after resolving the playlist
        // name. The event name is empty, so play_type is never added.
        super(PlaylistEvent.idForEvent(playlist),
                EventCategoryEnum.SONG,
                "",
                false,
                "",
                EventCategoryEnum.PLAYLIST,
                playlist.getAudioStreamSection());

        // Songs that have an ad URL skip this block and report empty artist and title with id "0".
        if(song.getAdUrl() == null){
            songArtist = song.getArtist().getName();
            songId = String.valueOf(song.getId());
            songStreamingId = song.getUUID();
            songTitle = song.getName();
        }

        // Prefer the first translated playlist name, falling back to the plain name
        String playlistName;
        try{
            // Any failure counts as "no translation" and falls back to the plain name, for example
            // when the translations map is empty and toArray()[0] throws. With several
            // translations, which one comes first depends on the map's iteration order.
            TranslationDTO t = (TranslationDTO) playlist.getTranslations().values().toArray()[0];
            playlistName = t.getName();

        }catch(Exception e){
            playlistName = playlist.getName();
        }

        setTitle(playlistName);
        songDepth = String.valueOf(getSongDepth(song,playlist));
    }

    /**
     * Returns the zero-based index of the first song whose UUID matches. It returns 0 when none
     * matches, so a song that is missing and the first song both give depth "0".
     */
    private int getSongDepth(SongDTO song, PlaylistDTO playlist){
        int number = 0;
        List<SongDTO> songs = playlist.getSongs();
        for (int i = 0; i < songs.size(); i++){
            if(songs.get(i).getUUID().equals(song.getUUID())){
                number = i;
                break;
            }
        }
        return number;
    }

    @Override
    public Bundle buildBundle() {
        Bundle bundle = getBaseBundle();
        bundle.putString("song_artist", songArtist);
        bundle.putString("song_depth", songDepth);
        bundle.putString("song_id", songId);
        bundle.putString("song_streaming_id", songStreamingId);
        bundle.putString("song_title", songTitle);
        return sanitizeBundle(bundle);
    }
}
