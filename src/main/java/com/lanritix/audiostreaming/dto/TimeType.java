/*
 * Two-value marker for a time before or after noon.
 */
package com.lanritix.audiostreaming.dto;

public enum TimeType {
    AM,
    PM
}
