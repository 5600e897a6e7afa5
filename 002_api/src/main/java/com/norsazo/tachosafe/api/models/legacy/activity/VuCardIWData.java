/*
 * Wraps a count and a list of VuCardIWRecord entries, stored and set separately.
 */
package com.norsazo.tachosafe.api.models.legacy.activity;

import java.util.ArrayList;

public class VuCardIWData {
    /**
     * No method ties this count to the list size. The default pairs 0 with an empty list, while
     * the full constructor takes both as given, including a null list.
     */
    private int noOfVuCardIWRecords;
    private ArrayList<VuCardIWRecord> vuCardIWRecords;

    public VuCardIWData(int noOfVuCardIWRecords, ArrayList<VuCardIWRecord> vuCardIWRecords) {
        this.noOfVuCardIWRecords = noOfVuCardIWRecords;
        this.vuCardIWRecords = vuCardIWRecords;
    }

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

    public ArrayList<VuCardIWRecord> getVuCardIWRecords() {
        return vuCardIWRecords;
    }

    public void setVuCardIWRecords(ArrayList<VuCardIWRecord> vuCardIWRecords) {
        this.vuCardIWRecords = vuCardIWRecords;
    }
}
