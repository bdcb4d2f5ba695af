/*
 * Converts column values to objects for Room. Date and Long epoch milliseconds convert directly,
 * and the podcast progress types go to and from JSON through one shared Jackson ObjectMapper. When
 * the mapper throws an IOException, the method logs it. Writes then return null, and reads return
 * an empty map, or a manager with an empty map.
 */
package com.lanritix.audiostreaming.service.persistance.utils;

import android.util.Log;

import androidx.room.TypeConverter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritix.audiostreaming.service.persistance.model.PodcastListeningProgressManager;
import com.lanritix.audiostreaming.service.persistance.model.PodcastProgress;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Converters {

    static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The anonymous subclass keeps the full generic type, so readValue builds PodcastProgress
     * values and not plain maps.
     */
    static TypeReference<HashMap<String,PodcastProgress>> typeRef = new TypeReference<HashMap<String,PodcastProgress>>() {};

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        // Example: 1000 becomes a Date one second after the epoch; null stays null.
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static PodcastListeningProgressManager fromStringToPodcastManagerProgress(String value) {
        try {
            // Jackson maps the JSON keys id and podcasts onto the public field and setPodcasts. On
            // failure the fallback manager keeps its default id 1.
            return objectMapper.readValue(value, PodcastListeningProgressManager.class);
        } catch (IOException e) {
            Log.e("PodcastProgressManager", "Deserialization fail.");
            PodcastListeningProgressManager manager = new PodcastListeningProgressManager();
            manager.setPodcasts(new HashMap<String, PodcastProgress>());
            return manager;
        }
    }

    @TypeConverter
    public static String podcastManagerProgressToString(PodcastListeningProgressManager value) {
        try {
            // Writes compact JSON from the id field and getPodcasts.
            return objectMapper.writeValueAsString(value);
        } catch (IOException e) {
            Log.e("PodcastProgressManager", "Serialization fail.");
            return null;
        }
    }

    @TypeConverter
    public static String downloadTrackingDictionaryMapToString(Map<String,Map<String, String>> map) {
        try {
            // Pretty-printed, so the stored text contains line breaks and indentation; null on
            // failure.
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(map);
        } catch (IOException e) {
            Log.e("PodcastProgressManager", "Serialization map fail.");
            return null;
        }
    }

    @TypeConverter
    public static Map<String, PodcastProgress> fromStringToPodcastProgressMap(String json) {
        try {
            return objectMapper.readValue(json, typeRef);
        } catch (IOException e) {
            Log.e("PodcastProgressManager", "Deserialization map fail.");
            // Unreadable stored text reads back as an empty map, so that progress then appears
            // empty instead of raising an error.
            return new HashMap<>();
        }
    }

    @TypeConverter
    public static String podcastProgressMapToString(Map<String,PodcastProgress> map) {
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(map);
        } catch (IOException e) {
            Log.e("PodcastProgressManager", "Serialization map fail.");
            return null;
        }
    }
}
