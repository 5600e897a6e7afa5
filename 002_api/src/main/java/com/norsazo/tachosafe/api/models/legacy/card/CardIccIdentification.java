/*
 * Plain data holder for a card's integrated circuit identification, filled through setters and
 * read through getters with no checks or conversions. The constructor gives every reference field
 * a non-null starting value and the two byte-sized fields start at 0, so a fresh instance never
 * returns null unless a setter is given null.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.ExtendedSerialNumber;

/**
 * Integrated circuit card identification of a card: clock stop mode, extended serial number,
 * approval number, personaliser and embedder ids.
 */
public class CardIccIdentification {

    private byte clockStop;
    private ExtendedSerialNumber cardExtendedSerialNumber;
    private String cardApprovalNumber;
    private byte cardPersonaliserID;
    private byte[] embedderIcAssemblerId;
    private byte[] icIdentifier;

    /**
     * The serial number starts as an empty object and the byte arrays zero-filled.
     */
    public CardIccIdentification() {
        this.clockStop = 0;
        // Each instance gets its own serial number object, so two identifications never share one
        // unless a setter makes them.
        this.cardExtendedSerialNumber = new ExtendedSerialNumber();
        this.cardApprovalNumber = "";
        this.cardPersonaliserID = 0;
        // Five zero bytes by default; the setter accepts an array of any length and stores it as
        // given.
        this.embedderIcAssemblerId = new byte[5];
        this.icIdentifier = new byte[2];
    }

    public byte getClockStop() {
        return clockStop;
    }

    public void setClockStop(byte clockStop) {
        this.clockStop = clockStop;
    }

    public ExtendedSerialNumber getCardExtendedSerialNumber() {
        return cardExtendedSerialNumber;
    }

    public void setCardExtendedSerialNumber(ExtendedSerialNumber cardExtendedSerialNumber) {
        this.cardExtendedSerialNumber = cardExtendedSerialNumber;
    }

    public String getCardApprovalNumber() {
        return cardApprovalNumber;
    }

    public void setCardApprovalNumber(String cardApprovalNumber) {
        this.cardApprovalNumber = cardApprovalNumber;
    }

    public byte getCardPersonaliserID() {
        return cardPersonaliserID;
    }

    public void setCardPersonaliserID(byte cardPersonaliserID) {
        this.cardPersonaliserID = cardPersonaliserID;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this object; the
     * same holds for the IC identifier array.
     */
    public byte[] getEmbedderIcAssemblerId() {
        return embedderIcAssemblerId;
    }

    public void setEmbedderIcAssemblerId(byte[] embedderIcAssemblerId) {
        this.embedderIcAssemblerId = embedderIcAssemblerId;
    }

    public byte[] getIcIdentifier() {
        return icIdentifier;
    }

    public void setIcIdentifier(byte[] icIdentifier) {
        this.icIdentifier = icIdentifier;
    }
}
