/*
 * Pairs an ActivityChangeInfo with a long date. The fields are public, so the getters and direct
 * field access read and write the same values.
 */
package com.norsazo.tachosafe.api.models.legacy;

public class ActivityChangeInfoWrapper {
    public ActivityChangeInfoWrapper(ActivityChangeInfo changeInfo, long date) {
        this.changeInfo = changeInfo;
        this.date = date;
    }

    public ActivityChangeInfo getChangeInfo() {
        return changeInfo;
    }

    public long getDate() {
        return date;
    }

    public ActivityChangeInfo changeInfo;
    public long date;
}
