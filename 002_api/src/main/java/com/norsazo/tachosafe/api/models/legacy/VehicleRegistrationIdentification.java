/*
 * Holds one vehicle's registration, meaning the nation and the plate number, together with
 * calibration-style values: the w, k and l constants, the tyre size, the authorised speed, old and
 * new odometer and time readings, and the next calibration date. The class only stores and returns
 * values and performs no conversion or validation. The nation is kept in two separate fields, a
 * numeric code and a text form, and setting one never updates the other. Of the three
 * constructors, only the no-argument one is guaranteed to leave a non-null registration number
 * object. toString depends on that object.
 */
package com.norsazo.tachosafe.api.models.legacy;

public class VehicleRegistrationIdentification {
    /**
     * Numeric nation code. Its accessors are get_vehicleRegistrationNation and
     * set_vehicleRegistrationNation, not getters named after "Code", so the getter without the
     * underscore returns the String field instead.
     */
    private short vehicleRegistrationNationCode;

    /**
     * Text form of the nation, stored independently of the numeric code. Callers that change one
     * must set the other themselves if the two should agree.
     */
    private String vehicleRegistrationNation;

    private VehicleRegistrationNumber vehicleRegistrationNumber;

    private int wVehicleCharacteristicConstant;
    private int kConstantOfRecordingEquipment;
    private int lTyreCircumference;
    private String tyreSize;
    /**
     * Stored as a Java signed byte, so values above 127 read back negative. For example, 0x90
     * stored here returns -112 unless the caller masks it with 0xFF.
     */
    private byte authorizedSpeed;
    private int oldOdometerValue;
    private int newOdometerValue;
    /**
     * The time and date fields are plain longs. No unit or epoch is applied anywhere in this
     * class.
     */
    private long oldTimeValue;
    private long newTimeValue;
    private long nextCalibrationDate;

    /**
     * Sets only the nation code and the registration number. The nation text and tyre size stay
     * null, and every other numeric field stays zero. If null is passed as the number, toString
     * throws NullPointerException.
     */
    public VehicleRegistrationIdentification(short vehicleRegistrationNationCode, VehicleRegistrationNumber vehicleRegistrationNumber) {
        this.vehicleRegistrationNationCode = vehicleRegistrationNationCode;
        this.vehicleRegistrationNumber = vehicleRegistrationNumber;
    }

    public VehicleRegistrationIdentification(short vehicleRegistrationNationCode, String vehicleRegistrationNation, VehicleRegistrationNumber vehicleRegistrationNumber,
                                             int wVehicleCharacteristicConstant, int kConstantOfRecordingEquipment,
                                             int lTyreCircumference, String tyreSize, byte authorizedSpeed, int oldOdometerValue, int newOdometerValue,
                                             long oldTimeValue, long newTimeValue, long nextCalibrationDate) {
        this.vehicleRegistrationNationCode = vehicleRegistrationNationCode;
        this.vehicleRegistrationNation = vehicleRegistrationNation;
        this.vehicleRegistrationNumber = vehicleRegistrationNumber;
        this.wVehicleCharacteristicConstant = wVehicleCharacteristicConstant;
        this.kConstantOfRecordingEquipment = kConstantOfRecordingEquipment;
        this.lTyreCircumference = lTyreCircumference;
        this.tyreSize = tyreSize;
        this.authorizedSpeed = authorizedSpeed;
        this.oldOdometerValue = oldOdometerValue;
        this.newOdometerValue = newOdometerValue;
        this.oldTimeValue = oldTimeValue;
        this.newTimeValue = newTimeValue;
        this.nextCalibrationDate = nextCalibrationDate;
    }

    /**
     * Every number is zero and every string is null. The registration number, however, is a fresh
     * empty object, so getVehicleRegistrationNumber returns non-null until a setter replaces it.
     */
    public VehicleRegistrationIdentification() {
        this.vehicleRegistrationNationCode = 0;
        this.vehicleRegistrationNation = null;
        this.vehicleRegistrationNumber = new VehicleRegistrationNumber();
        this.wVehicleCharacteristicConstant = 0;
        this.kConstantOfRecordingEquipment = 0;
        this.lTyreCircumference = 0;
        this.tyreSize = null;
        this.authorizedSpeed = 0;
        this.oldOdometerValue = 0;
        this.newOdometerValue = 0;
        this.oldTimeValue = 0;
        this.newTimeValue = 0;
        this.nextCalibrationDate = 0;
    }

    public String getVehicleRegistrationNation() {
        return vehicleRegistrationNation;
    }

    public void setVehicleRegistrationNation(String vehicleRegistrationNation) {
        this.vehicleRegistrationNation = vehicleRegistrationNation;
    }

    public VehicleRegistrationNumber getVehicleRegistrationNumber() {
        return vehicleRegistrationNumber;
    }

    public void setVehicleRegistrationNumber(VehicleRegistrationNumber vehicleRegistrationNumber) {
        this.vehicleRegistrationNumber = vehicleRegistrationNumber;
    }

    public int getwVehicleCharacteristicConstant() {
        return wVehicleCharacteristicConstant;
    }

    public void setwVehicleCharacteristicConstant(int wVehicleCharacteristicConstant) {
        this.wVehicleCharacteristicConstant = wVehicleCharacteristicConstant;
    }

    public int getkConstantOfRecordingEquipment() {
        return kConstantOfRecordingEquipment;
    }

    public void setkConstantOfRecordingEquipment(int kConstantOfRecordingEquipment) {
        this.kConstantOfRecordingEquipment = kConstantOfRecordingEquipment;
    }

    public int getlTyreCircumference() {
        return lTyreCircumference;
    }

    public void setlTyreCircumference(int lTyreCircumference) {
        this.lTyreCircumference = lTyreCircumference;
    }

    public String getTyreSize() {
        return tyreSize;
    }

    public void setTyreSize(String tyreSize) {
        this.tyreSize = tyreSize;
    }

    public byte getAuthorizedSpeed() {
        return authorizedSpeed;
    }

    public void setAuthorizedSpeed(byte authorizedSpeed) {
        this.authorizedSpeed = authorizedSpeed;
    }

    public int getOldOdometerValue() {
        return oldOdometerValue;
    }

    public void setOldOdometerValue(int oldOdometerValue) {
        this.oldOdometerValue = oldOdometerValue;
    }

    public int getNewOdometerValue() {
        return newOdometerValue;
    }

    public void setNewOdometerValue(int newOdometerValue) {
        this.newOdometerValue = newOdometerValue;
    }

    public long getOldTimeValue() {
        return oldTimeValue;
    }

    public void setOldTimeValue(long oldTimeValue) {
        this.oldTimeValue = oldTimeValue;
    }

    public long getNewTimeValue() {
        return newTimeValue;
    }

    public void setNewTimeValue(long newTimeValue) {
        this.newTimeValue = newTimeValue;
    }

    public long getNextCalibrationDate() {
        return nextCalibrationDate;
    }

    public void setNextCalibrationDate(long nextCalibrationDate) {
        this.nextCalibrationDate = nextCalibrationDate;
    }

    /**
     * Returns the short nation code, not the String returned by getVehicleRegistrationNation.
     */
    public short get_vehicleRegistrationNation() {
        return vehicleRegistrationNationCode;
    }

    public void set_vehicleRegistrationNation(short vehicleRegistrationNationCode) {
        this.vehicleRegistrationNationCode = vehicleRegistrationNationCode;
    }

    /**
     * Returns only the plate string from the nested registration number. For a default-constructed
     * instance that string is null. A null registration number object makes this throw.
     */
    @Override
    public String toString() {
        return this.vehicleRegistrationNumber.getVehicleRegNumber ();
    }
}
