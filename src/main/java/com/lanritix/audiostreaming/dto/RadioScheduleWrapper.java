/*
 * Wraps a station's list of RadioSchedule entries so RadioStationDTO can hold them as one object.
 */
package com.lanritix.audiostreaming.dto;

import java.util.List;

public class RadioScheduleWrapper {
    private List<RadioSchedule> schedules;

    public List<RadioSchedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<RadioSchedule> schedules) {
        this.schedules = schedules;
    }
}
