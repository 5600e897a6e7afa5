/*
 * Describes one card session in a vehicle unit. It records who held the card, which card it was,
 * its expiry, insertion and withdrawal times with the odometer at each, the slot, the previous
 * vehicle, and a manual-input flag. It also holds an id and an activityId used to link it to other
 * stored data. Slot and manual-input flag each exist twice, as a raw byte code and as a text form.
 * The underscore-prefixed accessors reach the byte codes, while the plain accessors reach the
 * strings. Nothing keeps each pair consistent.
 */
package com.norsazo.tachosafe.api.models.legacy;

public class VuCardIWRecord {

    /**
     * Own identifier. activityId holds a separate link value, and the class does not check that
     * either is set.
     */
    private int id;
    private CardHolderName cardHolderName;
    private FullCardNumber fullCardNumber;
    private long cardExpiryDate;
    private long cardInsertionTime;
    /**
     * Odometer readings are ints with no unit applied here. The distance of a session is
     * withdrawal minus insertion only if both are filled in.
     */
    private int vehicleOdometerValueAtInsertion;
    /**
     * Raw slot code. It is read and written only through get_cardSlotNumber and
     * set_cardSlotNumber.
     */
    private byte cardSlotNumberCode;
    private String cardSlotNumber;
    private long cardWithdrawalTime;
    private int vehicleOdometerValueAtWithdrawal;
    private PreviousVehicleInfo previousVehicleInfo;
    /**
     * Raw manual-input code. It is read and written only through get_manualInputFlag and
     * set_manualInputFlag, and the String field below is independent of it.
     */
    private byte manualInputFlagCode;
    private String manualInputFlag;

    private int activityId;

    /**
     * activityId is the last parameter, even though its field is declared after manualInputFlag.
     * Argument order must follow this signature.
     */
    public VuCardIWRecord(int id, CardHolderName cardHolderName, FullCardNumber fullCardNumber, long cardExpiryDate, long cardInsertionTime, int vehicleOdometerValueAtInsertion, byte cardSlotNumberCode, String cardSlotNumber, long cardWithdrawalTime, int vehicleOdometerValueAtWithdrawal, PreviousVehicleInfo previousVehicleInfo, byte manualInputFlagCode, String manualInputFlag, int activityId) {
        this.id = id;
        this.cardHolderName = cardHolderName;
        this.fullCardNumber = fullCardNumber;
        this.cardExpiryDate = cardExpiryDate;
        this.cardInsertionTime = cardInsertionTime;
        this.vehicleOdometerValueAtInsertion = vehicleOdometerValueAtInsertion;
        this.cardSlotNumberCode = cardSlotNumberCode;
        this.cardSlotNumber = cardSlotNumber;
        this.cardWithdrawalTime = cardWithdrawalTime;
        this.vehicleOdometerValueAtWithdrawal = vehicleOdometerValueAtWithdrawal;
        this.previousVehicleInfo = previousVehicleInfo;
        this.manualInputFlagCode = manualInputFlagCode;
        this.manualInputFlag = manualInputFlag;
        this.activityId = activityId;
    }

    /**
     * Creates empty nested holder, card-number and previous-vehicle objects, so their getters
     * return non-null on a fresh instance. Times and odometers are 0, and the slot and flag
     * strings are null.
     */
    public VuCardIWRecord() {
        this.id = 0;
        this.cardHolderName = new CardHolderName();
        this.fullCardNumber = new FullCardNumber();
        this.cardExpiryDate = 0;
        this.cardInsertionTime = 0;
        this.vehicleOdometerValueAtInsertion = 0;
        this.cardSlotNumberCode = 0;
        this.cardSlotNumber = null;
        this.cardWithdrawalTime = 0;
        this.vehicleOdometerValueAtWithdrawal = 0;
        this.previousVehicleInfo = new PreviousVehicleInfo();
        this.manualInputFlagCode = 0;
        this.manualInputFlag = null;
        this.activityId = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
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
     * Returns the byte slot code, not the String returned by getCardSlotNumber.
     */
    public byte get_cardSlotNumber() {
        return cardSlotNumberCode;
    }

    public void set_cardSlotNumber(byte cardSlotNumberCode) {
        this.cardSlotNumberCode = cardSlotNumberCode;
    }

    /**
     * Returns the byte flag code, not the String returned by getManualInputFlag.
     */
    public byte get_manualInputFlag() {
        return manualInputFlagCode;
    }

    public void set_manualInputFlag(byte manualInputFlagCode) {
        this.manualInputFlagCode = manualInputFlagCode;
    }
}
