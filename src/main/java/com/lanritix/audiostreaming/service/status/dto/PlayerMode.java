/*
 * Content kinds the player can be in; MediaStatusDTO starts at PRISTINE.
 */
package com.lanritix.audiostreaming.service.status.dto;

public enum PlayerMode {
    PRISTINE,
    PLAYLIST,
    STATION,
    PODCAST,
    EPISODE,
}
