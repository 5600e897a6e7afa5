package com.norsazo.tachosafe.api.models.legacy.eventsfaults;

/**
 * Overspeeding control data of a vehicle unit: time of the last overspeed control, first
 * overspeeding since then and the number of overspeeding events since.
 */
public class VuOverSpeedingControlData {
    private long lastOverspeedControlTime;
    private long firstOverspeedSince;
    private short numberOfOverspeedSince;

    /**
     * All values start at 0.
     */
    public VuOverSpeedingControlData() {
        lastOverspeedControlTime = 0;
        firstOverspeedSince = 0;
        numberOfOverspeedSince = 0;
    }

    public long getLastOverspeedControlTime() {
        return lastOverspeedControlTime;
    }

    public void setLastOverspeedControlTime(long lastOverspeedControlTime) {
        this.lastOverspeedControlTime = lastOverspeedControlTime;
    }

    public long getFirstOverspeedSince() {
        return firstOverspeedSince;
    }

    public void setFirstOverspeedSince(long firstOverspeedSince) {
        this.firstOverspeedSince = firstOverspeedSince;
    }

    public short getNumberOfOverspeedSince() {
        return numberOfOverspeedSince;
    }

    public void setNumberOfOverspeedSince(short numberOfOverspeedSince) {
        this.numberOfOverspeedSince = numberOfOverspeedSince;
    }
}
