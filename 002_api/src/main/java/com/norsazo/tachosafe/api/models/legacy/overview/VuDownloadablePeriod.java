/*
 * Holds the minimum and maximum downloadable times as two long values; Overview keeps one
 * instance.
 */
package com.norsazo.tachosafe.api.models.legacy.overview;

public class VuDownloadablePeriod {
    private long minDownloadableTime;
    private long maxDownloadableTime;


    /**
     * Both bounds start at 0, so an unset period reads as zero to zero.
     */
    public VuDownloadablePeriod() {
        this.minDownloadableTime = 0;
        this.maxDownloadableTime = 0;
    }

    /**
     * Nothing checks that min is not above max; for example, (200, 100) is stored as given.
     */
    public VuDownloadablePeriod(long minDownloadableTime, long maxDownloadableTime) {
        this.minDownloadableTime = minDownloadableTime;
        this.maxDownloadableTime = maxDownloadableTime;
    }

    public long getMinDownloadableTime() {
        return minDownloadableTime;
    }

    public void setMinDownloadableTime(long minDownloadableTime) {
        this.minDownloadableTime = minDownloadableTime;
    }

    public long getMaxDownloadableTime() {
        return maxDownloadableTime;
    }

    public void setMaxDownloadableTime(long maxDownloadableTime) {
        this.maxDownloadableTime = maxDownloadableTime;
    }
}
