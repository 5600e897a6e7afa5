package com.norsazo.tachosafe.api.models.legacy.eventsfaults;

import java.util.ArrayList;

/**
 * Holds a count and a list of overspeeding event records. The count is stored as given and is not
 * derived from the list size, so the two can differ.
 */
public class VuOverSpeedingEventData {
    private short noOfVuOverspeedingEvents;

    private ArrayList<VuOverSpeedingEventRecord> vuOverSpeedingEventRecords;

    /**
     * Starts with a count of 0 and an empty, non-null list.
     */
    public VuOverSpeedingEventData() {
        noOfVuOverspeedingEvents = 0;
        vuOverSpeedingEventRecords = new ArrayList<>();
    }

    public void setNoOfVuOverspeedingEvents(short noOfVuOverspeedingEvents) {
        this.noOfVuOverspeedingEvents = noOfVuOverspeedingEvents;
    }

    public ArrayList<VuOverSpeedingEventRecord> getVuOverSpeedingEventRecords() {
        return vuOverSpeedingEventRecords;
    }

    public void setVuOverSpeedingEventRecords(ArrayList<VuOverSpeedingEventRecord> vuOverSpeedingEventRecords) {
        this.vuOverSpeedingEventRecords = vuOverSpeedingEventRecords;
    }
}
