/*
 * Marks a point in time, given in epoch seconds, as a day or week separator with an optional drive
 * amount. Sorting marks through compareTo puts them in ascending epoch order.
 */
package com.norsazo.tachosafe.api.models.legacy.driveperiod;

import java.util.Date;

public class ActivityMark   implements  Comparable<ActivityMark>{

    public int compareTo(ActivityMark compareMark) {

        //ascending order
        if(this.epoch == compareMark.epoch ) {
            return 0;
        }

        if(this.epoch > compareMark.epoch){
            return 1;
        }
       else {
            return -1;
        }
    }

    public enum MarkType {
        DaySeparator, WeekSeparator
    }

    public Date readableDate;
    public MarkType type;
    public long epoch;
    public int driveAmount;

    public ActivityMark() {

    }


    public ActivityMark(long epoch) {

        this.epoch = epoch;

    }

    public ActivityMark(long epoch, ActivityMark.MarkType type, int amount) {

        this.epoch = epoch;
        this.type = type;
        // Epoch is in seconds and Date takes milliseconds, so epoch 60 gives new Date(60000).
        // setEpoch later does not refresh this field.
        this.readableDate = new Date(epoch * 1000);
        this.driveAmount = amount;
    }

    public ActivityMark(long epoch, ActivityMark.MarkType type) {

        this.epoch = epoch;
        this.type = type;
        this.readableDate = new Date(epoch * 1000);
        // Uses -1 when no amount is passed. The one-argument and empty constructors leave the
        // amount at 0, and type and readableDate null.
        this.driveAmount = -1;
    }

    public Date getReadableDate() {
        return readableDate;
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    public MarkType getType() {
        return type;
    }

    public void setType(MarkType type) {
        this.type = type;
    }

    public int getDriveAmount() {
        return driveAmount;
    }

    public void setDriveAmount(int driveAmount) {
        this.driveAmount = driveAmount;
    }
}
