package com.norsazo.tachosafe.api.models.legacy.card;

import java.util.ArrayList;

/**
 * The event records of a card. The count is the number of records per event type as the parser
 * derived it from the file size, not the size of the list, which holds only the used records.
 */
public class CardEventData {

    private byte noOfCardEventRecords;
    private ArrayList<CardEventRecord> cardEventRecords;

    /**
     * Starts with a count of 0 and an empty, non-null list.
     */
    public CardEventData() {
        this.noOfCardEventRecords = 0;
        this.cardEventRecords = new ArrayList<>();
    }

    public void setNoOfCardEventRecords(byte noOfCardEventRecords) {
        this.noOfCardEventRecords = noOfCardEventRecords;
    }

    public ArrayList<CardEventRecord> getCardEventRecords() {
        return cardEventRecords;
    }

    public void setCardEventRecords(ArrayList<CardEventRecord> cardEventRecords) {
        this.cardEventRecords = cardEventRecords;
    }
}
