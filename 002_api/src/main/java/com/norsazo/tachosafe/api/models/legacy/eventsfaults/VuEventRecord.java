/*
 * Plain data holder for one event entry of a vehicle unit, set field by field and read through
 * getters, with nothing computed or checked. It is the element type of the record list held by the
 * vehicle unit event data. Type and record purpose each appear twice, as a short code and as a
 * text, in independent fields with separate setters. A caller that keeps both forms must set both.
 */
package com.norsazo.tachosafe.api.models.legacy.eventsfaults;

import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;

/**
 * One vehicle unit event entry: type and record purpose (code and text), begin and end time, and the
 * cards in the driver and co-driver slots at its begin and end, and the number of similar events
 * that day.
 */
public class VuEventRecord {
    /**
     * Numeric event type; the constructor leaves it at the language default 0, as it does the
     * purpose code, both times and the similar-events count.
     */
    private short _eventType;
    private String eventType;
    private short _eventRecordPurpose;
    private String eventRecordPurpose;
    private long eventBeginTime;
    private long eventEndTime;
    private FullCardNumber cardNumberDriverSlotBegin;
    private FullCardNumber cardNumberCodriverSlotBegin;
    private FullCardNumber cardNumberDriverSlotEnd;
    private FullCardNumber cardNumberCodriverSlotEnd;
    private short similarEventsNumber;

    /**
     * The card numbers start as fresh empty instances, not null.
     */
    public VuEventRecord() {
        // Only the texts and card numbers are set here; the texts start empty rather than null.
        eventType = "";
        eventRecordPurpose = "";
        // Each slot gets its own instance, so changing one slot's card number through its getter
        // does not affect the other three.
        cardNumberDriverSlotBegin = new FullCardNumber();
        cardNumberCodriverSlotBegin = new FullCardNumber();
        cardNumberDriverSlotEnd = new FullCardNumber();
        cardNumberCodriverSlotEnd = new FullCardNumber();
    }

    public short get_eventType() {
        return _eventType;
    }

    public void set_eventType(short _eventType) {
        this._eventType = _eventType;
    }

    /**
     * Returns only the text form; the numeric code is read through get_eventType, and neither form
     * is derived from the other.
     */
    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public short get_eventRecordPurpose() {
        return _eventRecordPurpose;
    }

    public void set_eventRecordPurpose(short _eventRecordPurpose) {
        this._eventRecordPurpose = _eventRecordPurpose;
    }

    public String getEventRecordPurpose() {
        return eventRecordPurpose;
    }

    public void setEventRecordPurpose(String eventRecordPurpose) {
        this.eventRecordPurpose = eventRecordPurpose;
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

    public FullCardNumber getCardNumberDriverSlotBegin() {
        return cardNumberDriverSlotBegin;
    }

    /**
     * Replaces the instance outright; a caller still holding the old one from the getter keeps the
     * old object.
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

    public short getSimilarEventsNumber() {
        return similarEventsNumber;
    }

    public void setSimilarEventsNumber(short similarEventsNumber) {
        this.similarEventsNumber = similarEventsNumber;
    }
}
