/*
 * Holds a short control count and the ArrayList of VuControlActivityRecord entries. Neither is
 * derived from the other, so the count stays whatever was last stored.
 */
package com.norsazo.tachosafe.api.models.legacy.overview;

import java.util.ArrayList;

public class VuControlActivityData {
    private short noOfControls;

    private ArrayList<VuControlActivityRecord> vuControlActivityRecords;

    /**
     * Default state: count 0 and an empty list ready for add calls.
     */
    public VuControlActivityData() {
        noOfControls = 0;
        vuControlActivityRecords = new ArrayList<>();
    }

    /**
     * The byte count widens to short: a byte of 3 is stored as 3 and a byte of -1 as -1, so this
     * path limits the count to -128..127.
     */
    public VuControlActivityData(byte noOfControls, ArrayList<VuControlActivityRecord> vuControlActivityRecords) {
        this.noOfControls = noOfControls;
        this.vuControlActivityRecords = vuControlActivityRecords;
    }

    public short getNoOfControls() {
        return noOfControls;
    }

    public void setNoOfControls(short noOfControls) {
        this.noOfControls = noOfControls;
    }

    public ArrayList<VuControlActivityRecord> getVuControlActivityRecords() {
        return vuControlActivityRecords;
    }

    public void setVuControlActivityRecords(ArrayList<VuControlActivityRecord> vuControlActivityRecords) {
        this.vuControlActivityRecords = vuControlActivityRecords;
    }
}
