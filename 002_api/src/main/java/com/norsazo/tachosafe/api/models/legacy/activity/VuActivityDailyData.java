/*
 * Pairs a count of activity changes with a list of ActivityChangeInfo entries, and each can be set
 * on its own.
 */
package com.norsazo.tachosafe.api.models.legacy.activity;

import com.norsazo.tachosafe.api.models.legacy.ActivityChangeInfo;

import java.util.ArrayList;

public class VuActivityDailyData {
    /**
     * The count is held apart from the list, and neither setter touches the other. With 3 in the
     * count and a two-item list, both values come back exactly as set.
     */
    private int noOfActivityChanges;
    private ArrayList<ActivityChangeInfo> activityChangeInfos;

    public VuActivityDailyData(
            int noOfActivityChanges,
            ArrayList<ActivityChangeInfo> activityChangeInfos
    ) {
        this.noOfActivityChanges = noOfActivityChanges;
        this.activityChangeInfos = activityChangeInfos;
    }

    public VuActivityDailyData() {
        this.noOfActivityChanges = 0;
        // Unlike the other container defaults in this package, the list starts null, not empty, so
        // callers check for null before iterating.
        this.activityChangeInfos = null;
    }

    public int getNoOfActivityChanges() {
        return noOfActivityChanges;
    }

    public void setNoOfActivityChanges(int noOfActivityChanges) {
        this.noOfActivityChanges = noOfActivityChanges;
    }

    public ArrayList<ActivityChangeInfo> getActivityChangeInfos() {
        return activityChangeInfos;
    }

    public void setActivityChangeInfos(ArrayList<ActivityChangeInfo> activityChangeInfos) {
        this.activityChangeInfos = activityChangeInfos;
    }
}
