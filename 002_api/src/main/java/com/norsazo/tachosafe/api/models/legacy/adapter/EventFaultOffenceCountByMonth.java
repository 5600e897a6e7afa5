/*
 * Holds, for one month key, how many events, faults and offences were counted. The counts are
 * stored as given; no total is derived, and nothing stops a count from being negative.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public class EventFaultOffenceCountByMonth {
    /**
     * The month is a long key supplied by the caller; nothing here rounds it to the start of a
     * month.
     */
    private long month;
    private int eventCount;
    private int faultCount;
    private int offenceCount;

    public EventFaultOffenceCountByMonth(long month, int eventCount, int faultCount, int offenceCount) {
        this.month = month;
        this.eventCount = eventCount;
        this.faultCount = faultCount;
        this.offenceCount = offenceCount;
    }

    public long getMonth() {
        return month;
    }

    public void setMonth(long month) {
        this.month = month;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public int getFaultCount() {
        return faultCount;
    }

    public void setFaultCount(int faultCount) {
        this.faultCount = faultCount;
    }

    public int getOffenceCount() {
        return offenceCount;
    }

    public void setOffenceCount(int offenceCount) {
        this.offenceCount = offenceCount;
    }
}
