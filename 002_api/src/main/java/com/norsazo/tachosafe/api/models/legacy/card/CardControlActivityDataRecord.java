/*
 * Extends VuControlActivityRecord with the registration of the vehicle in which a control took
 * place. Every other control detail, such as type, time, card number, download period and overview
 * id, lives in the superclass.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;
import com.norsazo.tachosafe.api.models.legacy.VehicleRegistrationIdentification;
import com.norsazo.tachosafe.api.models.legacy.overview.VuControlActivityRecord;

/**
 * * Clase Java que representa un CardControlActivityDataRecord
 * **
 */
public class CardControlActivityDataRecord extends VuControlActivityRecord {

    private VehicleRegistrationIdentification controlVehicleRegistration;

    public CardControlActivityDataRecord(int id, byte controlType, long controlTime, FullCardNumber controlCardNumber, VehicleRegistrationIdentification controlVehicleRegistration, long downloadPeriodBeginTime, long downloadPeriodEndTime, int overviewId) {
        // The call to the superclass must come first. The registration sits between card number
        // and download period in this signature but is left out of the call, so only this class
        // stores it.
        super(id, controlType, controlTime, controlCardNumber, downloadPeriodBeginTime, downloadPeriodEndTime, overviewId);
        this.controlVehicleRegistration = controlVehicleRegistration;
    }

    /**
     * Relies on the superclass no-arg constructor, which Java calls implicitly. The only field set
     * here is the registration, which starts as a new empty VehicleRegistrationIdentification.
     */
    public CardControlActivityDataRecord() {
        this.controlVehicleRegistration = new VehicleRegistrationIdentification();
    }

    public VehicleRegistrationIdentification getControlVehicleRegistration() {
        return controlVehicleRegistration;
    }

    public void setControlVehicleRegistration(VehicleRegistrationIdentification controlVehicleRegistration) {
        this.controlVehicleRegistration = controlVehicleRegistration;
    }
}
