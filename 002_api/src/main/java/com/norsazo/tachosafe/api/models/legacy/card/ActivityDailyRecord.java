/*
 * Models one day of driver-card activity: the previous and current record lengths, a date, a
 * presence counter, the day's distance, and a list of ActivityChangeInfo entries. The record is
 * linked to a parent and a driver by integer ids. Three constructors fill it to different degrees:
 * the full one sets every field, the partial one sets only id, list and parent, and the no-arg one
 * zeroes all values and creates an empty list.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import com.norsazo.tachosafe.api.models.legacy.ActivityChangeInfo;

import java.util.ArrayList;

/**
 * * Clase Java que representa un Driver Card Activity Daily
 * **
 */
public class ActivityDailyRecord {

    private int id;
    private int activityPreviousRecordLength;
    private int activityRecordLength;
    private long activityRecordDate;
    /**
     * Held as a short, so setActivityDailyPresenceCounter needs a cast when the caller has an int
     * value.
     */
    private short activityDailyPresenceCounter;
    private int activityDayDistance;
    /**
     * Constructors and the setter store the list reference as given, and the getter returns that
     * same list, so changes made by a caller show up here.
     */
    private ArrayList<ActivityChangeInfo> activityChangeInfos;
    /**
     * parentId and driverId are plain int links to other rows, and 0 is the value the no-arg
     * constructor leaves.
     */
    private int parentId;
    private int driverId;

    public ActivityDailyRecord(int id, int activityPreviousRecordLength, int activityRecordLength, long activityRecordDate, short activityDailyPresenceCounter, int activityDayDistance, ArrayList<ActivityChangeInfo> activityChangeInfos, int parentId, int driverId) {
        this.id = id;
        this.activityPreviousRecordLength = activityPreviousRecordLength;
        this.activityRecordLength = activityRecordLength;
        this.activityRecordDate = activityRecordDate;
        this.activityDailyPresenceCounter = activityDailyPresenceCounter;
        this.activityDayDistance = activityDayDistance;
        this.activityChangeInfos = activityChangeInfos;
        this.parentId = parentId;
        this.driverId = driverId;
    }

    /**
     * Only id, the list and parentId are assigned. The lengths, date, counter, distance and
     * driverId keep Java's default of 0, and a null list argument is stored as null.
     */
    public ActivityDailyRecord(int id, ArrayList<ActivityChangeInfo> activityChangeInfos, int parentId) {
        this.id = id;
        this.activityChangeInfos = activityChangeInfos;
        this.parentId = parentId;
    }

    /**
     * Unlike the partial constructor, this one always starts with a new empty ArrayList, so
     * getActivityChangeInfos returns a non-null list until it is replaced. driverId is not
     * assigned here but still defaults to 0.
     */
    public ActivityDailyRecord() {
        this.id = 0;
        this.activityPreviousRecordLength = 0;
        this.activityRecordLength = 0;
        this.activityRecordDate = 0l;
        this.activityDailyPresenceCounter = 0;
        this.activityDayDistance = 0;
        this.activityChangeInfos = new ArrayList<>();
        this.parentId = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getActivityPreviousRecordLength() {
        return activityPreviousRecordLength;
    }

    public void setActivityPreviousRecordLength(int activityPreviousRecordLength) {
        this.activityPreviousRecordLength = activityPreviousRecordLength;
    }

    public int getActivityRecordLength() {
        return activityRecordLength;
    }

    public void setActivityRecordLength(int activityRecordLength) {
        this.activityRecordLength = activityRecordLength;
    }

    public long getActivityRecordDate() {
        return activityRecordDate;
    }

    public void setActivityRecordDate(long activityRecordDate) {
        this.activityRecordDate = activityRecordDate;
    }

    public short getActivityDailyPresenceCounter() {
        return activityDailyPresenceCounter;
    }

    public void setActivityDailyPresenceCounter(short activityDailyPresenceCounter) {
        this.activityDailyPresenceCounter = activityDailyPresenceCounter;
    }

    public int getActivityDayDistance() {
        return activityDayDistance;
    }

    public void setActivityDayDistance(int activityDayDistance) {
        this.activityDayDistance = activityDayDistance;
    }

    public ArrayList<ActivityChangeInfo> getActivityChangeInfos() {
        return activityChangeInfos;
    }

    public void setActivityChangeInfos(ArrayList<ActivityChangeInfo> activityChangeInfos) {
        this.activityChangeInfos = activityChangeInfos;
    }

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }
}
