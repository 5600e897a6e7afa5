/*
 * Lombok @Data record pairing a load type code with its timestamp.
 */
package com.norsazo.tachosafe.api.models.legacy;

import lombok.Data;

@Data
public class LoadTypeEntryRecord {
    private int timeStamp;
    private int loadType;
}
