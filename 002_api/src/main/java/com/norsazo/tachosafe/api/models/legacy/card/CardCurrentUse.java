/*
 * Records when a card session was opened, as a long time value, and in which vehicle, as a
 * VehicleRegistrationIdentification.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.VehicleRegistrationIdentification;

/**
 * * Clase Java que representa un CardCurrentUse
 * **
 */
public class CardCurrentUse {

    private long sessionOpenTime;
    private VehicleRegistrationIdentification sessionOpenVehicle;

    /**
     * Stores the vehicle reference as passed, so a null argument leaves getSessionOpenVehicle
     * returning null.
     */
    public CardCurrentUse(long sessionOpenTime, VehicleRegistrationIdentification sessionOpenVehicle) {
        this.sessionOpenTime = sessionOpenTime;
        this.sessionOpenVehicle = sessionOpenVehicle;
    }

    /**
     * Defaults to time 0 and a new empty registration object, so the vehicle is non-null until a
     * setter replaces it.
     */
    public CardCurrentUse() {
        this.sessionOpenTime = 0l;
        this.sessionOpenVehicle = new VehicleRegistrationIdentification();
    }

    public long getSessionOpenTime() {
        return sessionOpenTime;
    }

    public void setSessionOpenTime(long sessionOpenTime) {
        this.sessionOpenTime = sessionOpenTime;
    }

    public VehicleRegistrationIdentification getSessionOpenVehicle() {
        return sessionOpenVehicle;
    }

    public void setSessionOpenVehicle(VehicleRegistrationIdentification sessionOpenVehicle) {
        this.sessionOpenVehicle = sessionOpenVehicle;
    }
}
