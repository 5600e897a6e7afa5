/*
 * Plain data holder for the card holder's driving licence, filled field by field through its
 * setters and read back through its getters; nothing is computed or checked. The issuing nation is
 * kept twice, as a short code and as a text, in two separate fields with separate setters, so a
 * caller that sets one must also set the other to keep them in step.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.Name;

/**
 * Driving licence of the card holder: issuing authority, issuing nation (code and text) and
 * licence number.
 */
public class CardDrivingLicenceInformation {

    private Name drivingLicenceIssuingAuthority;
    /**
     * Numeric form of the issuing nation; starts at 0 and is never derived from the text field
     * below.
     */
    private short _drivingLicenceIssuingNation;
    private String drivingLicenceIssuingNation;
    private String drivingLicenceNumber;

    /**
     * The authority starts as an empty Name, the strings empty.
     */
    public CardDrivingLicenceInformation() {
        this.drivingLicenceIssuingAuthority = new Name();
        this._drivingLicenceIssuingNation = 0;
        this.drivingLicenceIssuingNation = "";
        this.drivingLicenceNumber = "";
    }

    public Name getDrivingLicenceIssuingAuthority() {
        return drivingLicenceIssuingAuthority;
    }

    public void setDrivingLicenceIssuingAuthority(Name drivingLicenceIssuingAuthority) {
        this.drivingLicenceIssuingAuthority = drivingLicenceIssuingAuthority;
    }

    public short get_drivingLicenceIssuingNation() {
        return _drivingLicenceIssuingNation;
    }

    public void set_drivingLicenceIssuingNation(short _drivingLicenceIssuingNation) {
        this._drivingLicenceIssuingNation = _drivingLicenceIssuingNation;
    }

    public String getDrivingLicenceIssuingNation() {
        return drivingLicenceIssuingNation;
    }

    public void setDrivingLicenceIssuingNation(String drivingLicenceIssuingNation) {
        this.drivingLicenceIssuingNation = drivingLicenceIssuingNation;
    }

    public String getDrivingLicenceNumber() {
        return drivingLicenceNumber;
    }

    public void setDrivingLicenceNumber(String drivingLicenceNumber) {
        this.drivingLicenceNumber = drivingLicenceNumber;
    }
}
