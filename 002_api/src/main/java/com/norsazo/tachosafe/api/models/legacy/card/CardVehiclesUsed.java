package com.norsazo.tachosafe.api.models.legacy.card;

import java.util.ArrayList;

/**
 * The vehicles used with the card, with the pointer to the newest record.
 */
public class CardVehiclesUsed {

    private int vehiclePointerNewestRecord;
    private ArrayList<CardVehicleRecord> cardVehicleRecords;

    /**
     * Starts with pointer 0 and an empty, non-null list.
     */
    public CardVehiclesUsed() {
        this.vehiclePointerNewestRecord = 0;
        this.cardVehicleRecords = new ArrayList<>();
    }

    public void setVehiclePointerNewestRecord(int vehiclePointerNewestRecord) {
        this.vehiclePointerNewestRecord = vehiclePointerNewestRecord;
    }

    public ArrayList<CardVehicleRecord> getCardVehicleRecords() {
        return cardVehicleRecords;
    }

    public void setCardVehicleRecords(ArrayList<CardVehicleRecord> cardVehicleRecords) {
        this.cardVehicleRecords = cardVehicleRecords;
    }
}
