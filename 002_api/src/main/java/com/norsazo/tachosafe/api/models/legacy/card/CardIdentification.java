/*
 * Plain data holder for a card's identification block, set field by field and read through
 * getters. The issuing member state is held as a short code and as a text in two independent
 * fields, each with its own setter. The card number is created once in the constructor and has no
 * setter, so callers fill it in place through its getter. The authority name can either be filled
 * in place or replaced.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.CardNumber;
import com.norsazo.tachosafe.api.models.legacy.Name;

/**
 * Identification of a card: issuing member state (code and text), card number, issuing authority
 * and the issue, validity begin and expiry dates (seconds since 1970).
 */
public class CardIdentification {

    /**
     * Numeric member state code; starts at 0 and is not kept in step with the text below.
     */
    private short _cardIssuingMemberState;
    private String cardIssuingMemberState;
    private CardNumber cardNumber;
    private Name cardIssuingAuthorityName;
    private long cardIssueDate;
    private long cardValidityBegin;
    private long cardExpiryDate;

    /**
     * The card number and authority name start as empty objects, the dates at 0.
     */
    public CardIdentification() {
        this._cardIssuingMemberState = 0;
        this.cardIssuingMemberState = "";
        this.cardNumber = new CardNumber();
        this.cardIssuingAuthorityName = new Name();
        // Dates stay 0 until set, so a 0 read back cannot tell an unset date from one set to 0.
        this.cardIssueDate = 0;
        this.cardValidityBegin = 0;
        this.cardExpiryDate = 0;
    }

    public short get_cardIssuingMemberState() {
        return _cardIssuingMemberState;
    }

    public void set_cardIssuingMemberState(short _cardIssuingMemberState) {
        this._cardIssuingMemberState = _cardIssuingMemberState;
    }

    public void setCardIssuingMemberState(String cardIssuingMemberState) {
        this.cardIssuingMemberState = cardIssuingMemberState;
    }

    public CardNumber getCardNumber() {
        return cardNumber;
    }

    public Name getCardIssuingAuthorityName() {
        return cardIssuingAuthorityName;
    }

    public void setCardIssuingAuthorityName(Name cardIssuingAuthorityName) {
        this.cardIssuingAuthorityName = cardIssuingAuthorityName;
    }

    public long getCardIssueDate() {
        return cardIssueDate;
    }

    public void setCardIssueDate(long cardIssueDate) {
        this.cardIssueDate = cardIssueDate;
    }

    public long getCardValidityBegin() {
        return cardValidityBegin;
    }

    public void setCardValidityBegin(long cardValidityBegin) {
        this.cardValidityBegin = cardValidityBegin;
    }

    public long getCardExpiryDate() {
        return cardExpiryDate;
    }

    public void setCardExpiryDate(long cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }
}
