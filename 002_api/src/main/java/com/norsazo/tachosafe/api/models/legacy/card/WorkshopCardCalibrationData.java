/*
 * Groups a workshop card's calibration counters with its list of calibration records, as a mutable
 * bean set either whole through the constructor or field by field.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import java.util.ArrayList;

public class WorkshopCardCalibrationData {
    /**
     * Nothing here ties this count, or the pointer below, to the size or order of the record list;
     * each is stored as given.
     */
    private int calibrationTotalNumber;
    private short calibrationPointerNewestRecord;
    /**
     * Package-private, so other classes in this package can read or replace the list without going
     * through the accessors.
     */
    ArrayList<WorkshopCardCalibrationRecord> workshopCardCalibrationRecords;

    public WorkshopCardCalibrationData(int calibrationTotalNumber, short calibrationPointerNewestRecord, ArrayList<WorkshopCardCalibrationRecord> workshopCardCalibrationRecords) {
        this.calibrationTotalNumber = calibrationTotalNumber;
        this.calibrationPointerNewestRecord = calibrationPointerNewestRecord;
        this.workshopCardCalibrationRecords = workshopCardCalibrationRecords;
    }

    /**
     * Starts with zero counters and an empty list, so the records getter returns a non-null list
     * until a caller stores null.
     */
    public WorkshopCardCalibrationData() {
        this.calibrationTotalNumber = 0;
        this.calibrationPointerNewestRecord = 0;
        this.workshopCardCalibrationRecords = new ArrayList<>();
    }

    public int getCalibrationTotalNumber() {
        return calibrationTotalNumber;
    }

    public void setCalibrationTotalNumber(int calibrationTotalNumber) {
        this.calibrationTotalNumber = calibrationTotalNumber;
    }

    public short getCalibrationPointerNewestRecord() {
        return calibrationPointerNewestRecord;
    }

    public void setCalibrationPointerNewestRecord(short calibrationPointerNewestRecord) {
        this.calibrationPointerNewestRecord = calibrationPointerNewestRecord;
    }

    /**
     * Returns the held list itself, so records a caller adds or removes change this object.
     */
    public ArrayList<WorkshopCardCalibrationRecord> getWorkshopCardCalibrationRecords() {
        return workshopCardCalibrationRecords;
    }

    public void setWorkshopCardCalibrationRecords(ArrayList<WorkshopCardCalibrationRecord> workshopCardCalibrationRecords) {
        this.workshopCardCalibrationRecords = workshopCardCalibrationRecords;
    }
}
