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
        this.cardExtendedSerialNumber = new ExtendedSerialNumber();
        this.cardApprovalNumber = "";
        this.cardPersonaliserID = 0;
        this.embedderIcAssemblerId = new byte[5];
        this.icIdentifier = new byte[2];
    }

    public void setClockStop(byte clockStop) {
        this.clockStop = clockStop;
    }

    public void setCardExtendedSerialNumber(ExtendedSerialNumber cardExtendedSerialNumber) {
        this.cardExtendedSerialNumber = cardExtendedSerialNumber;
    }

    public void setCardApprovalNumber(String cardApprovalNumber) {
        this.cardApprovalNumber = cardApprovalNumber;
    }

    public void setCardPersonaliserID(byte cardPersonaliserID) {
        this.cardPersonaliserID = cardPersonaliserID;
    }

    public void setEmbedderIcAssemblerId(byte[] embedderIcAssemblerId) {
        this.embedderIcAssemblerId = embedderIcAssemblerId;
    }

    public void setIcIdentifier(byte[] icIdentifier) {
        this.icIdentifier = icIdentifier;
    }
}
