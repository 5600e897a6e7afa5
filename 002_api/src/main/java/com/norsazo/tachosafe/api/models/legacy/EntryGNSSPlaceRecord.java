/*
 * Mutable Lombok data holder that pairs a timestamp with GNSS coordinates and an accuracy value.
 */
package com.norsazo.tachosafe.api.models.legacy;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@NoArgsConstructor
public class EntryGNSSPlaceRecord {
    long timeStamp;
    GeoCoordinates geoCoordinates;
    int gnssAccuracy;
}
