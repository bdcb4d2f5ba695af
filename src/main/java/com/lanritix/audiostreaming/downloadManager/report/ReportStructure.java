package com.lanritix.audiostreaming.downloadManager.report;

/**
 * Status of one task at the time it was asked for.
 */
public class ReportStructure {
    /**
     * One of the Task state constants; Task.END (5) once the file is complete.
     */
    public int state;

    public ReportStructure(int state) {
        this.state = state;
    }
}
