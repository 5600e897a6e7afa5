package com.norsazo.tachosafe.api.models.legacy.eventsfaults;

/**
 * The events and faults section of a vehicle unit download: faults, events, overspeeding control
 * and overspeeding events, and time adjustments.
 */
public class EventsFaults {
    private VuFaultData vuFaultData;
    private VuEventData vuEventData;
    private VuOverSpeedingControlData vuOverSpeedingControlData;
    private VuOverSpeedingEventData vuOverSpeedingEventData;
    private VuTimeAdjusmentData vuTimeAdjusmentData;

    /**
     * Every part is created empty, so no getter returns null.
     */
    public EventsFaults() {
        vuFaultData = new VuFaultData();
        vuEventData = new VuEventData();
        vuOverSpeedingControlData = new VuOverSpeedingControlData();
        vuOverSpeedingEventData = new VuOverSpeedingEventData();
        vuTimeAdjusmentData = new VuTimeAdjusmentData();
    }

    public VuFaultData getVuFaultData() {
        return vuFaultData;
    }

    public VuEventData getVuEventData() {
        return vuEventData;
    }

    public VuOverSpeedingControlData getVuOverSpeedingControlData() {
        return vuOverSpeedingControlData;
    }

    public VuOverSpeedingEventData getVuOverSpeedingEventData() {
        return vuOverSpeedingEventData;
    }

    public VuTimeAdjusmentData getVuTimeAdjusmentData() {
        return vuTimeAdjusmentData;
    }
}
