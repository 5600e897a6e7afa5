/*
 * Lombok data holder for one vehicle-unit usage entry, with getters, setters, equals, hashCode,
 * toString, and empty and all-field constructors.
 */
package com.norsazo.tachosafe.api.models.legacy;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class CardVehicleUnitRecord {

    long timestamp;
    int manufacturerCode;
    int deviceID;
    long vuSoftwareVersion;
}
