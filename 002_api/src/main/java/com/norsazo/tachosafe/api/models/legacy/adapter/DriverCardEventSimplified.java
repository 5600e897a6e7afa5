/*
 * Flattens one driver card event into a single record: its id, type code, begin and end times and
 * vehicle registration, together with the card holder's surname, first names and card number. The
 * class only stores and returns these values and does no checks.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public class DriverCardEventSimplified {
    private int id;
    /**
     * Held as a short, so a value coming from an int must be cast by the caller, for example
     * (short) 5, and anything above 32767 would not fit.
     */
    private short event_type; //event_type
    /**
     * Begin and end times are independent fields; nothing checks that begin is not after end.
     */
    private long event_begin_time; //event_begin_time
    private long event_end_time; //event_end_time
    private String vehicle_registration_number; //vehicle_registration_number
    private String cardHolderSurname;
    private String cardHolderFirstnames;
    private String cardNumber;

    /**
     * Surname comes before first names in the argument order, and both are Strings, so swapping
     * them compiles and stores the names in the wrong fields; the same holds for the registration
     * number and card number.
     */
    public DriverCardEventSimplified(int id, short event_type, long event_begin_time, long event_end_time, String vehicle_registration_number, String cardHolderSurname, String cardHolderFirstnames, String cardNumber) {
        this.id = id;
        this.event_type = event_type;
        this.event_begin_time = event_begin_time;
        this.event_end_time = event_end_time;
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

    public short getEvent_type() {
        return event_type;
    }

    public void setEvent_type(short event_type) {
        this.event_type = event_type;
    }

    public long getEvent_begin_time() {
        return event_begin_time;
    }

    public void setEvent_begin_time(long event_begin_time) {
        this.event_begin_time = event_begin_time;
    }

    public long getEvent_end_time() {
        return event_end_time;
    }

    public void setEvent_end_time(long event_end_time) {
        this.event_end_time = event_end_time;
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
