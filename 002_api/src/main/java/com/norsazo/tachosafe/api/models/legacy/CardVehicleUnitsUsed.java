package com.norsazo.tachosafe.api.models.legacy;

import java.util.ArrayList;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * CardVehicleUnitsUsed
 * <p>
 * This class represents the vehicle units used records of a card
 */
@Data
@NoArgsConstructor
@ToString
public class CardVehicleUnitsUsed {

    /**
     * The pointer to newest record
     */
    int vehicleUnitPointerNewestRecord;

    /**
     * The list of records
     */
    ArrayList<CardVehicleUnitRecord> cardVehicleUnitRecords;
}
