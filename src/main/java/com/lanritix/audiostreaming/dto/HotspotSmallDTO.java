/*
 * Declares no fields of its own and holds only ModelDTO's id and UUID.
 */
package com.lanritix.audiostreaming.dto;

public class HotspotSmallDTO extends ModelDTO {
}
