/*
 * Holds one VuCardIWRecord as a mutable bean. It keeps card holder and card number objects,
 * expiry, insertion and withdrawal times, odometer values at insertion and withdrawal,
 * previous-vehicle data, and two values held in both raw and text form. Every value comes from the
 * constructor or a setter, and no method derives or validates one value from another.
 */
package com.norsazo.tachosafe.api.models.legacy.activity;

import com.norsazo.tachosafe.api.models.legacy.CardHolderName;
import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;
import com.norsazo.tachosafe.api.models.legacy.PreviousVehicleInfo;

public class VuCardIWRecord {
    /**
     * id and parentId are only stored and returned. No code in this class checks them against each
     * other or against any parent object.
     */
    private int id;

    private CardHolderName cardHolderName;
    private FullCardNumber fullCardNumber;
    private long cardExpiryDate;
    private long cardInsertionTime;
    /**
     * Odometer values are ints here, while VuActivityDailyRecord keeps its odometer value as a
     * long.
     */
    private int vehicleOdometerValueAtInsertion;
    /**
     * The underscore field is the raw byte and cardSlotNumber is its text form. Each setter
     * changes only its own field, so after set_cardSlotNumber((byte) 1), getCardSlotNumber() still
     * returns whatever string was there before. A byte holds -128 to 127.
     */
    private byte _cardSlotNumber;
    private String cardSlotNumber;
    private long cardWithdrawalTime;
    private int vehicleOdometerValueAtWithdrawal;
    private PreviousVehicleInfo previousVehicleInfo;
    /**
     * Uses the same raw/text pairing as the card slot: set_manualInputFlag and setManualInputFlag
     * each update only their own field.
     */
    private byte _manualInputFlag;
    private String manualInputFlag;
    private int parentId;

    /**
     * Assigns all fourteen arguments as given, with no checks. A raw byte and a string that
     * disagree are both kept as passed.
     */
    public VuCardIWRecord(
            int id,
            CardHolderName cardHolderName,
            FullCardNumber fullCardNumber,
            long cardExpiryDate,
            long cardInsertionTime,
            int vehicleOdometerValueAtInsertion,
            byte _cardSlotNumber,
            String cardSlotNumber,
            long cardWithdrawalTime,
            int vehicleOdometerValueAtWithdrawal,
            PreviousVehicleInfo previousVehicleInfo,
            byte _manualInputFlag,
            String manualInputFlag,
            int parentId
    ) {
        this.id = id;
        this.cardHolderName = cardHolderName;
        this.fullCardNumber = fullCardNumber;
        this.cardExpiryDate = cardExpiryDate;
        this.cardInsertionTime = cardInsertionTime;
        this.vehicleOdometerValueAtInsertion = vehicleOdometerValueAtInsertion;
        this._cardSlotNumber = _cardSlotNumber;
        this.cardSlotNumber = cardSlotNumber;
        this.cardWithdrawalTime = cardWithdrawalTime;
        this.vehicleOdometerValueAtWithdrawal = vehicleOdometerValueAtWithdrawal;
        this.previousVehicleInfo = previousVehicleInfo;
        this._manualInputFlag = _manualInputFlag;
        this.manualInputFlag = manualInputFlag;
        this.parentId = parentId;
    }

    /**
     * Nested objects start as fresh instances, so their getters return non-null. Both text fields
     * start null, so getCardSlotNumber() and getManualInputFlag() return null until set, even
     * though their raw bytes read 0.
     */
    public VuCardIWRecord() {
        this.id = 0;
        this.cardHolderName = new CardHolderName();
        this.fullCardNumber = new FullCardNumber();
        this.cardExpiryDate = 0;
        this.cardInsertionTime = 0;
        this.vehicleOdometerValueAtInsertion = 0;
        this._cardSlotNumber = 0;
        this.cardSlotNumber = null;
        this.cardWithdrawalTime = 0;
        this.vehicleOdometerValueAtWithdrawal = 0;
        this.previousVehicleInfo = new PreviousVehicleInfo();
        this._manualInputFlag = 0;
        this.manualInputFlag = null;
        this.parentId = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public CardHolderName getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(CardHolderName cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public FullCardNumber getFullCardNumber() {
        return fullCardNumber;
    }

    public void setFullCardNumber(FullCardNumber fullCardNumber) {
        this.fullCardNumber = fullCardNumber;
    }

    public long getCardExpiryDate() {
        return cardExpiryDate;
    }

    public void setCardExpiryDate(long cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }

    public long getCardInsertionTime() {
        return cardInsertionTime;
    }

    public void setCardInsertionTime(long cardInsertionTime) {
        this.cardInsertionTime = cardInsertionTime;
    }

    public int getVehicleOdometerValueAtInsertion() {
        return vehicleOdometerValueAtInsertion;
    }

    public void setVehicleOdometerValueAtInsertion(int vehicleOdometerValueAtInsertion) {
        this.vehicleOdometerValueAtInsertion = vehicleOdometerValueAtInsertion;
    }

    public String getCardSlotNumber() {
        return cardSlotNumber;
    }

    public void setCardSlotNumber(String cardSlotNumber) {
        this.cardSlotNumber = cardSlotNumber;
    }

    public long getCardWithdrawalTime() {
        return cardWithdrawalTime;
    }

    public void setCardWithdrawalTime(long cardWithdrawalTime) {
        this.cardWithdrawalTime = cardWithdrawalTime;
    }

    public int getVehicleOdometerValueAtWithdrawal() {
        return vehicleOdometerValueAtWithdrawal;
    }

    public void setVehicleOdometerValueAtWithdrawal(int vehicleOdometerValueAtWithdrawal) {
        this.vehicleOdometerValueAtWithdrawal = vehicleOdometerValueAtWithdrawal;
    }

    public PreviousVehicleInfo getPreviousVehicleInfo() {
        return previousVehicleInfo;
    }

    public void setPreviousVehicleInfo(PreviousVehicleInfo previousVehicleInfo) {
        this.previousVehicleInfo = previousVehicleInfo;
    }

    public String getManualInputFlag() {
        return manualInputFlag;
    }

    public void setManualInputFlag(String manualInputFlag) {
        this.manualInputFlag = manualInputFlag;
    }

    /**
     * The underscore accessors expose the raw byte, while the text getters above return the
     * separate string field.
     */
    public byte get_cardSlotNumber() {
        return _cardSlotNumber;
    }

    public void set_cardSlotNumber(byte _cardSlotNumber) {
        this._cardSlotNumber = _cardSlotNumber;
    }

    public byte get_manualInputFlag() {
        return _manualInputFlag;
    }

    public void set_manualInputFlag(byte _manualInputFlag) {
        this._manualInputFlag = _manualInputFlag;
    }
}
