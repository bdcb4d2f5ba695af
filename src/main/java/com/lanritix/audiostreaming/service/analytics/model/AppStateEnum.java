/*
 * Two app visibility states, foreground and background, with no extra data.
 */
package com.lanritix.audiostreaming.service.analytics.model;

public enum AppStateEnum {
    FOREGROUND, BACKGROUND
}
