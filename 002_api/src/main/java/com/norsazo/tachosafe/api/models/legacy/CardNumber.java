package com.norsazo.tachosafe.api.models.legacy;

/** Card number. Driver OR Owner card types and their number.
 *     The card number consists of the driver (or owner identification)
 * number, the card consecutive index, card replacement index and card renewal index.
 */
public class CardNumber {

    private String driverIdentification;
    private String ownerIdentification;
    private byte cardReplacementIndex;
    private byte cardRenewalIndex;
    private byte cardConsecutiveIndex;
    private String cardNumber;


    public CardNumber() {
        this.driverIdentification = null;
        this.ownerIdentification = null;
        this.cardReplacementIndex = 0;
        this.cardRenewalIndex = 0;
        this.cardConsecutiveIndex = 0;
    }

    public CardNumber(String ownerIdentification, byte cardReplacementIndex, byte cardRenewalIndex, byte cardConsecutiveIndex) {
        this.ownerIdentification = ownerIdentification;
        this.cardReplacementIndex = cardReplacementIndex;
        this.cardRenewalIndex = cardRenewalIndex;
        this.cardConsecutiveIndex = cardConsecutiveIndex;

        // The indices are ASCII digit bytes, and subtracting '0' gives their value. For example,
        // consecutive '1', replacement '0' and renewal '2' give owner id + "102". A non-digit such
        // as 'A' (65) gives 17.
        cardNumber = String.format("%s%d%d%d",
                ownerIdentification,
                (cardConsecutiveIndex - (int)'0'),
                (cardReplacementIndex - (int)'0'),
                (cardRenewalIndex - (int)'0'));
    }

    /**
     * Driver cards carry no consecutive index. Id "D123" with replacement '1' and renewal '0'
     * gives "D12310".
     */
    public CardNumber(String driverIdentification, byte cardReplacementIndex, byte cardRenewalIndex) {
        this.driverIdentification = driverIdentification;
        this.cardReplacementIndex = cardReplacementIndex;
        this.cardRenewalIndex = cardRenewalIndex;


        cardNumber = String.format("%s%d%d",
                driverIdentification,
                (cardReplacementIndex - (int)'0'),
                (cardRenewalIndex - (int)'0'));
    }


    /**
     * Only cardNumber is set. Both ids stay null and the indices stay 0.
     */
    public CardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getDriverIdentification() {
        return driverIdentification;
    }

    public void setDriverIdentification(String driverIdentification) {
        this.driverIdentification = driverIdentification;
    }

    public String getOwnerIdentification() {
        return ownerIdentification;
    }

    public void setOwnerIdentification(String ownerIdentification) {
        this.ownerIdentification = ownerIdentification;
    }

    public byte getCardReplacementIndex() {
        return cardReplacementIndex;
    }

    public void setCardReplacementIndex(byte cardReplacementIndex) {
        this.cardReplacementIndex = cardReplacementIndex;
    }

    public byte getCardRenewalIndex() {
        return cardRenewalIndex;
    }

    public void setCardRenewalIndex(byte cardRenewalIndex) {
        this.cardRenewalIndex = cardRenewalIndex;
    }

    public byte getCardConsecutiveIndex() {
        return cardConsecutiveIndex;
    }

    public void setCardConsecutiveIndex(byte cardConsecutiveIndex) {
        this.cardConsecutiveIndex = cardConsecutiveIndex;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    @Override
    public String toString() {
        // driverIdentification takes precedence. Owner formatting is used only when it is null,
        // and the stored card number when both ids are null.
        String str = driverIdentification;
        if (str == null && ownerIdentification == null) {
            return cardNumber;
        }
        if (str == null) {
            // owner cards carry a consecutive index, driver cards don't
            str = ownerIdentification;
            str += (cardConsecutiveIndex - (int)'0');
        }
        // Appends replacement before renewal. A driver id with replacement '3' and renewal '1'
        // ends in "31".
        str += (cardReplacementIndex - (int)'0');
        str += (cardRenewalIndex - (int)'0');
        return str;
    }
}
