/*
 * Groups a driver's offences, each already grouped by code, under the driver's name and card
 * number. Drivers sort by name alone using String order, so the card number plays no part in
 * ordering.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

import java.util.List;

/**
 * Two drivers with the same name compare as equal even when their card numbers differ, so a sorted
 * set would keep only one of them.
 */
public class OffenceByDriver implements Comparable<OffenceByDriver> {
    private String driverName;
    private String cardNumber;
    private List<OffenceByCode> offenceByCodes;

    public OffenceByDriver(String driverName, String cardNumber, List<OffenceByCode> offenceByCodes) {
        this.driverName = driverName;
        this.cardNumber = cardNumber;
        this.offenceByCodes = offenceByCodes;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public List<OffenceByCode> getOffenceByCodes() {
        return offenceByCodes;
    }

    public void setOffenceByCodes(List<OffenceByCode> offenceByCodes) {
        this.offenceByCodes = offenceByCodes;
    }

    @Override
    public int compareTo(OffenceByDriver offenceByDriver) {
        // The comparison is case-sensitive: upper-case letters come before lower-case ones, so
        // "Zed" sorts before "adam". A null driverName on this object throws, so it must be set
        // before sorting.
        return driverName.compareTo(offenceByDriver.getDriverName());
    }
}
