/*
 * Carries a day's time, odometer value and four record counts, all as longs, with Lombok @Data
 * generating accessors, equals, hashCode and toString.
 */
package com.norsazo.tachosafe.api.models.legacy.activity;

import lombok.Data;

@Data
public class VuActivityDailyRecord {

    long TimeReal;

    long odometerValueMidnight;

    long noOfVuCardIWRecords;

    long noOfActivityChanges;

    long noOfPlaceRecords;

    long noOfSpecificConditionRecords;

    public VuActivityDailyRecord(long timeReal, long odometerValueMidnight, long noOfVuCardIWRecords, long noOfActivityChanges, long noOfPlaceRecords, long noOfSpecificConditionRecords) {
        this.TimeReal = timeReal;
        this.odometerValueMidnight = odometerValueMidnight;
        this.noOfVuCardIWRecords = noOfVuCardIWRecords;
        this.noOfActivityChanges = noOfActivityChanges;
        this.noOfPlaceRecords = noOfPlaceRecords;
        this.noOfSpecificConditionRecords = noOfSpecificConditionRecords;
    }
}
