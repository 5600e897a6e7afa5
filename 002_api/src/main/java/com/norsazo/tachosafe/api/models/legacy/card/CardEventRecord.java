package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.VehicleRegistrationIdentification;

/**
 * One card event record: its type code, begin and end time and the vehicle it happened in.
 */
public class CardEventRecord {

    private short eventType;
    private long eventBeginTime;
    private long eventEndTime;
    private VehicleRegistrationIdentification eventVehicleRegistartion;

    /**
     * Type and times start at 0; the vehicle registration starts as an empty object.
     */
    public CardEventRecord() {
        this.eventType = 0;
        this.eventBeginTime = 0;
        this.eventEndTime = 0;
        this.eventVehicleRegistartion = new VehicleRegistrationIdentification();
    }

    public short getEventType() {
        return eventType;
    }

    public void setEventType(short eventType) {
        this.eventType = eventType;
    }

    public long getEventBeginTime() {
        return eventBeginTime;
    }

    public void setEventBeginTime(long eventBeginTime) {
        this.eventBeginTime = eventBeginTime;
    }

    public long getEventEndTime() {
        return eventEndTime;
    }

    public void setEventEndTime(long eventEndTime) {
        this.eventEndTime = eventEndTime;
    }

    public VehicleRegistrationIdentification getEventVehicleRegistartion() {
        return eventVehicleRegistartion;
    }
}
