package com.norsazo.tachosafe.api.models.legacy.card;

import java.util.ArrayList;

/**
 * The fault records of a card. The count is the number of records per fault type as the parser
 * derived it from the file size, not the size of the list, which holds only the used records.
 */
public class CardFaultData {

    private byte noOfCardFaultRecords;
    private ArrayList<CardFaultRecord> cardFaultRecords;

    /**
     * Starts with a count of 0 and an empty, non-null list.
     */
    public CardFaultData() {
        this.noOfCardFaultRecords = 0;
        this.cardFaultRecords = new ArrayList<>();
    }

    public void setNoOfCardFaultRecords(byte noOfCardFaultRecords) {
        this.noOfCardFaultRecords = noOfCardFaultRecords;
    }

    public ArrayList<CardFaultRecord> getCardFaultRecords() {
        return cardFaultRecords;
    }

    public void setCardFaultRecords(ArrayList<CardFaultRecord> cardFaultRecords) {
        this.cardFaultRecords = cardFaultRecords;
    }
}
