/*
 * Adds nothing to ModelDTO, so it carries just id and UUID.
 */
package com.lanritix.audiostreaming.dto;

public class RadioSchedule extends ModelDTO {
}
