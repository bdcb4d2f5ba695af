/*
 * Roles and aspect ratios an ImageDTO can be tagged with, some split by English and Spanish.
 */
package com.lanritix.audiostreaming.dto;

public enum ImageType {
    MAIN,
    SPONSOR_AD,
    ICON,
    ASPECT_1_1,
    ASPECT_16_9,
    ASPECT_5_7,
    ASPECT_2_3,
    ASPECT_4_1,
    ASPECT_9_4,
    SINGLE,
    ASPECT_3_2,
    ASPECT_2_3_ENG,
    ASPECT_2_3_ESP,
    ASPECT_5_7_ENG,
    ASPECT_5_7_ESP
}
