/*
 * Podcast providers that an episode, podcast or download can be tagged with.
 */
package com.lanritix.audiostreaming.dto;

public enum PodcastProviderTypes {
    ART_19,
    SIMPLECAST
}
