/*
 * Lombok @Data place record whose fields start at zero or null.
 */
package com.norsazo.tachosafe.api.models.legacy;

import lombok.Data;

@Data
public class PlaceRecord {
    private int id = 0;
    private long entryTime = 0;
    /**
     * Each underscore field pairs with a same-named String field, and Lombok generates accessors
     * for both.
     */
    private byte _entryTypeDailyWorkPeriod = 0;
    private String entryTypeDailyWorkPeriod = null;
    private short _dailyWorkPeriodCountry = 0;
    private String dailyWorkPeriodCountry = null;
    private byte _dailyWorkPeriodRegion = 0;
    private String dailyWorkPeriodRegion = null;
    private int vehicleOdometerValue = 0;
    private int parentId = 0;
    EntryGNSSPlaceRecord entryGNSSPlaceRecord;
}
