/*
 * A plain data holder for one fault entry, filled through its setters and read through its getters
 * with no checks or conversions. Each coded item is kept twice, as a short raw code and a String
 * text, and the two are set separately, so nothing keeps them in step. The card number getters
 * hand out the objects held here rather than copies, so callers share state with the record.
 */
package com.norsazo.tachosafe.api.models.legacy.eventsfaults;

import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;

/**
 * One vehicle unit fault entry: type and record purpose (code and text), begin and end time, and the
 * cards in the driver and co-driver slots at its begin and end.
 */
public class VuFaultRecord {
    /**
     * The underscore field holds the raw code and the String below holds its text; setting one
     * leaves the other unchanged, so a record filled with only one keeps the other at its default
     * of 0 or "".
     */
    private short _faultType;
    private String faultType;
    private short _faultRecordPurpose;
    private String faultRecordPurpose;
    /**
     * Both times are stored as given: nothing converts their unit or checks that begin comes
     * before end.
     */
    private long faultBeginTime;
    private long faultEndTime;
    /**
     * Four separate slots, driver and co-driver at begin and at end, each read and replaced on its
     * own.
     */
    private FullCardNumber cardNumberDriverSlotBegin;
    private FullCardNumber cardNumberCodriverSlotBegin;
    private FullCardNumber cardNumberDriverSlotEnd;
    private FullCardNumber cardNumberCodriverSlotEnd;

    /**
     * The card numbers start as fresh empty instances, not null.
     */
    public VuFaultRecord() {
        // Starting the texts at "" rather than null means a getter called before any setter
        // returns an empty string, not null.
        faultType = "";
        faultRecordPurpose = "";
        // Each slot gets its own instance, so changes made to one slot's card number never reach
        // another slot.
        cardNumberDriverSlotBegin = new FullCardNumber();
        cardNumberCodriverSlotBegin = new FullCardNumber();
        cardNumberDriverSlotEnd = new FullCardNumber();
        cardNumberCodriverSlotEnd = new FullCardNumber();
    }

    public short get_faultType() {
        return _faultType;
    }

    public void set_faultType(short _faultType) {
        this._faultType = _faultType;
    }

    public String getFaultType() {
        return faultType;
    }

    public void setFaultType(String faultType) {
        this.faultType = faultType;
    }

    public short get_faultRecordPurpose() {
        return _faultRecordPurpose;
    }

    public void set_faultRecordPurpose(short _faultRecordPurpose) {
        this._faultRecordPurpose = _faultRecordPurpose;
    }

    public String getFaultRecordPurpose() {
        return faultRecordPurpose;
    }

    public void setFaultRecordPurpose(String faultRecordPurpose) {
        this.faultRecordPurpose = faultRecordPurpose;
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

    /**
     * Returns the held instance itself, so changes made through it show in this record.
     */
    public FullCardNumber getCardNumberDriverSlotBegin() {
        return cardNumberDriverSlotBegin;
    }

    /**
     * Plain assignment: any value is accepted, including null, which replaces the empty default
     * instance.
     */
    public void setCardNumberDriverSlotBegin(FullCardNumber cardNumberDriverSlotBegin) {
        this.cardNumberDriverSlotBegin = cardNumberDriverSlotBegin;
    }

    public FullCardNumber getCardNumberCodriverSlotBegin() {
        return cardNumberCodriverSlotBegin;
    }

    public void setCardNumberCodriverSlotBegin(FullCardNumber cardNumberCodriverSlotBegin) {
        this.cardNumberCodriverSlotBegin = cardNumberCodriverSlotBegin;
    }

    public FullCardNumber getCardNumberDriverSlotEnd() {
        return cardNumberDriverSlotEnd;
    }

    public void setCardNumberDriverSlotEnd(FullCardNumber cardNumberDriverSlotEnd) {
        this.cardNumberDriverSlotEnd = cardNumberDriverSlotEnd;
    }

    public FullCardNumber getCardNumberCodriverSlotEnd() {
        return cardNumberCodriverSlotEnd;
    }

    public void setCardNumberCodriverSlotEnd(FullCardNumber cardNumberCodriverSlotEnd) {
        this.cardNumberCodriverSlotEnd = cardNumberCodriverSlotEnd;
    }
}
