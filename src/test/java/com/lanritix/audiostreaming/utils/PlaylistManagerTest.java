/*
 * Checks that PlaylistManager in synchronous mode, when next() hands out a song, places the ads
 * from its ad service ahead of the remaining songs and moves the played song to the end. getAds is
 * overridden to return two fixed ad songs.
 */
package com.lanritix.audiostreaming.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.http.PlaylistAdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Test
    public void adsFoundInSynchronousModeFollowTheSongWhichIsNotRepeated() {
        Context context = RuntimeEnvironment.getApplication();
        List<SongDTO> ads = Arrays.asList(song(-1, "x"), song(-2, "y"));
        PlaylistManager queue = new PlaylistManager(context);
        queue.setAdService(new PlaylistAdService(context) {
            @Override
            public List<SongDTO> getAds(int id, Long playlistId) {
                return ads;
            }
        });
        queue.setAsyncPlaying(false);
        PlaylistDTO playlist = new PlaylistDTO();
        playlist.setId(100L);
        queue.setPlaylistDTO(playlist);
        SongDTO first = song(1, null);
        SongDTO second = song(2, null);
        queue.setSongList(Arrays.asList(first, second));
        assertSame(first, queue.next());
        // For songs [1, 2] and ads [x, y] the list becomes y, x, 2, then 1: the ads come in
        // reverse order and song 1 is not at the front again.
        assertEquals(Arrays.asList(ads.get(1), ads.get(0), second, first), queue.getSongList());
    }

    /**
     * Ad songs carry an ad URL, a stream URL and one tracking URL; plain songs carry only an id.
     */
    private static SongDTO song(long id, String ad) {
        SongDTO song = new SongDTO();
        song.setId(id);
        if (ad != null) {
            song.setAdUrl(ad);
            song.setStreamUrl("http://ads.example/" + ad + ".mp3");
            song.setAdTrackingUrl(Arrays.asList("http://ads.example/track/" + ad));
        }
        return song;
    }
}
