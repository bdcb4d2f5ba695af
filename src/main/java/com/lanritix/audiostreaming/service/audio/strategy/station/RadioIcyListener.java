/*
 * Receives ExoPlayer metadata from a radio stream and turns it into now-playing text and an ad URL
 * on the PlaybackStateController. onMetadata sends each entry to a handler by type. ICY titles
 * either update the station metadata or, when they carry the ad marker, supply the ad URL. ID3
 * private frames carry JSON with a companion URL. ICY headers are only logged. The controller is
 * the only state written, and the ad URL is set or cleared on every ICY title and every parsed
 * private frame.
 */
package com.lanritix.audiostreaming.service.audio.strategy.station;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.lanritix.audiostreaming.dto.RadioStationAdsDTO;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadioIcyListener implements MetadataOutput {
    private final String DEFAULT_OWNER = "com.apple.streaming.transportStreamTimestamp";
    private final String TAG = "[RadioIcyListener]";

    private final PlaybackStateController playbackStateController;
    private final ObjectMapper objectMapper;

    /**
     * Group 1 captures everything after the prefix. Each separator is a hyphen, pipe or en dash,
     * with one whitespace before it and at least one after, so "ad|main - Commercial Break -
     * promo42" yields "promo42".
     */
    private final String regex = "(?:ad\\|main\\s[-|–]\\sCommercial\\sBreak\\s[-|–]\\s+)(.*)";
    private final Pattern pattern;

    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();

    RadioIcyListener(PlaybackStateController playbackStateController) {
        this.playbackStateController = playbackStateController;
        this.objectMapper = new ObjectMapper();
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        int entryCount = metadata.length();

        if (entryCount > 0) {
            // For all metadata entries in metadata object
            for (int i = 0; i < entryCount; i++) {
                Metadata.Entry entry = metadata.get(i);
                // Entries of any other type are ignored.
                if (entry instanceof IcyInfo) {
                    mappingIcyInfo((IcyInfo) entry);
                } else if (entry instanceof IcyHeaders) {
                    mappingIcyHeaders((IcyHeaders) entry);
                } else if (entry instanceof Id3Frame) {
                    mappingId3Frame((Id3Frame) entry);
                }
            }
        }
    }

    private void mappingIcyInfo(IcyInfo icyInfo) {
        log.d(TAG, "IcyInfo: title: " + icyInfo.title + ", url: " + icyInfo.url);

        String adUrl = null;
        // A title without the ad marker is now-playing text. adUrl stays null, so the call at the
        // end clears any earlier ad URL.
        if (icyInfo.title != null && !icyInfo.title.contains("ad|main")) {
            updateStationMetadata(icyInfo.title);
        } else if (icyInfo.title != null) {
            final Matcher matcher = pattern.matcher(icyInfo.title);
            final List<String> allMatches = new ArrayList<>();
            while (matcher.find()) {
                allMatches.add(matcher.group(1));
            }

            // Only the first match is used. An empty capture, as for a title that ends right after
            // the prefix's spaces, becomes null so the controller sees no ad.
            if (allMatches.size() >= 1) {
                adUrl = allMatches.get(0);

                if (adUrl == null || adUrl.isEmpty()) {
                    adUrl = null;
                }
            }
        }

        // Reached for every title, including a null one, which clears the ad URL.
        updateAdUrl(adUrl);
    }

    /**
     * Header fields are only logged and nothing reaches the controller.
     */
    private void mappingIcyHeaders(IcyHeaders icyHeaders) {
        Log.d(TAG, "IcYHeaders: name: " + icyHeaders.name +
                ", url: " + icyHeaders.url +
                ", genre: " + icyHeaders.genre +
                ", isPublic: " + icyHeaders.isPublic);
    }

    private void mappingId3Frame(Id3Frame id3Frame) {
        // ID3 frames other than private frames are dropped.
        if (id3Frame instanceof PrivFrame) {
            final PrivFrame privId3Frame = (PrivFrame) id3Frame;
            // Skip frames without an owner and Apple transport stream timestamp frames
            if (privId3Frame.owner == null || privId3Frame.owner.equals(DEFAULT_OWNER)) {
                return;
            }

            try {
                // The private data is read as UTF-8 JSON and mapped onto RadioStationAdsDTO.
                final String jsonString = new String(privId3Frame.privateData, Charset.forName("UTF-8"));
                final RadioStationAdsDTO dto = objectMapper.readValue(jsonString, RadioStationAdsDTO.class);

                // A payload without a companion URL clears any ad URL set earlier.
                if (dto.getCompanionUrl() != null) {
                    Log.i(TAG, dto.getCompanionUrl());
                    updateAdUrl(dto.getCompanionUrl());
                } else {
                    updateAdUrl(null);
                }
            } catch (IOException ioException) {
                Log.e(TAG, ioException.toString());
            }
        }
    }

    private void updateStationMetadata(final String currentMetadata) {
        playbackStateController.setRadioStationMetadata(currentMetadata);
    }

    private void updateAdUrl(final String currentAdUrl) {
        playbackStateController.setAdUrl(currentAdUrl);
    }
}
