/*
 * Seven weekday constants, declared Monday first through Sunday.
 */
package com.lanritix.audiostreaming.dto;

public enum DayType {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY
}
