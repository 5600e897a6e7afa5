package com.norsazo.tachosafe.api.models.legacy.eventsfaults;

import java.util.ArrayList;

/**
 * Holds a count and a list of event records. The count is stored as given and is not derived from
 * the list size, so the two can differ.
 */
public class VuEventData {
    private short noOfVuEvents;

    private ArrayList<VuEventRecord> vuEventRecords;

    /**
     * Starts with a count of 0 and an empty, non-null list.
     */
    public VuEventData() {
        noOfVuEvents = 0;
        vuEventRecords = new ArrayList<>();
    }

    public void setNoOfVuEvents(short noOfVuEvents) {
        this.noOfVuEvents = noOfVuEvents;
    }

    public ArrayList<VuEventRecord> getVuEventRecords() {
        return vuEventRecords;
    }

    public void setVuEventRecords(ArrayList<VuEventRecord> vuEventRecords) {
        this.vuEventRecords = vuEventRecords;
    }
}
