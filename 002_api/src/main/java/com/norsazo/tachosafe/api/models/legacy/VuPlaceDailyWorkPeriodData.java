/*
 * Groups the place records of daily work periods with a separate count. The count is a short that
 * is set independently of the list, so it is never recomputed from the list's size. The default
 * constructor gives a count of 0 and an empty list.
 */
package com.norsazo.tachosafe.api.models.legacy;

import java.util.ArrayList;

public class VuPlaceDailyWorkPeriodData {
    /**
     * Short, so it tops out at 32767. Assigning a larger count from an int needs a cast, and the
     * cast would wrap negative.
     */
    private short noOfPlaceRecords;

    private ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords;

    public VuPlaceDailyWorkPeriodData(short noOfPlaceRecords, ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords) {
        this.noOfPlaceRecords = noOfPlaceRecords;
        this.vuPlaceDailyWorkPeriodRecords = vuPlaceDailyWorkPeriodRecords;
    }

    public VuPlaceDailyWorkPeriodData() {
        this.noOfPlaceRecords = 0;
        this.vuPlaceDailyWorkPeriodRecords = new ArrayList<>();
    }

    public short getNoOfPlaceRecords() {
        return noOfPlaceRecords;
    }

    public void setNoOfPlaceRecords(short noOfPlaceRecords) {
        this.noOfPlaceRecords = noOfPlaceRecords;
    }

    /**
     * Returns the live list, so edits through it change this object, and the count is left
     * unchanged.
     */
    public ArrayList<VuPlaceDailyWorkPeriodRecord> getVuPlaceDailyWorkPeriodRecords() {
        return vuPlaceDailyWorkPeriodRecords;
    }

    public void setVuPlaceDailyWorkPeriodRecords(ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords) {
        this.vuPlaceDailyWorkPeriodRecords = vuPlaceDailyWorkPeriodRecords;
    }
}
