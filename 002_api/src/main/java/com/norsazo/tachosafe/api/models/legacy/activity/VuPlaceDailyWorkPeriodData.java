/*
 * Pairs a count of place records with a list of VuPlaceDailyWorkPeriodRecord entries, held and set
 * separately.
 */
package com.norsazo.tachosafe.api.models.legacy.activity;

import java.util.ArrayList;

public class VuPlaceDailyWorkPeriodData {
    /**
     * The count is a short, so it holds at most 32767. Nothing here updates it when the list
     * changes.
     */
    private short noOfPlaceRecords;
    private ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords;

    public VuPlaceDailyWorkPeriodData(short noOfPlaceRecords, ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords) {
        this.noOfPlaceRecords = noOfPlaceRecords;
        this.vuPlaceDailyWorkPeriodRecords = vuPlaceDailyWorkPeriodRecords;
    }

    public VuPlaceDailyWorkPeriodData() {
        this.noOfPlaceRecords = 0;
        // The default pairs a zero count with an empty, mutable list. The getter returns this same
        // list, so items added through it land here while the count stays 0.
        this.vuPlaceDailyWorkPeriodRecords = new ArrayList<>();
    }

    public short getNoOfPlaceRecords() {
        return noOfPlaceRecords;
    }

    public void setNoOfPlaceRecords(short noOfPlaceRecords) {
        this.noOfPlaceRecords = noOfPlaceRecords;
    }

    public ArrayList<VuPlaceDailyWorkPeriodRecord> getVuPlaceDailyWorkPeriodRecords() {
        return vuPlaceDailyWorkPeriodRecords;
    }

    public void setVuPlaceDailyWorkPeriodRecords(ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords) {
        this.vuPlaceDailyWorkPeriodRecords = vuPlaceDailyWorkPeriodRecords;
    }
}
