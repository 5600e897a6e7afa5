/*
 * Mutable holder for a card identity that keeps the card type and the issuing member state twice
 * each, once as text and once as a number. It also holds a nested CardNumber and a generation that
 * defaults to 1. Nothing links the text form to the numeric form, so each pair must be kept in
 * step through its own setters.
 */
package com.norsazo.tachosafe.api.models.legacy;

/**
 * FullCardNumber
 * <p>
 * This class implements a Full Card Number
 */
public class FullCardNumber {

    private String cardType;
    private int _cardType;
    private String cardIssuingMemberState;
    private short _cardIssuingMemberState;
    private CardNumber cardNumber;
    /**
     * The initializer sets 1 even when the five-argument constructor runs, because that
     * constructor never assigns the generation.
     */
    private short _generation = 1;

    public FullCardNumber() {
        this.cardType = null;
        this._cardType = 0;
        this.cardIssuingMemberState = null;
        this._cardIssuingMemberState = 0;
        // Unlike the other reference fields, the card number starts as a new CardNumber, so
        // getCardNumber returns non-null after this constructor.
        this.cardNumber = new CardNumber();
        this._generation = 1;
    }

    public FullCardNumber(String cardType, int _cardType, String cardIssuingMemberState, short _cardIssuingMemberState, CardNumber cardNumber) {
        this.cardType = cardType;
        this._cardType = _cardType;
        this.cardIssuingMemberState = cardIssuingMemberState;
        this._cardIssuingMemberState = _cardIssuingMemberState;
        this.cardNumber = cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardIssuingMemberState() {
        return cardIssuingMemberState;
    }

    public void setCardIssuingMemberState(String cardIssuingMemberState) {
        this.cardIssuingMemberState = cardIssuingMemberState;
    }

    public CardNumber getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(CardNumber cardNumber) {
        this.cardNumber = cardNumber;
    }

    public int get_cardType() {
        return _cardType;
    }

    /**
     * The short argument widens into the int field, so get_cardType returns the same value, for
     * example 3 for 3.
     */
    public void set_cardType(short _cardType) {
        this._cardType = _cardType;
    }

    public short get_cardIssuingMemberState() {
        return _cardIssuingMemberState;
    }

    public void set_cardIssuingMemberState(short _cardIssuingMemberState) {
        this._cardIssuingMemberState = _cardIssuingMemberState;
    }

    public short getGeneration() {
        return _generation;
    }

    public void setGeneration(short gen) {
        this._generation = gen;
    }
}
