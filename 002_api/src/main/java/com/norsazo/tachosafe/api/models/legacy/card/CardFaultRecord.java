package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.VehicleRegistrationIdentification;

/**
 * One card fault record: its type code, begin and end time and the vehicle it happened in.
 */
public class CardFaultRecord {

    private short faultType;
    private long faultBeginTime;
    private long faultEndTime;
    private VehicleRegistrationIdentification faultVehicleRegistration;

    /**
     * Type and times start at 0; the vehicle registration starts as an empty object.
     */
    public CardFaultRecord() {
        this.faultType = 0;
        this.faultBeginTime = 0;
        this.faultEndTime = 0;
        this.faultVehicleRegistration = new VehicleRegistrationIdentification();
    }

    public short getFaultType() {
        return faultType;
    }

    public void setFaultType(short faultType) {
        this.faultType = faultType;
    }

    public long getFaultBeginTime() {
        return faultBeginTime;
    }

    public void setFaultBeginTime(long faultBeginTime) {
        this.faultBeginTime = faultBeginTime;
    }

    public long getFaultEndTime() {
        return faultEndTime;
    }

    public void setFaultEndTime(long faultEndTime) {
        this.faultEndTime = faultEndTime;
    }

    public VehicleRegistrationIdentification getFaultVehicleRegistration() {
        return faultVehicleRegistration;
    }
}
