/*
 * Gathers the summary parts of one download into a single mutable object. These are the vehicle
 * identification number and registration, a current date-time long, the downloadable period, and
 * card slot status in both a raw byte and a String form. It also holds the download activity,
 * company locks and control activity groups. The id field is this object's own key, while
 * tachoDownloadId ties it to its parent download and is exposed through getParentId and
 * setParentId. The no-arg constructor fills every nested group with an empty instance, while the
 * full constructor takes them as given.
 */
package com.norsazo.tachosafe.api.models.legacy.overview;

import com.norsazo.tachosafe.api.models.legacy.VehicleRegistrationIdentification;

public class Overview {

    private int id;
    /**
     * Starts as true whichever constructor runs, since neither assigns it; only setGenuine can
     * turn it false.
     */
    private boolean genuine=true;
    private String vehicleIdentificationNumber;
    private VehicleRegistrationIdentification vehicleRegistrationIdentification;
    private long currentDateTime;
    private VuDownloadablePeriod vuDownloadablePeriod;
    /**
     * Raw card slot status byte, kept apart from the String cardSlotsStatus below. It is reached
     * through get_cardSlotsStatus and set_cardSlotsStatus, not through the unprefixed accessors.
     */
    private byte _cardSlotsStatus;
    private String cardSlotsStatus;
    private VuDownloadActivityData vuDownloadActivityData;
    private VuCompanyLocksData vuCompanyLocksData;
    private VuControlActivityData vuControlActivityData;

    /**
     * Parent link, read and written through getParentId and setParentId and filled from the full
     * constructor's parentId argument.
     */
    private int tachoDownloadId;

    /**
     * Leaves the vehicle identification number and the String slot status null but gives every
     * nested object a fresh empty instance. Callers can therefore read nested getters without null
     * checks until something stores null.
     */
    public Overview() {
        id = 0;
        vehicleIdentificationNumber = null;
        vehicleRegistrationIdentification = new VehicleRegistrationIdentification();
        currentDateTime = 0;
        vuDownloadablePeriod = new VuDownloadablePeriod();
        _cardSlotsStatus = 0;
        cardSlotsStatus = null;
        vuDownloadActivityData = new VuDownloadActivityData();
        vuCompanyLocksData = new VuCompanyLocksData();
        vuControlActivityData = new VuControlActivityData();
        tachoDownloadId = 0;
    }

    /**
     * Argument names differ from the fields they fill: the byte cardSlotsStatus goes to
     * _cardSlotsStatus, setOfInsertedCards goes to the String cardSlotsStatus, and parentId goes
     * to tachoDownloadId.
     */
    public Overview(int id, String vehicleIdentificationNumber, VehicleRegistrationIdentification vehicleRegistrationIdentification, long currentDateTime, VuDownloadablePeriod vuDownloadablePeriod, byte cardSlotsStatus, String setOfInsertedCards, VuDownloadActivityData vuDownloadActivityData, VuCompanyLocksData vuCompanyLocksData, VuControlActivityData vuControlActivityData, int parentId) {
        this.id = id;
        this.vehicleIdentificationNumber = vehicleIdentificationNumber;
        this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
        this.currentDateTime = currentDateTime;
        this.vuDownloadablePeriod = vuDownloadablePeriod;
        this._cardSlotsStatus = cardSlotsStatus;
        this.cardSlotsStatus = setOfInsertedCards;
        this.vuDownloadActivityData = vuDownloadActivityData;
        this.vuCompanyLocksData = vuCompanyLocksData;
        this.vuControlActivityData = vuControlActivityData;
        this.tachoDownloadId = parentId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns tachoDownloadId; there is no separate parentId field.
     */
    public int getParentId() {
        return tachoDownloadId;
    }

    public void setParentId(int parentId) {
        this.tachoDownloadId = parentId;
    }


    public String getVehicleIdentificationNumber() {
        return vehicleIdentificationNumber;
    }

    public void setVehicleIdentificationNumber(String vehicleIdentificationNumber) {
        this.vehicleIdentificationNumber = vehicleIdentificationNumber;
    }

    public VehicleRegistrationIdentification getVehicleRegistrationIdentification() {
        return vehicleRegistrationIdentification;
    }

    public void setVehicleRegistrationIdentification(VehicleRegistrationIdentification vehicleRegistrationIdentification) {
        this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
    }

    public long getCurrentDateTime() {
        return currentDateTime;
    }

    public void setCurrentDateTime(long currentDateTime) {
        this.currentDateTime = currentDateTime;
    }

    public VuDownloadablePeriod getVuDownloadablePeriod() {
        return vuDownloadablePeriod;
    }

    public void setVuDownloadablePeriod(VuDownloadablePeriod vuDownloadablePeriod) {
        this.vuDownloadablePeriod = vuDownloadablePeriod;
    }

    /**
     * Returns the String form only; the byte form is read through get_cardSlotsStatus.
     */
    public String getCardSlotsStatus() {
        return cardSlotsStatus;
    }

    public void setCardSlotsStatus(String cardSlotsStatus) {
        this.cardSlotsStatus = cardSlotsStatus;
    }

    public VuDownloadActivityData getVuDownloadActivityData() {
        return vuDownloadActivityData;
    }

    public void setVuDownloadActivityData(VuDownloadActivityData vuDownloadActivityData) {
        this.vuDownloadActivityData = vuDownloadActivityData;
    }

    public VuCompanyLocksData getVuCompanyLocksData() {
        return vuCompanyLocksData;
    }

    public void setVuCompanyLocksData(VuCompanyLocksData vuCompanyLocksData) {
        this.vuCompanyLocksData = vuCompanyLocksData;
    }

    public VuControlActivityData getVuControlActivityData() {
        return vuControlActivityData;
    }

    public void setVuControlActivityData(VuControlActivityData vuControlActivityData) {
        this.vuControlActivityData = vuControlActivityData;
    }

    public byte get_cardSlotsStatus() {
        return _cardSlotsStatus;
    }

    public void set_cardSlotsStatus(byte _cardSlotsStatus) {
        this._cardSlotsStatus = _cardSlotsStatus;
    }

    public boolean isGenuine() {
        return genuine;
    }

    public void setGenuine(boolean genuine) {
        this.genuine = genuine;
    }
}
