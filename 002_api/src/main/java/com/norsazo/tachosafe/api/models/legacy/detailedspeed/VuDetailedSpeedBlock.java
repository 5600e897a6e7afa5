/*
 * Holds one block of per-second speed values with the block's begin time, an id, and a parentId
 * that links it to its owning record.
 */
package com.norsazo.tachosafe.api.models.legacy.detailedspeed;

public class VuDetailedSpeedBlock {
    private int id;
    private long speedBlockBeginDate;
    /**
     * Java bytes are signed, so a stored 200 reads back as -56, and (b & 0xFF) restores 200.
     */
    private byte[] speedsPerSecond;
    private int parentId;

    public VuDetailedSpeedBlock(int id, long speedBlockBeginDate, byte[] speedsPerSecond, int parentId) {
        this.id = id;
        this.speedBlockBeginDate = speedBlockBeginDate;
        this.speedsPerSecond = speedsPerSecond;
        this.parentId = parentId;
    }

    /**
     * Allocates 60 zeroed speed entries. The full constructor instead keeps whatever array it is
     * given, of any length or null.
     */
    public VuDetailedSpeedBlock() {
        this.id = 0;
        this.speedBlockBeginDate = 0;
        this.speedsPerSecond = new byte[60];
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

    public long getSpeedBlockBeginDate() {
        return this.speedBlockBeginDate;
    }

    public void setSpeedBlockBeginDate(long speedBlockBeginDate) {
        this.speedBlockBeginDate = speedBlockBeginDate;
    }

    /**
     * Returns the stored array itself, so writes into it change this block.
     */
    public byte[] getSpeedsPerSecond() {
        return this.speedsPerSecond;
    }

    public void setSpeedsPerSecond(byte[] speedsPerSecond) {
        this.speedsPerSecond = speedsPerSecond;
    }
}
