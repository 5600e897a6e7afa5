/*
 * Lombok data holder that pairs a list of continuous-driving GNSS records with an int pointer; the
 * list starts null.
 */
package com.norsazo.tachosafe.api.models.legacy;

import java.util.ArrayList;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@ToString
public class GNSSContinuousDriving {

    int gnssCDPointerNewestRecord;
    ArrayList<GNSSContinuousDrivingRecord> gnssContinuousDrivingRecords;
}
