/*
 * Holds one time adjustment entry: an old and a new time as longs, the workshop's Name, Address
 * and FullCardNumber, its own id and the id of the record that owns it. It is a plain mutable
 * holder. It is filled either all at once through the full constructor or field by field through
 * setters after the no-arg constructor.
 */
package com.norsazo.tachosafe.api.models.legacy.eventsfaults;

import com.norsazo.tachosafe.api.models.legacy.Address;
import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;
import com.norsazo.tachosafe.api.models.legacy.Name;

public class VuTimeAdjusmentRecord {
    private int id;
    /**
     * Both time values are kept as raw longs, and this class applies no unit, zone or ordering
     * check, so newTimeValue may be earlier than oldTimeValue.
     */
    private long oldTimeValue;
    private long newTimeValue;
    private Name workshopName;
    private Address workshopAddress;
    private FullCardNumber workshopCardNumber;

    /**
     * Links this record to its owning record by id; the no-arg constructor leaves 0 when no owner
     * is set.
     */
    private int parentId;

    public VuTimeAdjusmentRecord(int id, long oldTimeValue, long newTimeValue, Name workshopName, Address workshopAddress, FullCardNumber workshopCardNumber, int parentId) {
        this.id = id;
        this.oldTimeValue = oldTimeValue;
        this.newTimeValue = newTimeValue;
        this.workshopName = workshopName;
        this.workshopAddress = workshopAddress;
        this.workshopCardNumber = workshopCardNumber;
        this.parentId = parentId;
    }

    /**
     * Gives zero ids and times and fresh empty Name, Address and FullCardNumber objects, so the
     * workshop getters return non-null objects until a setter replaces them.
     */
    public VuTimeAdjusmentRecord() {
        id = 0;
        oldTimeValue = 0;
        newTimeValue = 0;
        workshopName = new Name();
        workshopAddress = new Address();
        workshopCardNumber = new FullCardNumber();
        parentId = 0;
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

    public long getOldTimeValue() {
        return oldTimeValue;
    }

    public void setOldTimeValue(long oldTimeValue) {
        this.oldTimeValue = oldTimeValue;
    }

    public long getNewTimeValue() {
        return newTimeValue;
    }

    public void setNewTimeValue(long newTimeValue) {
        this.newTimeValue = newTimeValue;
    }

    public Name getWorkshopName() {
        return workshopName;
    }

    public void setWorkshopName(Name workshopName) {
        this.workshopName = workshopName;
    }

    public Address getWorkshopAddress() {
        return workshopAddress;
    }

    public void setWorkshopAddress(Address workshopAddress) {
        this.workshopAddress = workshopAddress;
    }

    public FullCardNumber getWorkshopCardNumber() {
        return workshopCardNumber;
    }

    public void setWorkshopCardNumber(FullCardNumber workshopCardNumber) {
        this.workshopCardNumber = workshopCardNumber;
    }
}
