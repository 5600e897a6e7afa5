/*
 * Links one FullCardNumber to one PlaceRecord under an id and a parentId, as a plain mutable bean
 * with no logic.
 */
package com.norsazo.tachosafe.api.models.legacy.activity;

import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;
import com.norsazo.tachosafe.api.models.legacy.PlaceRecord;

public class VuPlaceDailyWorkPeriodRecord {
    private int id;
    private FullCardNumber fullCardNumber;
    private PlaceRecord placeRecord;
    /**
     * parentId is only stored; no code here relates it to id.
     */
    private int parentId;

    /**
     * Stores each argument as given. A null fullCardNumber or placeRecord is accepted and later
     * returned by the getters.
     */
    public VuPlaceDailyWorkPeriodRecord(
            int id,
            FullCardNumber fullCardNumber,
            PlaceRecord placeRecord,
            int parentId
    ) {
        this.id = id;
        this.fullCardNumber = fullCardNumber;
        this.placeRecord = placeRecord;
        this.parentId = parentId;
    }

    /**
     * Builds fresh FullCardNumber and PlaceRecord objects, so an empty record's getters return
     * objects rather than null, and each default record owns its own instances.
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
