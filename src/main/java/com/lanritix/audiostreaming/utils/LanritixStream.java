package com.lanritix.audiostreaming.utils;

import com.lanritix.audiostreaming.dto.DownloadDTO;
import com.lanritix.audiostreaming.service.http.LanritixAudioService;

/**
 * Looks up the stream URL of a download through the API.
 */
public class LanritixStream {

    /**
     * The URL the API gives for the DTO's download id, playable type and provider; null when the
     * lookup does not succeed.
     */
    public String getStreamUrl(DownloadDTO downloadDTO) throws Exception {
        return LanritixAudioService.getInstance().getStreamForAudioId(downloadDTO.getDownloadId(),
                downloadDTO.getPlayableType(),
                downloadDTO.getProviderType().toString()).getStreamUrl();
    }
}
