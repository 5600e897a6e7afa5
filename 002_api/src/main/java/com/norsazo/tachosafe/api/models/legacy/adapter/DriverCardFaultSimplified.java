/*
 * Flattens one driver card fault into a single record: its id, type code, begin and end times and
 * vehicle registration, together with the card holder's surname, first names and card number. It
 * has the same shape as the event record but is a separate type, so the two cannot be passed in
 * place of each other.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public class DriverCardFaultSimplified {
    private int id;
    /**
     * Held as a short, so a value coming from an int must be cast by the caller, for example
     * (short) 3, and anything above 32767 would not fit.
     */
    private short fault_type; //fault_type
    /**
     * Begin and end times are independent fields; nothing checks that begin is not after end.
     */
    private long fault_begin_time; //fault_begin_time
    private long fault_end_time; //fault_end_time
    private String vehicle_registration_number; //vehicle_registration_number
    private String cardHolderSurname;
    private String cardHolderFirstnames;
    private String cardNumber;

    /**
     * Surname precedes first names in the argument order, and both are Strings, so swapping them
     * compiles and stores the names in the wrong fields; the same holds for the registration
     * number and card number.
     */
    public DriverCardFaultSimplified(int id, short fault_type, long fault_begin_time, long fault_end_time, String vehicle_registration_number, String cardHolderSurname, String cardHolderFirstnames, String cardNumber) {
        this.id = id;
        this.fault_type = fault_type;
        this.fault_begin_time = fault_begin_time;
        this.fault_end_time = fault_end_time;
        this.vehicle_registration_number = vehicle_registration_number;
        this.cardHolderSurname = cardHolderSurname;
        this.cardHolderFirstnames = cardHolderFirstnames;
        this.cardNumber = cardNumber;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public short getFault_type() {
        return fault_type;
    }

    public void setFault_type(short fault_type) {
        this.fault_type = fault_type;
    }

    public long getFault_begin_time() {
        return fault_begin_time;
    }

    public void setFault_begin_time(long fault_begin_time) {
        this.fault_begin_time = fault_begin_time;
    }

    public long getFault_end_time() {
        return fault_end_time;
    }

    public void setFault_end_time(long fault_end_time) {
        this.fault_end_time = fault_end_time;
    }

    public String getVehicle_registration_number() {
        return vehicle_registration_number;
    }

    public void setVehicle_registration_number(String vehicle_registration_number) {
        this.vehicle_registration_number = vehicle_registration_number;
    }

    public String getCardHolderSurname() {
        return cardHolderSurname;
    }

    public void setCardHolderSurname(String cardHolderSurname) {
        this.cardHolderSurname = cardHolderSurname;
    }

    public String getCardHolderFirstnames() {
        return cardHolderFirstnames;
    }

    public void setCardHolderFirstnames(String cardHolderFirstnames) {
        this.cardHolderFirstnames = cardHolderFirstnames;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }
}
