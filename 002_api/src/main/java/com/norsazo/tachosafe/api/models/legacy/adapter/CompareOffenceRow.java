/*
 * Carries one row of an offence comparison: when the offence happened, the difference reported for
 * it, its type, the driver, the engine version and the period it was taken from. The class only
 * stores these values; it computes nothing and checks nothing.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public class CompareOffenceRow {
    private long timeOfOffence; //Time of offence
    private long offenceDifference; //Offence difference
    private String typeOfOffence; //Type of offence
    private int driverId; //DriverId
    private String engineVersion; //Engine version
    private long periodFrom; //Period from
    private long periodTo; //Period to

    /**
     * Arguments are positional, and timeOfOffence, offenceDifference, periodFrom and periodTo are
     * all long, so swapping any two of them still compiles and silently stores the values in the
     * wrong fields. Nothing checks that periodFrom is not after periodTo or that timeOfOffence
     * falls between them.
     */
    public CompareOffenceRow(long timeOfOffence, long offenceDifference, String typeOfOffence, int driverId, String engineVersion, long periodFrom, long periodTo) {
        this.timeOfOffence = timeOfOffence;
        this.offenceDifference = offenceDifference;
        this.typeOfOffence = typeOfOffence;
        this.driverId = driverId;
        this.engineVersion = engineVersion;
        this.periodFrom = periodFrom;
        this.periodTo = periodTo;
    }

    public long getTimeOfOffence() {
        return timeOfOffence;
    }

    public void setTimeOfOffence(long timeOfOffence) {
        this.timeOfOffence = timeOfOffence;
    }

    public long getOffenceDifference() {
        return offenceDifference;
    }

    public void setOffenceDifference(long offenceDifference) {
        this.offenceDifference = offenceDifference;
    }

    public String getTypeOfOffence() {
        return typeOfOffence;
    }

    public void setTypeOfOffence(String typeOfOffence) {
        this.typeOfOffence = typeOfOffence;
    }

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    public long getPeriodFrom() {
        return periodFrom;
    }

    public void setPeriodFrom(long periodFrom) {
        this.periodFrom = periodFrom;
    }

    public long getPeriodTo() {
        return periodTo;
    }

    public void setPeriodTo(long periodTo) {
        this.periodTo = periodTo;
    }

    @Override
    public String toString() {
        // Builds the text by plain string concatenation, so a null typeOfOffence or engineVersion
        // prints as the word null instead of throwing, and numbers print raw, for example
        // periodFrom 3600 appears as periodFrom=3600.
        return "CompareOffenceRow{" +
                "timeOfOffence=" + timeOfOffence +
                ", offenceDifference=" + offenceDifference +
                ", typeOfOffence=" + typeOfOffence +
                ", driverId=" + driverId +
                ", engineVersion=" + engineVersion +
                ", periodFrom=" + periodFrom +
                ", periodTo=" + periodTo +
                '}';
    }
}
