package com.norsazo.tachosafe.api.models.legacy;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * GeoCoordinates
 * <p>
 * A GNSS position as the tachograph records it: latitude and longitude as the raw 3-byte values.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class GeoCoordinates {

    /**
     * Latitude value.
     */
    private int latitude;

    /**
     * Longitude value.
     */
    private int longitude;
}
