package com.norsazo.tachosafe.api.models.legacy;

/**
 * Identification of relation to a previous card withdrawal including the last time/date
 * when the card was withdrawn.
 */
public class PreviousVehicleInfo {

    /// Vehicle registration of the vehicle used during the previous
    /// card withdrawal.
    private VehicleRegistrationIdentification vehicleRegistrationIdentification;

    /// Time and date of card withdrawal from the previous vehicle.
    private long cardWithdrawalTime;

    /**
     * Stores the given registration reference as passed; a null argument is kept.
     */
    public PreviousVehicleInfo(VehicleRegistrationIdentification vehicleRegistrationIdentification, long cardWithdrawalTime) {
        this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
        this.cardWithdrawalTime = cardWithdrawalTime;
    }

    /**
     * Builds an empty registration rather than null, so the getter returns non-null until a setter
     * passes null.
     */
    public PreviousVehicleInfo() {
        this.vehicleRegistrationIdentification = new VehicleRegistrationIdentification();
        this.cardWithdrawalTime = 0;
    }

    /**
     * Bean introspection takes the property name vehicleRegistartionIdentification from these
     * accessors, not from the field name.
     */
    public VehicleRegistrationIdentification getVehicleRegistartionIdentification() {
        return vehicleRegistrationIdentification;
    }

    public void setVehicleRegistartionIdentification(VehicleRegistrationIdentification vehicleRegistrationIdentification) {
        this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
    }

    public long getCardWithdrawalTime() {
        return cardWithdrawalTime;
    }

    public void setCardWithdrawalTime(long cardWithdrawalTime) {
        this.cardWithdrawalTime = cardWithdrawalTime;
    }
}
