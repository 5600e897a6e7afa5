/*
 * Groups a list of OffenceByTime entries under one offence code and orders groups by that code, so
 * a sorted collection lists codes in plain String order.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

import java.util.ArrayList;

/**
 * The ordering looks only at offenceCode, so two groups with the same code compare as equal
 * whatever their time lists hold.
 */
public class OffenceByCode implements Comparable<OffenceByCode> {
    private String offenceCode;
    private ArrayList<OffenceByTime> offenceByTimes;

    /**
     * Leaves offenceCode null, so such an object must have its code set before it is sorted,
     * because compareTo calls a method on it.
     */
    public OffenceByCode() {
    }

    public OffenceByCode(String offenceCode, ArrayList<OffenceByTime> offenceByTimes) {
        this.offenceCode = offenceCode;
        this.offenceByTimes = offenceByTimes;
    }

    public String getOffenceCode() {
        return offenceCode;
    }

    public void setOffenceCode(String offenceCode) {
        this.offenceCode = offenceCode;
    }

    public ArrayList<OffenceByTime> getOffenceByTimes() {
        return offenceByTimes;
    }

    public void setOffenceByTimes(ArrayList<OffenceByTime> offenceByTimes) {
        this.offenceByTimes = offenceByTimes;
    }

    @Override
    public int compareTo(OffenceByCode offenceByCode) {
        // String order is lexicographic and character by character, so "A10" sorts before "A2"
        // because '1' is less than '2' at the second position.
        return offenceCode.compareTo(offenceByCode.getOffenceCode());
    }
}
