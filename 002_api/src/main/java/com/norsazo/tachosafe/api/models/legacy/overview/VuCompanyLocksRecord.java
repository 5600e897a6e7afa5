/*
 * Holds one company lock entry: lock-in and lock-out times as longs, the company's Name, Address
 * and FullCardNumber, its own id and the id of the record that owns it. It is filled either by the
 * full constructor or by setters after the no-arg constructor.
 */
package com.norsazo.tachosafe.api.models.legacy.overview;

import com.norsazo.tachosafe.api.models.legacy.Address;
import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;
import com.norsazo.tachosafe.api.models.legacy.Name;

public class VuCompanyLocksRecord {
    private int id;
    private long lockInTime;
    /**
     * Kept as a raw long with no check against lockInTime, so it may be 0 or earlier than the
     * lock-in time.
     */
    private long lockOutTime;
    /**
     * Read with getComapnyName and written with setCompanyName; code that pairs accessors by name
     * must use both spellings.
     */
    private Name comapnyName;
    private Address companyAddress;
    private FullCardNumber companyCardNumber;

    /**
     * Id of the owning record; 0 when unset.
     */
    private int parentId;

    public VuCompanyLocksRecord(int id, long lockInTime, long lockOutTime, Name comapnyName, Address companyAddress, FullCardNumber companyCardNumber, int parentId) {
        this.id = id;
        this.lockInTime = lockInTime;
        this.lockOutTime = lockOutTime;
        this.comapnyName = comapnyName;
        this.companyAddress = companyAddress;
        this.companyCardNumber = companyCardNumber;
        this.parentId = parentId;
    }

    /**
     * Gives zero ids and times and fresh empty Name, Address and FullCardNumber objects, so the
     * company getters return non-null values until a setter replaces them.
     */
    public VuCompanyLocksRecord() {
        id = 0;
        lockInTime = 0;
        lockOutTime = 0;
        comapnyName = new Name();
        companyAddress = new Address();
        companyCardNumber = new FullCardNumber();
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


    public long getLockInTime() {
        return lockInTime;
    }

    public void setLockInTime(long lockInTime) {
        this.lockInTime = lockInTime;
    }

    public long getLockOutTime() {
        return lockOutTime;
    }

    public void setLockOutTime(long lockOutTime) {
        this.lockOutTime = lockOutTime;
    }

    public Name getComapnyName() {
        return comapnyName;
    }

    public void setCompanyName(Name comapnyName) {
        this.comapnyName = comapnyName;
    }

    public Address getCompanyAddress() {
        return companyAddress;
    }

    public void setCompanyAddress(Address companyAddress) {
        this.companyAddress = companyAddress;
    }

    public FullCardNumber getCompanyCardNumber() {
        return companyCardNumber;
    }

    public void setCompanyCardNumber(FullCardNumber companyCardNumber) {
        this.companyCardNumber = companyCardNumber;
    }
}
