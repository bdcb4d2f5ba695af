/*
 * Pairs a download id with an Integer task token; the no-argument constructor leaves both null
 * until the setters fill them, while the two-argument one sets both at once.
 */
package com.lanritix.audiostreaming.dto;

public class DownloadStatusDTO {

    private String downloadId;
    private Integer taskToken;

    public DownloadStatusDTO(String downloadId, Integer taskToken) {
        this.downloadId = downloadId;
        this.taskToken = taskToken;
    }

    public DownloadStatusDTO() {
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public Integer getTaskToken() {
        return taskToken;
    }

    public void setTaskToken(Integer taskToken) {
        this.taskToken = taskToken;
    }
}
