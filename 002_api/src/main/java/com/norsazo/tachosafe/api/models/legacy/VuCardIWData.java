/*
 * Wraps a list of card insertion and withdrawal records together with a separate record count. The
 * count is never derived from the list. After setVuCardIWRecords, or after adding to the list, the
 * count has to be set explicitly if callers rely on it.
 */
package com.norsazo.tachosafe.api.models.legacy;

import java.util.ArrayList;

public class VuCardIWData {
    private int noOfVuCardIWRecords;

    private ArrayList<VuCardIWRecord> vuCardIWRecords;

    public VuCardIWData(int noOfVuCardIWRecords, ArrayList<VuCardIWRecord> vuCardIWRecords) {
        this.noOfVuCardIWRecords = noOfVuCardIWRecords;
        this.vuCardIWRecords = vuCardIWRecords;
    }

    /**
     * Starts with count 0 and an empty, mutable ArrayList rather than null.
     */
    public VuCardIWData() {
        this.noOfVuCardIWRecords = 0;
        this.vuCardIWRecords = new ArrayList<>();
    }

    public int getNoOfVuCardIWRecords() {
        return noOfVuCardIWRecords;
    }

    public void setNoOfVuCardIWRecords(int noOfVuCardIWRecords) {
        this.noOfVuCardIWRecords = noOfVuCardIWRecords;
    }

    /**
     * Returns the live list, not a copy. Changes made through it alter this object without
     * touching the count.
     */
    public ArrayList<VuCardIWRecord> getVuCardIWRecords() {
        return vuCardIWRecords;
    }

    public void setVuCardIWRecords(ArrayList<VuCardIWRecord> vuCardIWRecords) {
        this.vuCardIWRecords = vuCardIWRecords;
    }
}
