/*
 * Holds a list of detailed speed blocks with a separate block count, an id, and a parentId linking
 * it to its owner.
 */
package com.norsazo.tachosafe.api.models.legacy.detailedspeed;

import java.util.ArrayList;

public class VuDetailedSpeedData {
    private int id;
    /**
     * Stored apart from the list. Adding blocks through getVuDetailedSpeedBlocks leaves this count
     * unchanged, so a caller must keep the count and the list size in step itself.
     */
    private int noOfSpeedBlocks;
    private ArrayList<VuDetailedSpeedBlock> vuDetailedSpeedBlocks;
    private int parentId;

    public VuDetailedSpeedData(int id, int noOfSpeedBlocks, ArrayList<VuDetailedSpeedBlock> vuDetailedSpeedBlocks, int parentId) {
        this.id = id;
        this.noOfSpeedBlocks = noOfSpeedBlocks;
        this.vuDetailedSpeedBlocks = vuDetailedSpeedBlocks;
        this.parentId = parentId;
    }

    /**
     * Starts with a count of 0 and an empty list, so blocks can be appended to a fresh instance
     * without a null check.
     */
    public VuDetailedSpeedData() {
        this.id = 0;
        this.noOfSpeedBlocks = 0;
        this.vuDetailedSpeedBlocks = new ArrayList<>();
        this.parentId = 0;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNoOfSpeedBlocks() {
        return this.noOfSpeedBlocks;
    }

    public void setNoOfSpeedBlocks(int noOfSpeedBlocks) {
        this.noOfSpeedBlocks = noOfSpeedBlocks;
    }

    public ArrayList<VuDetailedSpeedBlock> getVuDetailedSpeedBlocks() {
        return this.vuDetailedSpeedBlocks;
    }

    public void setVuDetailedSpeedBlocks(ArrayList<VuDetailedSpeedBlock> vuDetailedSpeedBlocks) {
        this.vuDetailedSpeedBlocks = vuDetailedSpeedBlocks;
    }
}
