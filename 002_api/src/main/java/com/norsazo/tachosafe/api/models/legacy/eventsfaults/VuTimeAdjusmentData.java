/*
 * Holds a short count and an ArrayList of VuTimeAdjusmentRecord objects as one group. The count is
 * stored apart from the list, and each setter changes only its own field, so callers that need the
 * two to agree must set both.
 */
package com.norsazo.tachosafe.api.models.legacy.eventsfaults;

import java.util.ArrayList;

public class VuTimeAdjusmentData {
    private short noOfVuTimeAdjRecords;

    private ArrayList<VuTimeAdjusmentRecord> vuTimeAdjusmentRecords;

    /**
     * Stores the caller's list reference itself, so later changes the caller makes through that
     * list show up here.
     */
    public VuTimeAdjusmentData(short noOfVuTimeAdjRecords, ArrayList<VuTimeAdjusmentRecord> vuTimeAdjusmentRecords) {
        this.noOfVuTimeAdjRecords = noOfVuTimeAdjRecords;
        this.vuTimeAdjusmentRecords = vuTimeAdjusmentRecords;
    }


    /**
     * Starts with a count of 0 and an empty, mutable list, so getVuTimeAdjusmentRecords returns a
     * usable list until a setter or the other constructor stores null.
     */
    public VuTimeAdjusmentData() {
        noOfVuTimeAdjRecords = 0;
        vuTimeAdjusmentRecords = new ArrayList<>();
    }

    public short getNoOfVuTimeAdjRecords() {
        return noOfVuTimeAdjRecords;
    }

    public void setNoOfVuTimeAdjRecords(short noOfVuTimeAdjRecords) {
        this.noOfVuTimeAdjRecords = noOfVuTimeAdjRecords;
    }

    public ArrayList<VuTimeAdjusmentRecord> getVuTimeAdjusmentRecords() {
        return vuTimeAdjusmentRecords;
    }

    public void setVuTimeAdjusmentRecords(ArrayList<VuTimeAdjusmentRecord> vuTimeAdjusmentRecords) {
        this.vuTimeAdjusmentRecords = vuTimeAdjusmentRecords;
    }
}
