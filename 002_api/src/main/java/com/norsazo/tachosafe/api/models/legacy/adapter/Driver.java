/*
 * Describes a driver for listing purposes: identity and card fields, when the card was last
 * downloaded and the download period, plus phone, card expiry and a retired flag. There are two
 * constructors: an eight-argument one for the download-status fields and a ten-argument one that
 * also takes card expiry and the retired value. Phone is never taken as a constructor argument and
 * is set only through setPhone.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public class Driver {
    private int id;
    private String driverFirstNames;
    private String driverSurnames;
    private String cardNumber;
    private String driverLicence;
    private long lastDownload;
    /**
     * Stored exactly as passed in; it is not worked out from lastDownload, so the two can disagree
     * if only one is changed.
     */
    private int daysFromLastDownload;
    private int cardDownloadPeriod;

    private String phone;
    private long cardExpiryDate;
    /**
     * Held as an int rather than a boolean, and no value range is enforced here; the
     * eight-argument constructor leaves it at the int default of 0.
     */
    private int isRetired;

    /**
     * Covers id, names, card, licence and download fields only; isRetired is not set here.
     */
    public Driver(int id, String driverFirstNames, String driverSurnames, String cardNumber, String driverLicence, long lastDownload, int daysFromLastDownload, int cardDownloadPeriod) {
        this.id = id;
        this.driverFirstNames = driverFirstNames;
        this.driverSurnames = driverSurnames;
        this.cardNumber = cardNumber;
        this.driverLicence = driverLicence;
        this.lastDownload = lastDownload;
        this.daysFromLastDownload = daysFromLastDownload;
        this.cardDownloadPeriod = cardDownloadPeriod;
        // Starting phone at an empty string means getPhone returns a non-null value until a caller
        // explicitly passes null to setPhone.
        phone = "";
        cardExpiryDate = cardExpiryDate;
    }

    /**
     * Same as the shorter constructor plus the card expiry and retired value; lastDownload and
     * cardExpiryDate are both long, so swapping them still compiles.
     */
    public Driver(int id, String driverFirstNames, String driverSurnames, String cardNumber, String driverLicence, long lastDownload, int daysFromLastDownload, int cardDownloadPeriod, long cardExpiryDate, int isRetired) {
        this.id = id;
        this.driverFirstNames = driverFirstNames;
        this.driverSurnames = driverSurnames;
        this.cardNumber = cardNumber;
        this.driverLicence = driverLicence;
        this.lastDownload = lastDownload;
        this.daysFromLastDownload = daysFromLastDownload;
        this.cardDownloadPeriod = cardDownloadPeriod;
        phone = "";
        this.cardExpiryDate = cardExpiryDate;
        this.isRetired = isRetired;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDriverFirstNames() {
        return driverFirstNames;
    }

    public void setDriverFirstNames(String driverFirstNames) {
        this.driverFirstNames = driverFirstNames;
    }

    public String getDriverSurnames() {
        return driverSurnames;
    }

    public void setDriverSurnames(String driverSurnames) {
        this.driverSurnames = driverSurnames;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getDriverLicence() {
        return driverLicence;
    }

    public void setDriverLicence(String driverLicence) {
        this.driverLicence = driverLicence;
    }

    public long getLastDownload() {
        return lastDownload;
    }

    public void setLastDownload(long lastDownload) {
        this.lastDownload = lastDownload;
    }

    public int getDaysFromLastDownload() {
        return daysFromLastDownload;
    }

    public void setDaysFromLastDownload(int daysFromLastDownload) {
        this.daysFromLastDownload = daysFromLastDownload;
    }

    public int getCardDownloadPeriod() {
        return cardDownloadPeriod;
    }

    public void setCardDownloadPeriod(int cardDownloadPeriod) {
        this.cardDownloadPeriod = cardDownloadPeriod;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getCardExpiryDate() {
        return cardExpiryDate;
    }

    public void setCardExpiryDate(long cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }

    public int getIsRetired() {
        return isRetired;
    }

    public void setIsRetired(int isRetired) {
        this.isRetired = isRetired;
    }
}
