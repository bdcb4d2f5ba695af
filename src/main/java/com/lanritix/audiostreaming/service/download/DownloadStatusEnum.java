/*
 * Lists the download states that the media loader service writes into its tracking maps.
 */
package com.lanritix.audiostreaming.service.download;

enum DownloadStatusEnum {
    WAITING, DOWNLOADING, PAUSED, FINISHED, FAILED
}
