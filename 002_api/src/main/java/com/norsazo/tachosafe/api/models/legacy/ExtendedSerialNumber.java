/*
 * Plain mutable holder for a numeric serial number and three text parts. Values go in through
 * either constructor or the setters and come back out through matching getters; the class has no
 * validation, equals or toString.
 */
package com.norsazo.tachosafe.api.models.legacy;

/**
 * ExtendedSerialNumber
 * <p>
 * This class implements an Extended Serial Number
 */
public class ExtendedSerialNumber {

    private long serialNumber;
    private String monthYear;
    private String typeOCTET;
    private String manufacturerCode;

    /**
     * Stores the four arguments exactly as given, so nulls and strings of any length are accepted.
     */
    public ExtendedSerialNumber(long serialNumber, String monthYear, String typeOCTET, String manufacturerCode) {
        this.serialNumber = serialNumber;
        this.monthYear = monthYear;
        this.typeOCTET = typeOCTET;
        this.manufacturerCode = manufacturerCode;
    }

    /**
     * Leaves every text part null, so callers of getMonthYear, getTypeOCTET or getManufacturerCode
     * must handle null until the matching setter runs.
     */
    public ExtendedSerialNumber() {
        this.serialNumber = 0;
        this.monthYear = null;
        this.typeOCTET = null;
        this.manufacturerCode = null;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getMonthYear() {
        return monthYear;
    }

    public void setMonthYear(String monthYear) {
        this.monthYear = monthYear;
    }

    public String getTypeOCTET() {
        return typeOCTET;
    }

    public void setTypeOCTET(String typeOCTET) {
        this.typeOCTET = typeOCTET;
    }

    public String getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(String manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }
}
