/*
 * Same shape as ModelDTO itself, with no fields added here.
 */
package com.lanritix.audiostreaming.dto;

public class TagSmallDTO extends ModelDTO {
}
