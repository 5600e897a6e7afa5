/*
 * Pairs a registration number string with a one-byte code page. The default constructor leaves the
 * code page at 0 and the number null, and no conversion between the byte and the text happens
 * here.
 */
package com.norsazo.tachosafe.api.models.legacy;

public class VehicleRegistrationNumber {
    /**
     * Signed byte, so code page values above 127 read back negative unless the caller masks them.
     */
    private byte codePage;
    private String vehicleRegNumber;

    public VehicleRegistrationNumber() {
        this.codePage = (byte) 0x00;
        this.vehicleRegNumber = null;
    }

    public VehicleRegistrationNumber(byte codePage, String vehicleRegNumber) {
        this.codePage = codePage;
        this.vehicleRegNumber = vehicleRegNumber;
    }

    public byte getCodePage() {
        return codePage;
    }

    public void setCodePage(byte codePage) {
        this.codePage = codePage;
    }

    public String getVehicleRegNumber() {
        return vehicleRegNumber;
    }

    public void setVehicleRegNumber(String vehicleRegNumber) {
        this.vehicleRegNumber = vehicleRegNumber;
    }
}
