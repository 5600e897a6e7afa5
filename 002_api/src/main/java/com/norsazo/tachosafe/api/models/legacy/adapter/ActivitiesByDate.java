/*
 * Holds one day's worth of activity changes: a date string, a numeric timestamp and the list of
 * ActivityChangeInfo entries for that day, all set together by the constructor.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

import com.norsazo.tachosafe.api.models.legacy.ActivityChangeInfo;

import java.util.List;

public class ActivitiesByDate {
    /**
     * The date text and the timestamp are stored separately, and nothing here keeps them
     * consistent with each other, so setting one does not update the other.
     */
    private String date;
    private long timestamp;

    /**
     * The list is kept by reference, so changes the caller makes to it later show through
     * getActivityChangeInfos.
     */
    private List<ActivityChangeInfo> activityChangeInfos;

    public ActivitiesByDate(String date, long timestamp, List<ActivityChangeInfo> activityChangeInfos) {
        this.date = date;
        this.timestamp = timestamp;
        this.activityChangeInfos = activityChangeInfos;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<ActivityChangeInfo> getActivityChangeInfos() {
        return activityChangeInfos;
    }

    public void setActivityChangeInfos(List<ActivityChangeInfo> activityChangeInfos) {
        this.activityChangeInfos = activityChangeInfos;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
