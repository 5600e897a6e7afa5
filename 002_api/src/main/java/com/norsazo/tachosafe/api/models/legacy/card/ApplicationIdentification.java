/*
 * Holds a card's application-identification values: a card-type byte, a structure version, and
 * counts and sizes for events, faults, activity structure, vehicle, place and calibration records,
 * plus GNSS and specific-condition record counts. Lombok's @Data generates equals, hashCode and
 * toString over all ten fields. It skips any accessor already written by hand and adds the missing
 * ones. Because constructors are written explicitly, Lombok generates none of its own.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * * Clase Java que representa un ApplicationIdentification
 * **
 */
@Data
@EqualsAndHashCode
@ToString
public class ApplicationIdentification {

    /**
     * A Java byte is signed, so a card-type value above 127 reads back negative unless the caller
     * masks it with 0xFF.
     */
    private byte typeOfTachographCardId;
    private int cardStructureVersion;
    private short noOfEventsPerType;
    private short noOfFaultsPerType;
    private int activityStructureLength;
    private int noOfCardVehicleRecords;
    private short noOfCardPlaceRecords;
    private short noOfCalibrationRecords;
    /**
     * These two counts get their accessors only from Lombok: getNoOfGNSSCDRecords,
     * setNoOfGNSSCDRecords and the matching pair for specific conditions. Neither constructor sets
     * them, so they stay 0 until a setter is called.
     */
    private @Getter @Setter short noOfGNSSCDRecords;
    private @Getter @Setter short noOfSpecificConditionRecords;

    /**
     * Covers only the first eight fields. Several parameters are short, so int expressions passed
     * there need an explicit cast.
     */
    public ApplicationIdentification(byte typeOfTachographCardId, int cardStructureVersion, short noOfEventsPerType, short noOfFaultsPerType, int activityStructureLength, int noOfCardVehicleRecords, short noOfCardPlaceRecords, short noOfCalibrationRecords) {
        this.typeOfTachographCardId = typeOfTachographCardId;
        this.cardStructureVersion = cardStructureVersion;
        this.noOfEventsPerType = noOfEventsPerType;
        this.noOfFaultsPerType = noOfFaultsPerType;
        this.activityStructureLength = activityStructureLength;
        this.noOfCardVehicleRecords = noOfCardVehicleRecords;
        this.noOfCardPlaceRecords = noOfCardPlaceRecords;
        this.noOfCalibrationRecords = noOfCalibrationRecords;
    }

    /**
     * Assigns the same zeros Java would apply anyway. The GNSS and specific-condition counts also
     * remain 0.
     */
    public ApplicationIdentification() {
        this.typeOfTachographCardId = 0;
        this.cardStructureVersion = 0;
        this.noOfEventsPerType = 0;
        this.noOfFaultsPerType = 0;
        this.activityStructureLength = 0;
        this.noOfCardVehicleRecords = 0;
        this.noOfCardPlaceRecords = 0;
        this.noOfCalibrationRecords = 0;
    }

    public byte getTypeOfTachographCardId() {
        return typeOfTachographCardId;
    }

    public void setTypeOfTachographCardId(byte typeOfTachographCardId) {
        this.typeOfTachographCardId = typeOfTachographCardId;
    }

    public int getCardStructureVersion() {
        return cardStructureVersion;
    }

    public void setCardStructureVersion(int cardStructureVersion) {
        this.cardStructureVersion = cardStructureVersion;
    }

    public short getNoOfEventsPerType() {
        return noOfEventsPerType;
    }

    public void setNoOfEventsPerType(short noOfEventsPerType) {
        this.noOfEventsPerType = noOfEventsPerType;
    }

    public short getNoOfFaultsPerType() {
        return noOfFaultsPerType;
    }

    public void setNoOfFaultsPerType(short noOfFaultsPerType) {
        this.noOfFaultsPerType = noOfFaultsPerType;
    }

    public int getActivityStructureLength() {
        return activityStructureLength;
    }

    public void setActivityStructureLength(int activityStructureLength) {
        this.activityStructureLength = activityStructureLength;
    }

    public int getNoOfCardVehicleRecords() {
        return noOfCardVehicleRecords;
    }

    public void setNoOfCardVehicleRecords(int noOfCardVehicleRecords) {
        this.noOfCardVehicleRecords = noOfCardVehicleRecords;
    }

    public short getNoOfCardPlaceRecords() {
        return noOfCardPlaceRecords;
    }

    public void setNoOfCardPlaceRecords(short noOfCardPlaceRecords) {
        this.noOfCardPlaceRecords = noOfCardPlaceRecords;
    }

    public short getNoOfCalibrationRecords() {
        return noOfCalibrationRecords;
    }

    public void setNoOfCalibrationRecords(short noOfCalibrationRecords) {
        this.noOfCalibrationRecords = noOfCalibrationRecords;
    }
}
