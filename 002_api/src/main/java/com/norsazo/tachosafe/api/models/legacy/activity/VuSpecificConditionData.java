/*
 * Pairs a count of specific-condition records with their list, held and set separately.
 */
package com.norsazo.tachosafe.api.models.legacy.activity;

import java.util.ArrayList;

public class VuSpecificConditionData {
    private int noOfSpecificConditionRecords;
    /**
     * The accessors for this list drop the Vu prefix (getSpecificConditionRecords and
     * setSpecificConditionRecords). Calling code and bean-property tools therefore see the
     * property as specificConditionRecords, not vuSpecificConditionRecords.
     */
    private ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords;

    public VuSpecificConditionData(int noOfSpecificConditionRecords, ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords) {
        this.noOfSpecificConditionRecords = noOfSpecificConditionRecords;
        this.vuSpecificConditionRecords = vuSpecificConditionRecords;
    }

    public VuSpecificConditionData() {
        this.noOfSpecificConditionRecords = 0;
        // Starts with zero and an empty list. The getter returns this same list object, so items
        // added through it stay in this instance while the count remains 0.
        this.vuSpecificConditionRecords = new ArrayList<>();
    }

    public int getNoOfSpecificConditionRecords() {
        return noOfSpecificConditionRecords;
    }

    public void setNoOfSpecificConditionRecords(int noOfSpecificConditionRecords) {
        this.noOfSpecificConditionRecords = noOfSpecificConditionRecords;
    }

    public ArrayList<VuSpecificConditionRecord> getSpecificConditionRecords() {
        return vuSpecificConditionRecords;
    }

    public void setSpecificConditionRecords(ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords) {
        this.vuSpecificConditionRecords = vuSpecificConditionRecords;
    }
}
