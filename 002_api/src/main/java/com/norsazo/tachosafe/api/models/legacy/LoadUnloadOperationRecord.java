/*
 * Lombok @Data record of one load or unload operation: time, type, GNSS place, odometer.
 */
package com.norsazo.tachosafe.api.models.legacy;

import lombok.Data;

@Data
public class LoadUnloadOperationRecord {
    private int timeStamp;
    private int operationType;
    private GNSSPlaceAuthRecord GNSSPlaceAuthRecord;
    private int vehicleOdometerValue;
}
