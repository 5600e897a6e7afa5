/*
 * Holds one download as sections: an overview, an activity list, events and faults, detailed speed
 * data and technical data, plus an id and a signed flag. The genuine flag is not a field here; it
 * is read and written through the overview section. The no-arg constructor fills every section
 * with a new empty object, while the full constructor takes them from the caller.
 */
package com.norsazo.tachosafe.api.models.legacy;

import com.norsazo.tachosafe.api.models.legacy.activity.Activity;
import com.norsazo.tachosafe.api.models.legacy.detailedspeed.VuDetailedSpeedData;
import com.norsazo.tachosafe.api.models.legacy.eventsfaults.EventsFaults;
import com.norsazo.tachosafe.api.models.legacy.overview.Overview;
import com.norsazo.tachosafe.api.models.legacy.techicaldata.TechnicalData;

import java.util.ArrayList;

public class TachoDownload {
    private int id;
    /**
     * Neither constructor sets this, so it stays false until setSigned is called.
     */
    private boolean isSigned;
    private Overview overview;
    private ArrayList<Activity> activities;
    private EventsFaults eventsFaults;
    private VuDetailedSpeedData vuDetailedSpeedData;
    private TechnicalData technicalData;

    /**
     * Stores the caller's list and objects by reference, so later changes made through those
     * references show here too.
     */
    public TachoDownload(int id, Overview overview, ArrayList<Activity> activities, EventsFaults eventsFaults, VuDetailedSpeedData vuDetailedSpeedData, TechnicalData technicalData) {
        this.id = id;
        this.overview = overview;
        this.activities = activities;
        this.eventsFaults = eventsFaults;
        this.vuDetailedSpeedData = vuDetailedSpeedData;
        this.technicalData = technicalData;
    }

    /**
     * Every section starts as a new empty object, so the getters and isGenuine do not meet null
     * until a setter replaces one.
     */
    public TachoDownload() {
        this.id = 0;
        this.overview = new Overview();
        this.activities = new ArrayList<>();
        this.eventsFaults = new EventsFaults();
        this.vuDetailedSpeedData = new VuDetailedSpeedData();
        this.technicalData = new TechnicalData();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Overview getOverview() {
        return overview;
    }

    public void setOverview(Overview overview) {
        this.overview = overview;
    }

    public ArrayList<Activity> getActivities() { return activities; }

    public void setActivities(ArrayList<Activity> activities) {
        this.activities = activities;
    }

    public EventsFaults getEventsFaults() {
        return eventsFaults;
    }

    public void setEventsFaults(EventsFaults eventsFaults) {
        this.eventsFaults = eventsFaults;
    }

    public VuDetailedSpeedData getDetailedSpeed() {
        return vuDetailedSpeedData;
    }

    public void setDetailedSpeed(VuDetailedSpeedData vuDetailedSpeedData) {
        this.vuDetailedSpeedData = vuDetailedSpeedData;
    }

    public TechnicalData getTechnicalData() {
        return technicalData;
    }

    public void setTechnicalData(TechnicalData technicalData) {
        this.technicalData = technicalData;
    }

    public boolean isSigned() {
        return isSigned;
    }

    public void setSigned(boolean signed) {
        isSigned = signed;
    }

    /**
     * Genuineness lives in the Overview, so this throws NullPointerException if overview was set
     * to null.
     */
    public boolean isGenuine() {
        return overview.isGenuine();
    }

    /**
     * Writes through to the current Overview object, so a later setOverview replaces it along with
     * this flag.
     */
    public void setGenuine(boolean genuine) {
        overview.setGenuine(genuine);
    }

}
