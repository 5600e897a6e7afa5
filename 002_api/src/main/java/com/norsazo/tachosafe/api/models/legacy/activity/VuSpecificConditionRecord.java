/*
 * Holds one specific-condition entry: an entry time, plus a condition type kept as both a raw
 * short and a string, along with id and parentId.
 */
package com.norsazo.tachosafe.api.models.legacy.activity;

public class VuSpecificConditionRecord {
    private int id;
    private long entryTime;
    /**
     * The raw and text forms are independent: set_specificConditionType((short) 2) leaves
     * specificConditionType unchanged. The constructor also takes both as given, even if they
     * disagree.
     */
    private short _specificConditionType;
    private String specificConditionType;
    private int parentId;

    public VuSpecificConditionRecord(
            int id,
            long entryTime,
            short _specificConditionType,
            String specificConditionType,
            int parentId
    ) {
        this.id = id;
        this.entryTime = entryTime;
        this._specificConditionType = _specificConditionType;
        this.specificConditionType = specificConditionType;
        this.parentId = parentId;
    }

    public VuSpecificConditionRecord() {
        this.id = 0;
        this.entryTime = 0;
        this._specificConditionType = 0;
        // A default record reads 0 for the raw type but null for the text, so
        // getSpecificConditionType() needs a null check.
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
     * The underscore accessors give the raw short, while getSpecificConditionType returns the
     * separate string.
     */
    public short get_specificConditionType() {
        return _specificConditionType;
    }

    public void set_specificConditionType(short _specificConditionType) {
        this._specificConditionType = _specificConditionType;
    }

    public String getSpecificConditionType() {
        return specificConditionType;
    }

    public void setSpecificConditionType(String specificConditionType) {
        this.specificConditionType = specificConditionType;
    }
}
