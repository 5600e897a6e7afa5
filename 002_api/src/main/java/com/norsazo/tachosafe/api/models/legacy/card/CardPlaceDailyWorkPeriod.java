package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.PlaceRecord;

import java.util.ArrayList;

/**
 * Places where daily work periods began or ended, with the pointer to the newest record.
 */
public class CardPlaceDailyWorkPeriod {

    private short placePointerNewestRecord;
    private ArrayList<PlaceRecord> placeRecords;

    /**
     * Starts with pointer 0 and an empty, non-null list.
     */
    public CardPlaceDailyWorkPeriod() {
        this.placePointerNewestRecord = 0;
        this.placeRecords = new ArrayList<>();
    }

    public void setPlacePointerNewestRecord(short placePointerNewestRecord) {
        this.placePointerNewestRecord = placePointerNewestRecord;
    }

    public ArrayList<PlaceRecord> getPlaceRecords() {
        return placeRecords;
    }

    public void setPlaceRecords(ArrayList<PlaceRecord> placeRecords) {
        this.placeRecords = placeRecords;
    }
}
