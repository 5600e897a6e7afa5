/*
 * A plain data holder for one overspeeding entry, filled through setters and read through getters
 * with no checks. Type and record purpose each come as a short raw code and a String text that are
 * set independently. Only the driver slot at the event's begin is recorded; the speeds and the
 * similar-event count are short values stored exactly as given.
 */
package com.norsazo.tachosafe.api.models.legacy.eventsfaults;

import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;

/**
 * One overspeeding event of a vehicle unit: type and record purpose (code and text), begin and end
 * time, maximum and average speed, the driver card at its begin and the number of similar events.
 */
public class VuOverSpeedingEventRecord {
    /**
     * The raw code and its text are separate fields; nothing here derives one from the other or
     * checks that they agree.
     */
    private short _eventType;
    private String eventType;
    private short _eventRecordPurpose;
    private String eventRecordPurpose;
    private long eventBeginTime;
    private long eventEndTime;
    /**
     * Both speeds are stored unchecked: nothing keeps the average at or below the maximum, or
     * enforces any range.
     */
    private short maxSpeedValue;
    private short averageSpeedValue;
    private FullCardNumber cardNumberDriverSlotBegin;
    /**
     * Stored as given; nothing here counts events to produce this number.
     */
    private short similarEventsNumber;

    /**
     * The card number starts as a fresh empty instance, not null.
     */
    public VuOverSpeedingEventRecord() {
        // Empty strings, not null, so the text getters return "" until a setter runs.
        eventType = "";
        eventRecordPurpose = "";
        // Unlike the fault record, there is one card slot only, and it starts non-null.
        cardNumberDriverSlotBegin = new FullCardNumber();
    }

    public short get_eventType() {
        return _eventType;
    }

    public void set_eventType(short _eventType) {
        this._eventType = _eventType;
    }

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

    public short getMaxSpeedValue() {
        return maxSpeedValue;
    }

    public void setMaxSpeedValue(short maxSpeedValue) {
        this.maxSpeedValue = maxSpeedValue;
    }

    public short getAverageSpeedValue() {
        return averageSpeedValue;
    }

    public void setAverageSpeedValue(short averageSpeedValue) {
        this.averageSpeedValue = averageSpeedValue;
    }

    /**
     * Returns the held instance, so edits made through it change this record.
     */
    public FullCardNumber getCardNumberDriverSlotBegin() {
        return cardNumberDriverSlotBegin;
    }

    /**
     * Any value is accepted, null included, and replaces the default instance.
     */
    public void setCardNumberDriverSlotBegin(FullCardNumber cardNumberDriverSlotBegin) {
        this.cardNumberDriverSlotBegin = cardNumberDriverSlotBegin;
    }

    public short getSimilarEventsNumber() {
        return similarEventsNumber;
    }

    public void setSimilarEventsNumber(short similarEventsNumber) {
        this.similarEventsNumber = similarEventsNumber;
    }
}
