package com.norsazo.tachosafe.api.models.legacy;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * GNSSPlaceAuthRecord
 * <p>
 * This class represents a GNSS Place Authentication Record
 */
@Data
@NoArgsConstructor
@ToString
public class GNSSPlaceAuthRecord {

    /**
     * Date and Time when the GNSS position was recorded.
     */
    private int timeStamp;

    /**
     * The GNSS position accuracy.
     */
    private int gnssAccuracy;

    /**
     * Longitude and latitude values of position.
     */
    private GeoCoordinates geoCoordinates;

    /**
     * Position authentication status.
     */
    private int authenticationStatus;


}
