/*
 * Holds one report row: a time window given by start, end and length, a vehicle string, and four
 * groups of int totals (available, work, driving, working), each split into total, daily and
 * nightly values. It is a plain mutable holder that computes nothing. No field is derived from
 * another, and nothing checks that a total equals its daily plus nightly parts, so callers must
 * keep those figures in step. An instance is either built whole through the sixteen-argument
 * constructor or created empty and filled through the setters.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public class ReportDataset {
    /**
     * fromTime and toTime are stored as long, but the full constructor takes them as int and
     * widens them, so values set that way stay within the int range. setFromTime and setToTime
     * accept the whole long range.
     */
    private long fromTime;
    private long toTime;
    /**
     * length is stored as given and never computed from toTime minus fromTime, so it can disagree
     * with the window unless the caller keeps them consistent.
     */
    private long length;
    private String vehicle;

    private int totalAvailable;
    private int dailyAvailable;
    private int nightlyAvailable;

    private int totalWork;
    private int dailyWork;
    private int nightlyWork;

    private int totalDriving;
    private int dailyDriving;
    private int nightlyDriving;

    /**
     * The working group is kept apart from work and driving, and no method adds those up, so its
     * values come only from the caller.
     */
    private int totalWorking;
    private int dailyTotalWorking;
    private int nightlyTotalWorking;

    /**
     * All twelve counts are int, so swapping two arguments still compiles. The groups come in the
     * order available, work, driving, working, and each group is total, daily, nightly. For
     * example, passing 600, 400, 200 in the first group gives totalAvailable 600, dailyAvailable
     * 400 and nightlyAvailable 200.
     */
    public ReportDataset(int fromTime, int toTime, long length, String vehicle,
                         int totalAvailable, int dailyAvailable, int nightlyAvailable,
                         int totalWork, int dailyWork, int nightlyWork,
                         int totalDriving, int dailyDriving, int nightlyDriving,
                         int totalWorking, int dailyTotalWorking, int nightlyTotalWorking) {
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.length = length;
        this.vehicle = vehicle;

        this.totalAvailable = totalAvailable;
        this.dailyAvailable = dailyAvailable;
        this.nightlyAvailable = nightlyAvailable;

        this.totalWork = totalWork;
        this.dailyWork = dailyWork;
        this.nightlyWork = nightlyWork;

        this.totalDriving = totalDriving;
        this.dailyDriving = dailyDriving;
        this.nightlyDriving = nightlyDriving;

        this.totalWorking = totalWorking;
        this.dailyTotalWorking = dailyTotalWorking;
        this.nightlyTotalWorking = nightlyTotalWorking;
    }

    /**
     * Leaves every number at 0 and vehicle at null until the setters fill them.
     */
    public ReportDataset() {
    }

    public long getFromTime() {
        return fromTime;
    }

    /**
     * No check ties fromTime to toTime, so a start later than the end is stored as given.
     */
    public void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }

    public long getToTime() {
        return toTime;
    }

    public void setToTime(long toTime) {
        this.toTime = toTime;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public int getTotalAvailable() {
        return totalAvailable;
    }

    public void setTotalAvailable(int totalAvailable) {
        this.totalAvailable = totalAvailable;
    }

    public int getDailyAvailable() {
        return dailyAvailable;
    }

    public void setDailyAvailable(int dailyAvailable) {
        this.dailyAvailable = dailyAvailable;
    }

    public int getNightlyAvailable() {
        return nightlyAvailable;
    }

    public void setNightlyAvailable(int nightlyAvailable) {
        this.nightlyAvailable = nightlyAvailable;
    }

    public int getTotalWork() {
        return totalWork;
    }

    public void setTotalWork(int totalWork) {
        this.totalWork = totalWork;
    }

    public int getDailyWork() {
        return dailyWork;
    }

    public void setDailyWork(int dailyWork) {
        this.dailyWork = dailyWork;
    }

    public int getNightlyWork() {
        return nightlyWork;
    }

    public void setNightlyWork(int nightlyWork) {
        this.nightlyWork = nightlyWork;
    }

    public int getTotalDriving() {
        return totalDriving;
    }

    public void setTotalDriving(int totalDriving) {
        this.totalDriving = totalDriving;
    }

    public int getDailyDriving() {
        return dailyDriving;
    }

    public void setDailyDriving(int dailyDriving) {
        this.dailyDriving = dailyDriving;
    }

    public int getNightlyDriving() {
        return nightlyDriving;
    }

    public void setNightlyDriving(int nightlyDriving) {
        this.nightlyDriving = nightlyDriving;
    }

    public int getTotalWorking() {
        return totalWorking;
    }

    public void setTotalWorking(int totalWorking) {
        this.totalWorking = totalWorking;
    }

    public int getDailyTotalWorking() {
        return dailyTotalWorking;
    }

    public void setDailyTotalWorking(int dailyTotalWorking) {
        this.dailyTotalWorking = dailyTotalWorking;
    }

    public int getNightlyTotalWorking() {
        return nightlyTotalWorking;
    }

    public void setNightlyTotalWorking(int nightlyTotalWorking) {
        this.nightlyTotalWorking = nightlyTotalWorking;
    }
}
