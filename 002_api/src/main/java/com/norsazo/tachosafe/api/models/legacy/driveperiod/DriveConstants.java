/*
 * Gathers shared string labels for activity states and numeric limits for driving, work and rest
 * checks. The limits are plain ints, and some names state their unit.
 */
package com.norsazo.tachosafe.api.models.legacy.driveperiod;

public class DriveConstants {

    public static final String FILLER = "FILLER";
    public static final String AVAILABILITY = "AVAILABILITY";
    public static final String REST = "BREAK/REST";
    public static final String DRIVING = "DRIVING";
    public static final String WORK = "WORK";
    public static final String DRIVING_STATUS_CREW = "CREW";
    public static final String INSERTED = "INSERTED";
    public static final String NOT_INSERTED = "NOT INSERTED";
    public static final String ENGINE_VERSION = "CSI 1.301";

    /**
     * Written as hours times 60, so these four hold minutes: 660, 540, 2700 and 1440.
     */
    public static final int MIN_DAILY_REST = 11 * 60;
    public static final int MIN_DAILY_REDUCED_REST = 9 * 60;
    public static final int MIN_WEEKLY_REST = 45 * 60;
    public static final int MIN_WEEKLY_REDUCED_REST = 24 * 60;
    public static final int REQUIRED_REST_AMOUNT_MINUTES = 45;
    public static final int MIN_REST_AMOUNT_MINUTES = 15;
    /**
     * Counts seconds, not minutes: 45 * 60 * 60 = 162000. MAX_WEEKLY_REST_SECONDS below likewise
     * holds 56 * 60 * 60 = 201600.
     */
    public static final int MIN_WEEK_LENGTH_SEC = 45 * 60 * 60;
    public static final int MAX_WEEKLY_EXTENDED_WORK_MINUTES = 3600;
    public static final int MAX_WEEKLY_AVERAGE_WORK_MINUTES = 60 * 48;
    public static final int MIN_WORK_BREAK_MINUTES = 30;
    /**
     * Evaluates to 4 * 60 + 30 = 270 minutes.
     */
    public static final int MAX_CONTINUOUS_DRIVE_MINUTES = 4 * 60 + 30;
    public static final int MAX_DAILY_DRIVE_MINUTES = 9 * 60;
    public static final int MAX_WEEKLY_DRIVE_MINUTES = 60 * 56;
    /**
     * Holds 2880, the same value as MAX_WEEKLY_AVERAGE_WORK_MINUTES (48 * 60).
     * MAX_WEEKLY_EXTENDED_WORK_HOURS below holds 3600, the same as
     * MAX_WEEKLY_EXTENDED_WORK_MINUTES.
     */
    public static final int MAX_WEEKLY_WORK_HOURS = 2880;

    public static final int MAX_WEEKLY_EXTENDED_WORK_HOURS = 3600;
    public static final int MAX_2WEEKLY_DRIVE_MINUTES = 90 * 60; // 90h
    public static final int MAX_DAILY_EXTENDED_DRIVE_MINUTES = 600;

    public static final int MAX_WORK_HOURS_WITHOUT_BREAK = 6 * 60;
    public static final int MAX_WEEKLY_REST_SECONDS = 56 * 60 * 60;
    public static final int SESGMENTATION_TOLERANCE_MIN = 60;
}
