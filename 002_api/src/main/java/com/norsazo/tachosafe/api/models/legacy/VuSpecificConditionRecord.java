/*
 * Stores one specific-condition entry: an entry time, a condition type kept both as a short code
 * and as text, an id, and a parentId linking it to its owner. The code and text are separate
 * fields with separate accessors and are never synchronised.
 */
package com.norsazo.tachosafe.api.models.legacy;

public class VuSpecificConditionRecord {
    private int id;
    /**
     * A long with no unit or epoch applied in this class.
     */
    private long entryTime;
    private short specificConditionTypeCode;
    private String specificConditionType;
    private int parentId;

    public VuSpecificConditionRecord(int id, long entryTime, short specificConditionTypeCode, String specificConditionType, int parentId) {
        this.id = id;
        this.entryTime = entryTime;
        this.specificConditionTypeCode = specificConditionTypeCode;
        this.specificConditionType = specificConditionType;
        this.parentId = parentId;
    }

    /**
     * Code and time are 0 and the type text is null, so getSpecificConditionType returns null
     * until it is set.
     */
    public VuSpecificConditionRecord() {
        this.id = 0;
        this.entryTime = 0;
        this.specificConditionTypeCode = 0;
        this.specificConditionType = null;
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

    public long getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(long entryTime) {
        this.entryTime = entryTime;
    }

    /**
     * Returns the numeric code. getSpecificConditionType, without the underscore, returns the text
     * form.
     */
    public short get_specificConditionType() {
        return specificConditionTypeCode;
    }

    public void set_specificConditionType(short specificConditionTypeCode) {
        this.specificConditionTypeCode = specificConditionTypeCode;
    }

    public String getSpecificConditionType() {
        return specificConditionType;
    }

    public void setSpecificConditionType(String specificConditionType) {
        this.specificConditionType = specificConditionType;
    }
}
