/*
 * Holds, for one month key, how many events, faults and overspeeding cases were counted. It has
 * the same shape as the offence-count record but is a separate type, and the counts are stored
 * without any checks.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public class EventFaultOverspeedingCountByMonth {
    private long month;
    private int eventCount;
    private int faultCount;
    /**
     * Replaces the offence count of the sibling record, so code that reads offenceCount will not
     * find it here.
     */
    private int overspeedingCount;

    public EventFaultOverspeedingCountByMonth(long month, int eventCount, int faultCount, int overspeedingCount) {
        this.month = month;
        this.eventCount = eventCount;
        this.faultCount = faultCount;
        this.overspeedingCount = overspeedingCount;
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

    public int getOverspeedingCount() {
        return overspeedingCount;
    }

    public void setOverspeedingCount(int overspeedingCount) {
        this.overspeedingCount = overspeedingCount;
    }
}
