/*
 * Holds one control entry: a control type byte, a control time, the controlling FullCardNumber,
 * download period begin and end times as longs, its own id and the id of the owning record. Values
 * are set either through the full constructor or through setters after the no-arg constructor.
 */
package com.norsazo.tachosafe.api.models.legacy.overview;

import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;

public class VuControlActivityRecord {
    private int id;

    /**
     * Stored as a raw byte; this class gives its values no meaning and does no range check.
     */
    private byte controlType;
    private long controlTime;
    private FullCardNumber controlCardNumber;
    /**
     * The period bounds are independent longs, and nothing here requires begin to precede end.
     */
    private long downloadPeriodBeginTime;
    private long downloadPeriodEndTime;

    /**
     * Owning record id, 0 when unset.
     */
    private int parentId;

    /**
     * Sets zero ids, type and times plus a fresh empty FullCardNumber, so getControlCardNumber is
     * non-null until a setter stores null.
     */
    public VuControlActivityRecord() {
        id = 0;
        controlType = 0;
        controlTime = 0;
        controlCardNumber = new FullCardNumber();
        downloadPeriodBeginTime = 0;
        downloadPeriodEndTime = 0;
        parentId = 0;
    }

    /**
     * The arguments follow the field order: id, type, time, card, period begin, period end, parent
     * id. Because both period values are longs, swapping them would compile without error.
     */
    public VuControlActivityRecord(int id, byte controlType, long controlTime, FullCardNumber controlCardNumber, long downloadPeriodBeginTime, long downloadPeriodEndTime, int parentId) {
        this.id = id;
        this.controlType = controlType;
        this.controlTime = controlTime;
        this.controlCardNumber = controlCardNumber;
        this.downloadPeriodBeginTime = downloadPeriodBeginTime;
        this.downloadPeriodEndTime = downloadPeriodEndTime;
        this.parentId = parentId;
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

    public byte getControlType() {
        return controlType;
    }

    public void setControlType(byte controlType) {
        this.controlType = controlType;
    }

    public long getControlTime() {
        return controlTime;
    }

    public void setControlTime(long controlTime) {
        this.controlTime = controlTime;
    }

    public FullCardNumber getControlCardNumber() {
        return controlCardNumber;
    }

    public void setControlCardNumber(FullCardNumber controlCardNumber) {
        this.controlCardNumber = controlCardNumber;
    }

    public long getDownloadPeriodBeginTime() {
        return downloadPeriodBeginTime;
    }

    public void setDownloadPeriodBeginTime(long downloadPeriodBeginTime) {
        this.downloadPeriodBeginTime = downloadPeriodBeginTime;
    }

    public long getDownloadPeriodEndTime() {
        return downloadPeriodEndTime;
    }

    public void setDownloadPeriodEndTime(long downloadPeriodEndTime) {
        this.downloadPeriodEndTime = downloadPeriodEndTime;
    }
}
