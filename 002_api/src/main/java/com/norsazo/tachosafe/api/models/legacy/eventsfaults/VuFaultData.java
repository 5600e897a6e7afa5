package com.norsazo.tachosafe.api.models.legacy.eventsfaults;

import java.util.ArrayList;

/**
 * Holds a count and a list of fault records. The count is stored as given and is not derived from
 * the list size, so the two can differ.
 */
public class VuFaultData {
    private short noOfVuFaults;

    private ArrayList<VuFaultRecord> vuFaultRecords;

    /**
     * Starts with a count of 0 and an empty, non-null list.
     */
    public VuFaultData() {
        noOfVuFaults = 0;
        vuFaultRecords = new ArrayList<>();
    }

    public void setNoOfVuFaults(short noOfVuFaults) {
        this.noOfVuFaults = noOfVuFaults;
    }

    public ArrayList<VuFaultRecord> getVuFaultRecords() {
        return vuFaultRecords;
    }

    public void setVuFaultRecords(ArrayList<VuFaultRecord> vuFaultRecords) {
        this.vuFaultRecords = vuFaultRecords;
    }
}
