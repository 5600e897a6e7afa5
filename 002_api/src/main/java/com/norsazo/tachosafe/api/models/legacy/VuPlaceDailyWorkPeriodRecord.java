/*
 * One place entry in a daily work period, linking a card number to a place record. It has its own
 * id and a parentId that ties it to an owning row. The default constructor fills both nested
 * objects with empty instances and leaves both ids 0.
 */
package com.norsazo.tachosafe.api.models.legacy;

public class VuPlaceDailyWorkPeriodRecord {
    private int id;
    private FullCardNumber fullCardNumber;
    private PlaceRecord placeRecord;
    /**
     * Link to the owning record. A value of 0 is the default, and this class gives it no further
     * meaning.
     */
    private int parentId;

    public VuPlaceDailyWorkPeriodRecord(int id, FullCardNumber fullCardNumber, PlaceRecord placeRecord, int parentId) {
        this.id = id;
        this.fullCardNumber = fullCardNumber;
        this.placeRecord = placeRecord;
        this.parentId = parentId;
    }

    /**
     * Nested objects are created empty here so getters return non-null until a setter passes null.
     */
    public VuPlaceDailyWorkPeriodRecord() {
        this.id = 0;
        this.fullCardNumber = new FullCardNumber();
        this.placeRecord = new PlaceRecord();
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

    public FullCardNumber getFullCardNumber() {
        return fullCardNumber;
    }

    public void setFullCardNumber(FullCardNumber fullCardNumber) {
        this.fullCardNumber = fullCardNumber;
    }

    public PlaceRecord getPlaceRecord() {
        return placeRecord;
    }

    public void setPlaceRecord(PlaceRecord placeRecord) {
        this.placeRecord = placeRecord;
    }
}
