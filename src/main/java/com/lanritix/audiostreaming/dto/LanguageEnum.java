/*
 * Language keys, Spanish and English, used to index translation maps.
 */
package com.lanritix.audiostreaming.dto;

public enum LanguageEnum {
    es,
    en
}
