/*
 * Lombok data holder that couples one timestamp with a nested GnssPlaceRecord, which starts null.
 */
package com.norsazo.tachosafe.api.models.legacy;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@ToString
public class GNSSContinuousDrivingRecord {

    long timestamp;
    GnssPlaceRecord gnssPlaceRecord;
}
