/*
 * Holds the list of specific-condition records alongside a count that is stored, not computed. The
 * list accessors are named getSpecificConditionRecords and setSpecificConditionRecords, without
 * the "Vu" of the field name. Code that maps by property name sees that shorter name.
 */
package com.norsazo.tachosafe.api.models.legacy;

import java.util.ArrayList;

public class VuSpecificConditionData {
    private int noOfSpecificConditionRecords;

    private ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords;

    public VuSpecificConditionData(int noOfSpecificConditionRecords, ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords) {
        this.noOfSpecificConditionRecords = noOfSpecificConditionRecords;
        this.vuSpecificConditionRecords = vuSpecificConditionRecords;
    }

    /**
     * Starts at count 0 with an empty list, so iteration on a new instance is a no-op rather than
     * a NullPointerException.
     */
    public VuSpecificConditionData() {
        this.noOfSpecificConditionRecords = 0;
        this.vuSpecificConditionRecords = new ArrayList<>();
    }

    public int getNoOfSpecificConditionRecords() {
        return noOfSpecificConditionRecords;
    }

    public void setNoOfSpecificConditionRecords(int noOfSpecificConditionRecords) {
        this.noOfSpecificConditionRecords = noOfSpecificConditionRecords;
    }

    /**
     * Returns the live list. Adding to it leaves noOfSpecificConditionRecords unchanged.
     */
    public ArrayList<VuSpecificConditionRecord> getSpecificConditionRecords() {
        return vuSpecificConditionRecords;
    }

    public void setSpecificConditionRecords(ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords) {
        this.vuSpecificConditionRecords = vuSpecificConditionRecords;
    }
}
