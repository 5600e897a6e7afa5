/*
 * Holds one calibration record as a plain mutable data object: a purpose kept both as a raw byte
 * and as text, a vehicle identification number, a vehicle registration, a VU part number and the
 * VU and sensor serial numbers, plus an id and a parentId that tie it to other stored records.
 * Callers fill it either through the full constructor or by creating an empty record and calling
 * setters. No method checks or converts any value.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.ExtendedSerialNumber;
import com.norsazo.tachosafe.api.models.legacy.VehicleRegistrationIdentification;

public class WorkshopCardCalibrationRecord {
    /**
     * Numeric key of this record. parentId holds the key of the record it belongs to, and both
     * start at 0 in the empty constructor.
     */
    private int id;
    /**
     * Raw byte form of the purpose, kept beside the text form in calibrationPurpose. No code here
     * derives one from the other, so a caller that changes one must set the other too.
     */
    private byte _calibrationPurpose;
    private String calibrationPurpose;
    private String vehicleIdentificationNumber;
    private VehicleRegistrationIdentification vehicleRegistration;
    private String vuPartNumber;
    private ExtendedSerialNumber vuSerialNumber;
    private ExtendedSerialNumber sensorSerialNumber;
    private int parentId;

    /**
     * Stores every argument as given, nulls included, and keeps the passed object references
     * rather than copies of them.
     */
    public WorkshopCardCalibrationRecord(int id, byte _calibrationPurpose, String calibrationPurpose, String vehicleIdentificationNumber, VehicleRegistrationIdentification vehicleRegistration, String vuPartNumber, ExtendedSerialNumber vuSerialNumber, ExtendedSerialNumber sensorSerialNumber, int parentId) {
        this.id = id;
        this._calibrationPurpose = _calibrationPurpose;
        this.calibrationPurpose = calibrationPurpose;
        this.vehicleIdentificationNumber = vehicleIdentificationNumber;
        this.vehicleRegistration = vehicleRegistration;
        this.vuPartNumber = vuPartNumber;
        this.vuSerialNumber = vuSerialNumber;
        this.sensorSerialNumber = sensorSerialNumber;
        this.parentId = parentId;
    }

    /**
     * Leaves the strings null but creates empty registration and serial number objects. On a fresh
     * record, getVehicleRegistration, getVuSerialNumber and getSensorSerialNumber therefore return
     * non-null objects, while the string getters return null.
     */
    public WorkshopCardCalibrationRecord() {
        this.id = 0;
        this._calibrationPurpose = 0;
        this.calibrationPurpose = null;
        this.vehicleIdentificationNumber = null;
        this.vehicleRegistration = new VehicleRegistrationIdentification();
        this.vuPartNumber = null;
        this.vuSerialNumber = new ExtendedSerialNumber();
        this.sensorSerialNumber = new ExtendedSerialNumber();
        this.parentId = 0;
    }

    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }


    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public byte get_calibrationPurpose() {
        return _calibrationPurpose;
    }

    public void set_calibrationPurpose(byte _calibrationPurpose) {
        this._calibrationPurpose = _calibrationPurpose;
    }

    public String getCalibrationPurpose() {
        return this.calibrationPurpose;
    }

    public void setCalibrationPurpose(String calibrationPurpose) {
        this.calibrationPurpose = calibrationPurpose;
    }


    public String getVehicleIdentificationNumber() {
        return this.vehicleIdentificationNumber;
    }

    public void setVehicleIdentificationNumber(String vehicleidentificationnumber) {
        this.vehicleIdentificationNumber = vehicleidentificationnumber;
    }


    public VehicleRegistrationIdentification getVehicleRegistration() {
        return this.vehicleRegistration;
    }

    public void setVehicleRegistration(VehicleRegistrationIdentification vehicleregistration) {
        this.vehicleRegistration = vehicleregistration;
    }


    public String getVuPartNumber() {
        return this.vuPartNumber;
    }

    public void setVuPartNumber(String vupartnumber) {
        this.vuPartNumber = vupartnumber;
    }


    public ExtendedSerialNumber getVuSerialNumber() {
        return this.vuSerialNumber;
    }

    public void setVuSerialNumber(ExtendedSerialNumber vuserialnumber) {
        this.vuSerialNumber = vuserialnumber;
    }


    public ExtendedSerialNumber getSensorSerialNumber() {
        return this.sensorSerialNumber;
    }

    public void setSensorSerialNumber(ExtendedSerialNumber sensorserialnumber) {
        this.sensorSerialNumber = sensorserialnumber;
    }
}
