package com.norsazo.tachosafe.api.models.legacy.card;

/**
 * Chip serial number and manufacturing references of a card (EF ICC chip data), kept as raw bytes.
 */
public class CardChipIdentification {

    private byte[] icSerialNumber;
    private byte[] icManufacturingReferences;

    /**
     * Both arrays start as zero-filled 4-byte arrays.
     */
    public CardChipIdentification() {
        this.icSerialNumber = new byte[4];
        this.icManufacturingReferences = new byte[4];
    }

    public byte[] getIcSerialNumber() {
        return icSerialNumber;
    }

    public void setIcSerialNumber(byte[] icSerialNumber) {
        this.icSerialNumber = icSerialNumber;
    }

    public byte[] getIcManufacturingReferences() {
        return icManufacturingReferences;
    }

    public void setIcManufacturingReferences(byte[] icManufacturingReferences) {
        this.icManufacturingReferences = icManufacturingReferences;
    }
}
