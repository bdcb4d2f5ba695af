/*
 * An empty ModelDTO subclass with only the inherited id and UUID.
 */
package com.lanritix.audiostreaming.dto;

public class RadioStationContactDTO extends ModelDTO {
}
