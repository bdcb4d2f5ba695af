/*
 * Media types that get a dedicated source; only HLS playlists.
 */
package com.lanritix.audiostreaming.service.audio.player;

public enum MediaSourceTypeEnum {
    M3U8 {
        @Override
        public String toString() {
            return "m3u8";
        }
    }
}
