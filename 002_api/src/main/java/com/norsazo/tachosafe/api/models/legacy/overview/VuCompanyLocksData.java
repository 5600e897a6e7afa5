/*
 * Holds a short lock count and the ArrayList of VuCompanyLocksRecord entries it goes with. Both
 * are set and read independently, so the count is whatever was last stored.
 */
package com.norsazo.tachosafe.api.models.legacy.overview;

import java.util.ArrayList;

public class VuCompanyLocksData {
    private short noOfLocks;

    private ArrayList<VuCompanyLocksRecord> vuCompanyLocksRecords;


    /**
     * Starts with count 0 and an empty, mutable list.
     */
    public VuCompanyLocksData() {
        noOfLocks = 0;
        vuCompanyLocksRecords = new ArrayList<>();
    }

    /**
     * Takes the count as a byte and widens it to short, so this path stores only -128..127, while
     * setNoOfLocks accepts the full short range.
     */
    public VuCompanyLocksData(byte noOfCompanyLocks, ArrayList<VuCompanyLocksRecord> vuCompanyLocksRecords) {
        this.noOfLocks = noOfCompanyLocks;
        this.vuCompanyLocksRecords = vuCompanyLocksRecords;
    }

    public short getNoOfLocks() {
        return noOfLocks;
    }

    public void setNoOfLocks(short noOfLocks) {
        this.noOfLocks = noOfLocks;
    }

    public ArrayList<VuCompanyLocksRecord> getVuCompanyLocksRecords() {
        return vuCompanyLocksRecords;
    }

    public void setVuCompanyLocksRecords(ArrayList<VuCompanyLocksRecord> vuCompanyLocksRecords) {
        this.vuCompanyLocksRecords = vuCompanyLocksRecords;
    }
}
