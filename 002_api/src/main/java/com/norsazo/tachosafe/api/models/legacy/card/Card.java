/*
 * Pairs a card's ICC identification with its chip identification. The no-arg constructor creates a
 * fresh object of each type, so both getters return non-null values by default. The two-argument
 * constructor stores whatever it receives, null included.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

/**
 * * Clase Java que representa una Card
 * **
 */
public class Card {

    /**
     * Both parts are held by reference: the setters and the full constructor share the caller's
     * objects rather than copying them.
     */
    private CardIccIdentification cardIccIdentification;
    private CardChipIdentification cardChipIdentification;

    public Card(CardIccIdentification cardIccIdentification, CardChipIdentification cardChipIdentification) {
        this.cardIccIdentification = cardIccIdentification;
        this.cardChipIdentification = cardChipIdentification;
    }

    public Card() {
        this.cardIccIdentification = new CardIccIdentification();
        this.cardChipIdentification = new CardChipIdentification();
    }

    public CardIccIdentification getCardIccIdentification() {
        return cardIccIdentification;
    }

    public void setCardIccIdentification(CardIccIdentification cardIccIdentification) {
        this.cardIccIdentification = cardIccIdentification;
    }

    public CardChipIdentification getCardChipIdentification() {
        return cardChipIdentification;
    }

    public void setCardChipIdentification(CardChipIdentification cardChipIdentification) {
        this.cardChipIdentification = cardChipIdentification;
    }
}
