/*
 * Kinds of playable content, including ad, which DownloadDTO's mapping never returns.
 */
package com.lanritix.audiostreaming.dto;

public enum PlayableType {
    playlist,
    station,
    song,
    podcast,
    episode,
    ad
}
