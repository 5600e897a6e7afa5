/*
 * Plain data holder for one vehicle used with a card, filled through setters and read through
 * getters with no checks. The odometer values are ints and the use times are longs, and all of
 * them start at 0. The vehicle registration has only a getter, so callers fill the constructor's
 * empty object in place rather than replacing it.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.VehicleRegistrationIdentification;

/**
 * One vehicle used with the card: odometer at first and last use, the use times, the vehicle's
 * registration and the VU data block counter.
 */
public class CardVehicleRecord {

    private int vehicleOdometerBegin;
    private int vehicleOdometerEnd;
    private long vehicleFirstUse;
    private long vehicleLastUse;
    private VehicleRegistrationIdentification vehicleRegistrationIdentification;
    /**
     * Stored as a short; a value set here is kept as given, with no range check against the other
     * fields.
     */
    private short vuDataBlockCounter;

    /**
     * Numbers start at 0; the vehicle registration starts as an empty object.
     */
    public CardVehicleRecord() {
        this.vehicleOdometerBegin = 0;
        this.vehicleOdometerEnd = 0;
        this.vehicleFirstUse = 0;
        this.vehicleLastUse = 0;
        // Each record gets its own registration object, so filling one record's registration
        // leaves the others untouched.
        this.vehicleRegistrationIdentification = new VehicleRegistrationIdentification();
        this.vuDataBlockCounter = 0;
    }

    public int getVehicleOdometerBegin() {
        return vehicleOdometerBegin;
    }

    public void setVehicleOdometerBegin(int vehicleOdometerBegin) {
        this.vehicleOdometerBegin = vehicleOdometerBegin;
    }

    public int getVehicleOdometerEnd() {
        return vehicleOdometerEnd;
    }

    public void setVehicleOdometerEnd(int vehicleOdometerEnd) {
        this.vehicleOdometerEnd = vehicleOdometerEnd;
    }

    public long getVehicleFirstUse() {
        return vehicleFirstUse;
    }

    public void setVehicleFirstUse(long vehicleFirstUse) {
        this.vehicleFirstUse = vehicleFirstUse;
    }

    public long getVehicleLastUse() {
        return vehicleLastUse;
    }

    public void setVehicleLastUse(long vehicleLastUse) {
        this.vehicleLastUse = vehicleLastUse;
    }

    public VehicleRegistrationIdentification getVehicleRegistrationIdentification() {
        return vehicleRegistrationIdentification;
    }

    public short getVuDataBlockCounter() {
        return vuDataBlockCounter;
    }

    public void setVuDataBlockCounter(short vuDataBlockCounter) {
        this.vuDataBlockCounter = vuDataBlockCounter;
    }
}
