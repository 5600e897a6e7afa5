/*
 * Holds the data read from one driver card as a mutable bean. It covers identification, licence,
 * events, faults, daily activity, vehicles and places used, current use, control activity and
 * further record groups, plus signed, genuine and error-message values. Callers fill it through
 * the full constructor, or through the no-arg constructor followed by setters, and read it back
 * through getters that return the stored objects themselves. setCardDriverActivity is the only
 * setter with logic: it merges new daily activity records into those already held instead of
 * replacing them, so the order and number of its calls affect the result.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.BorderCrossings;
import com.norsazo.tachosafe.api.models.legacy.CardVehicleUnitsUsed;
import com.norsazo.tachosafe.api.models.legacy.GNSSContinuousDriving;
import com.norsazo.tachosafe.api.models.legacy.LoadTypeEntries;
import com.norsazo.tachosafe.api.models.legacy.LoadUnloadOperations;
import com.norsazo.tachosafe.api.models.legacy.VuSpecificConditionRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class DriverCard {
    private long id;
    /**
     * Both flags start false because no constructor sets them; they change only through setSigned
     * and setGenuine.
     */
    private boolean isSigned;
    private boolean isGenuine;
    private Card commonCard;
    private ApplicationIdentification applicationIdentification;
    private Identification identification;
    /**
     * Stored as a raw long exactly as given, with no unit or range check; the no-arg constructor
     * sets it to 0.
     */
    private long lastCardDownload;
    private CardDrivingLicenceInformation cardDrivingLicenceInformation;
    private CardEventData cardEventData;
    private CardFaultData cardFaultData;
    private CardDriverActivity cardDriverActivity;
    private CardVehiclesUsed cardVehiclesUsed;
    /**
     * Neither constructor sets the _g2 fields (this one and cardPlaceDailyWorkPeriod_g2), so they
     * stay null and their getters return null until the matching setter runs.
     */
    private CardVehiclesUsed cardVehiclesUsed_g2;
    private CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod;
    private CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod_g2;
    private CardCurrentUse cardCurrentUse;
    private CardControlActivityDataRecord cardControlActivityDataRecord;
    private ArrayList<VuSpecificConditionRecord> specificConditionRecords;
    /**
     * Neither constructor touches this field, or any field from here through loadTypeEntries
     * including errorMessage, so they all start null and are filled only by their setters.
     */
    private CardVehicleUnitsUsed cardVehicleUnitsUsed;
    private GNSSContinuousDriving gnssContinuousDriving;
    private BorderCrossings borderCrossings;
    private String errorMessage;
    private LoadUnloadOperations loadUnloadOperations;
    private LoadTypeEntries loadTypeEntries;

    /**
     * Stores each argument as given, with no null checks and no copy of the list. The _g2 fields,
     * the later record groups, the error message and both flags keep their defaults. The current
     * activity and its record list must be non-null, or a later setCardDriverActivity call throws
     * NullPointerException.
     */
    public DriverCard(long id, Card commonCard, ApplicationIdentification applicationIdentification, Identification identification, long lastCardDownload, CardDrivingLicenceInformation cardDrivingLicenceInformation, CardEventData cardEventData, CardFaultData cardFaultData, CardDriverActivity cardDriverActivity, CardVehiclesUsed cardVehiclesUsed, CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod, CardCurrentUse cardCurrentUse, CardControlActivityDataRecord cardControlActivityDataRecord, ArrayList<VuSpecificConditionRecord> specificConditionRecords) {
        this.id = id;
        this.commonCard = commonCard;
        this.applicationIdentification = applicationIdentification;
        this.identification = identification;
        this.lastCardDownload = lastCardDownload;
        this.cardDrivingLicenceInformation = cardDrivingLicenceInformation;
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
     * Gives the main sections fresh objects and an empty list, so their getters return non-null
     * values. The _g2 fields and the later record groups are still left null.
     */
    public DriverCard() {
        id = 0;
        commonCard = new Card();
        applicationIdentification = new ApplicationIdentification();
        identification = new Identification();
        lastCardDownload = 0;
        cardDrivingLicenceInformation = new CardDrivingLicenceInformation();
        cardEventData = new CardEventData();
        cardFaultData = new CardFaultData();
        cardDriverActivity = new CardDriverActivity();
        cardVehiclesUsed = new CardVehiclesUsed();
        cardPlaceDailyWorkPeriod = new CardPlaceDailyWorkPeriod();
        cardCurrentUse = new CardCurrentUse();
        cardControlActivityDataRecord = new CardControlActivityDataRecord();
        specificConditionRecords = new ArrayList<VuSpecificConditionRecord>();
    }

    /**
     * Null unless a caller sets it; nothing in this class writes it.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public long getLastCardDownload() {
        return lastCardDownload;
    }

    public void setLastCardDownload(long lastCardDownload) {
        this.lastCardDownload = lastCardDownload;
    }

    public CardDrivingLicenceInformation getCardDrivingLicenceInformation() {
        return cardDrivingLicenceInformation;
    }

    public void setCardDrivingLicenceInformation(CardDrivingLicenceInformation cardDrivingLicenceInformation) {
        this.cardDrivingLicenceInformation = cardDrivingLicenceInformation;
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
     * Sets driver card activity object for driver card
     * If activity records already exist, this method adds the new records to them, sorted by date. Records that already exist are disregarded
     *
     * @param cardDriverActivity - CardDriverActivity object containing additional activity records
     */
    public void setCardDriverActivity(CardDriverActivity cardDriverActivity) {
        // prev is the held list itself. New records are appended to it directly, so it must
        // support add.
        List<ActivityDailyRecord> prev = this.cardDriverActivity.getActivityDailyRecords();
        // When nothing is held yet, the incoming object replaces the current one whole, and its
        // records are neither sorted nor deduplicated here.
        if (this.cardDriverActivity.getActivityDailyRecords().size() == 0) {
            this.cardDriverActivity = cardDriverActivity;
        } else {
            // A single flag is reused for every incoming record. AtomicBoolean lets the lambdas
            // change it, because a lambda cannot assign a captured local variable.
            AtomicBoolean found = new AtomicBoolean(false);
            // In this branch only the incoming object's daily records are used. The held
            // CardDriverActivity stays, and the rest of the incoming object is dropped. An empty
            // incoming list leaves everything unchanged.
            cardDriverActivity.getActivityDailyRecords().forEach(element -> {
                // Reset for each incoming record so that a match on an earlier record does not
                // carry over.
                found.set(false);
                prev.forEach(origElement -> {
                    // Duplicates are found with ActivityDailyRecord.equals. The return ends only
                    // this one lambda call, so the scan still walks the rest of prev, but found
                    // stays true once set.
                    if (origElement.equals(element)) {
                        found.set(true);
                        return;
                    }
                });
                // Only unmatched records are appended. A record repeated within the same incoming
                // batch is added once, because its second copy then matches the first copy already
                // in prev.
                if (!found.get())
                    prev.add(element);
                // After each incoming record, prev is sorted by activity record date into a new
                // list that replaces the held one. prev still names the old list, so later
                // additions go there and the final sort carries them all. Example: held dates 100
                // and 300, incoming 200 plus an equal copy of 300, ends as 100, 200, 300.
                this.cardDriverActivity.setActivityDailyRecords(prev
                        .stream()
                        .sorted(Comparator.comparingLong(ActivityDailyRecord::getActivityRecordDate))
                        .collect(Collectors.toList()));
            });
        }
    }

    public CardVehiclesUsed getCardVehiclesUsed() {
        return cardVehiclesUsed;
    }

    public CardVehiclesUsed getCardVehiclesUsed_g2() {
        return cardVehiclesUsed_g2;
    }

    public void setCardVehiclesUsed(CardVehiclesUsed cardVehiclesUsed) {
        this.cardVehiclesUsed = cardVehiclesUsed;
    }

    public void setCardVehiclesUsed_g2(CardVehiclesUsed cardVehiclesUsed_g2) {
        this.cardVehiclesUsed_g2 = cardVehiclesUsed_g2;
    }

    public CardPlaceDailyWorkPeriod getCardPlaceDailyWorkPeriod() {
        return cardPlaceDailyWorkPeriod;
    }

    public CardPlaceDailyWorkPeriod getCardPlaceDailyWorkPeriod_g2() {
        return cardPlaceDailyWorkPeriod_g2;
    }

    public void setCardPlaceDailyWorkPeriod(CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod) {
        this.cardPlaceDailyWorkPeriod = cardPlaceDailyWorkPeriod;
    }

    public void setCardPlaceDailyWorkPeriod_g2(CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod_g2) {
        this.cardPlaceDailyWorkPeriod_g2 = cardPlaceDailyWorkPeriod_g2;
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

    public boolean isGenuine() {
        return isGenuine;
    }

    public void setGenuine(boolean genuine) {
        isGenuine = genuine;
    }

    public CardVehicleUnitsUsed getCardVehicleUnitsUsed() {
        return cardVehicleUnitsUsed;
    }

    public void setCardVehicleUnitsUsed(CardVehicleUnitsUsed cardVehicleUnitsUsed) {
        this.cardVehicleUnitsUsed = cardVehicleUnitsUsed;
    }

    public GNSSContinuousDriving getGnssContinuousDriving() {
        return gnssContinuousDriving;
    }

    public void setGnssContinuousDriving(GNSSContinuousDriving gnssContinuousDriving) {
        this.gnssContinuousDriving = gnssContinuousDriving;
    }

    public BorderCrossings getBorderCrossings() {
        return borderCrossings;
    }

    public void setBorderCrossings(BorderCrossings borderCrossings) {
        this.borderCrossings = borderCrossings;
    }

    public LoadUnloadOperations getLoadUnloadOperations() {
        return loadUnloadOperations;
    }

    public void setLoadUnloadOperations(LoadUnloadOperations loadUnloadOperations) {
        this.loadUnloadOperations = loadUnloadOperations;
    }

    public LoadTypeEntries getLoadTypeEntries() {
        return loadTypeEntries;
    }

    public void setLoadTypeEntries(LoadTypeEntries loadTypeEntries) {
        this.loadTypeEntries = loadTypeEntries;
    }

}
