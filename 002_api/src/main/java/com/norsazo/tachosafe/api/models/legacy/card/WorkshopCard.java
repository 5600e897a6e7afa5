/*
 * Holds the data read from one workshop card as a mutable bean. It has the general card sections,
 * plus workshop calibration data, a calibration counter and a raw sensor installation byte array.
 * It is built either by the full constructor or by the no-arg constructor and setters. Its getters
 * return the stored objects and array themselves. Every setter, including the one for daily
 * activity, simply replaces the held value, unlike the merging setter of the driver card model.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.VuSpecificConditionRecord;

import java.util.ArrayList;

public class WorkshopCard {
    /**
     * An int here, unlike the long id of the driver card model.
     */
    private int id;
    /**
     * Both flags start false because no constructor sets them; only setSigned and setGenuine
     * change them.
     */
    private boolean isSigned;
    private boolean isGenuine;
    private Card commonCard;
    private ApplicationIdentification applicationIdentification;
    private Identification identification;
    /**
     * Stored as given; nothing here checks it against the calibration records held.
     */
    private short noOfCalibrationsSinceDownload;
    private WorkshopCardCalibrationData workshopCardCalibrationData;
    /**
     * Held by reference: the getter and setter pass the same array, so a caller's changes to it
     * show up here.
     */
    private byte[] sensorInstallationSecData;
    private CardEventData cardEventData;
    private CardFaultData cardFaultData;
    private CardDriverActivity cardDriverActivity;
    private CardVehiclesUsed cardVehiclesUsed;
    private CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod;
    private CardCurrentUse cardCurrentUse;
    private CardControlActivityDataRecord cardControlActivityDataRecord;
    private ArrayList<VuSpecificConditionRecord> specificConditionRecords;

    /**
     * Stores every argument as given, with no null checks and no copies of the array or list; the
     * two flags stay false.
     */
    public WorkshopCard(int id, Card commonCard, ApplicationIdentification applicationIdentification, Identification identification, short noOfCalibrationsSinceDownload, WorkshopCardCalibrationData workshopCardCalibrationData, byte[] sensorInstallationSecData, CardEventData cardEventData, CardFaultData cardFaultData, CardDriverActivity cardDriverActivity, CardVehiclesUsed cardVehiclesUsed, CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod, CardCurrentUse cardCurrentUse, CardControlActivityDataRecord cardControlActivityDataRecord, ArrayList<VuSpecificConditionRecord> specificConditionRecords) {
        this.id = id;
        this.commonCard = commonCard;
        this.applicationIdentification = applicationIdentification;
        this.identification = identification;
        this.noOfCalibrationsSinceDownload = noOfCalibrationsSinceDownload;
        this.workshopCardCalibrationData = workshopCardCalibrationData;
        this.sensorInstallationSecData = sensorInstallationSecData;
        this.cardEventData = cardEventData;
        this.cardFaultData = cardFaultData;
        this.cardDriverActivity = cardDriverActivity;
        this.cardVehiclesUsed = cardVehiclesUsed;
        this.cardPlaceDailyWorkPeriod = cardPlaceDailyWorkPeriod;
        this.cardCurrentUse = cardCurrentUse;
        this.cardControlActivityDataRecord = cardControlActivityDataRecord;
        this.specificConditionRecords = specificConditionRecords;
    }

    /**
     * Fills every section with a fresh empty object so that each getter returns a non-null value.
     */
    public WorkshopCard() {
        this.id = 0;
        this.commonCard = new Card();
        this.applicationIdentification = new ApplicationIdentification();
        this.identification = new Identification();
        this.noOfCalibrationsSinceDownload = 0;
        this.workshopCardCalibrationData = new WorkshopCardCalibrationData();
        // The length is fixed at 16 only here; the setter accepts an array of any length.
        this.sensorInstallationSecData = new byte[16];
        this.cardEventData = new CardEventData();
        this.cardFaultData = new CardFaultData();
        this.cardDriverActivity = new CardDriverActivity();
        this.cardVehiclesUsed = new CardVehiclesUsed();
        this.cardPlaceDailyWorkPeriod = new CardPlaceDailyWorkPeriod();
        this.cardCurrentUse = new CardCurrentUse();
        this.cardControlActivityDataRecord = new CardControlActivityDataRecord();
        this.specificConditionRecords = new ArrayList<VuSpecificConditionRecord>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Card getCommonCard() {
        return commonCard;
    }

    public void setCommonCard(Card commonCard) {
        this.commonCard = commonCard;
    }

    public ApplicationIdentification getApplicationIdentification() {
        return applicationIdentification;
    }

    public void setApplicationIdentification(ApplicationIdentification applicationIdentification) {
        this.applicationIdentification = applicationIdentification;
    }

    public Identification getIdentification() {
        return identification;
    }

    public void setIdentification(Identification identification) {
        this.identification = identification;
    }

    public short getNoOfCalibrationsSinceDownload() {
        return noOfCalibrationsSinceDownload;
    }

    public void setNoOfCalibrationsSinceDownload(short noOfCalibrationsSinceDownload) {
        this.noOfCalibrationsSinceDownload = noOfCalibrationsSinceDownload;
    }

    public WorkshopCardCalibrationData getWorkshopCardCalibrationData() {
        return workshopCardCalibrationData;
    }

    public void setWorkshopCardCalibrationData(WorkshopCardCalibrationData workshopCardCalibrationData) {
        this.workshopCardCalibrationData = workshopCardCalibrationData;
    }

    public byte[] getSensorInstallationSecData() {
        return sensorInstallationSecData;
    }

    public void setSensorInstallationSecData(byte[] sensorInstallationSecData) {
        this.sensorInstallationSecData = sensorInstallationSecData;
    }

    public CardEventData getCardEventData() {
        return cardEventData;
    }

    public void setCardEventData(CardEventData cardEventData) {
        this.cardEventData = cardEventData;
    }

    public CardFaultData getCardFaultData() {
        return cardFaultData;
    }

    public void setCardFaultData(CardFaultData cardFaultData) {
        this.cardFaultData = cardFaultData;
    }

    public CardDriverActivity getCardDriverActivity() {
        return cardDriverActivity;
    }

    /**
     * Replaces the held activity outright, so records already held are dropped, not merged.
     */
    public void setCardDriverActivity(CardDriverActivity cardDriverActivity) {
        this.cardDriverActivity = cardDriverActivity;
    }

    public CardVehiclesUsed getCardVehiclesUsed() {
        return cardVehiclesUsed;
    }

    public void setCardVehiclesUsed(CardVehiclesUsed cardVehiclesUsed) {
        this.cardVehiclesUsed = cardVehiclesUsed;
    }

    public CardPlaceDailyWorkPeriod getCardPlaceDailyWorkPeriod() {
        return cardPlaceDailyWorkPeriod;
    }

    public void setCardPlaceDailyWorkPeriod(CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod) {
        this.cardPlaceDailyWorkPeriod = cardPlaceDailyWorkPeriod;
    }

    public CardCurrentUse getCardCurrentUse() {
        return cardCurrentUse;
    }

    public void setCardCurrentUse(CardCurrentUse cardCurrentUse) {
        this.cardCurrentUse = cardCurrentUse;
    }

    public CardControlActivityDataRecord getCardControlActivityDataRecord() {
        return cardControlActivityDataRecord;
    }

    public void setCardControlActivityDataRecord(CardControlActivityDataRecord cardControlActivityDataRecord) {
        this.cardControlActivityDataRecord = cardControlActivityDataRecord;
    }

    /**
     * Returns the held list itself, so changes made by the caller alter this card's data.
     */
    public ArrayList<VuSpecificConditionRecord> getSpecificConditionRecords() {
        return specificConditionRecords;
    }

    public void setSpecificConditionRecords(ArrayList<VuSpecificConditionRecord> specificConditionRecords) {
        this.specificConditionRecords = specificConditionRecords;
    }

    public boolean isSigned() {
        return isSigned;
    }

    public void setSigned(boolean signed) {
        this.isSigned = signed;
    }

    public void setGenuine(boolean genuine) {
        isGenuine = genuine;
    }

    public boolean isGenuine() {
        return isGenuine;
    }
}
