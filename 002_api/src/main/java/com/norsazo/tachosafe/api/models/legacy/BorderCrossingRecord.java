/*
 * Lombok's @Data generates getters, setters, equals, hashCode and toString for all four fields.
 */
package com.norsazo.tachosafe.api.models.legacy;

import lombok.Data;

@Data
public class BorderCrossingRecord {

    int CountryLeft;
    int CountryEntered;
    GNSSPlaceAuthRecord gnssPlaceAuthRecord;
    private int vehicleOdometerValue;
}
