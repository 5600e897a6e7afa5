/*
 * Holds a driver card's activity area: two integer pointers, one to the oldest day record and one
 * to the newest record, plus the list of ActivityDailyRecord entries. The pointers and the list
 * are stored independently. Nothing checks that the pointers fall within the list's size or match
 * its order.
 */
package com.norsazo.tachosafe.api.models.legacy.card;

import java.util.ArrayList;
import java.util.List;

/**
 * * Clase Java que representa un Driver Card Activity
 * **
 */
public class CardDriverActivity {

    /**
     * Both pointers are plain ints with no range check, and the no-arg constructor sets them to 0.
     */
    private int activityPointerOldestDayRecord;
    private int activityPointerNewesrRecord;
    /**
     * Declared as List, so the setter and full constructor accept any List implementation, held by
     * reference. The no-arg constructor supplies an empty ArrayList.
     */
    private List<ActivityDailyRecord> activityDailyRecords;

    public CardDriverActivity(int activityPointerOldestDayRecord, int activityPointerNewesrRecord, List<ActivityDailyRecord> activityDailyRecords) {
        this.activityPointerOldestDayRecord = activityPointerOldestDayRecord;
        this.activityPointerNewesrRecord = activityPointerNewesrRecord;
        this.activityDailyRecords = activityDailyRecords;
    }

    public CardDriverActivity() {
        this.activityPointerOldestDayRecord = 0;
        this.activityPointerNewesrRecord = 0;
        this.activityDailyRecords = new ArrayList<>();
    }

    public int getActivityPointerOldestDayRecord() {
        return activityPointerOldestDayRecord;
    }

    public void setActivityPointerOldestDayRecord(int activityPointerOldestDayRecord) {
        this.activityPointerOldestDayRecord = activityPointerOldestDayRecord;
    }

    public int getActivityPointerNewesrRecord() {
        return activityPointerNewesrRecord;
    }

    public void setActivityPointerNewesrRecord(int activityPointerNewesrRecord) {
        this.activityPointerNewesrRecord = activityPointerNewesrRecord;
    }

    public List<ActivityDailyRecord> getActivityDailyRecords() {
        return activityDailyRecords;
    }

    public void setActivityDailyRecords(List<ActivityDailyRecord> activityDailyRecords) {
        this.activityDailyRecords = activityDailyRecords;
    }
}
