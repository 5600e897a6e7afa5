/*
 * Lombok data holder for one GNSS position (timestamp, accuracy and coordinates), compared by
 * value.
 */
package com.norsazo.tachosafe.api.models.legacy;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@ToString
@Data
public class GnssPlaceRecord {

    long timestamp;
    int gnssAccuracy;
    GeoCoordinates geoCoordinates;
}
