/*
 * Lombok generates the accessors, and the record list stays null until a setter assigns one.
 */
package com.norsazo.tachosafe.api.models.legacy;

import java.util.ArrayList;

import lombok.Data;

/** Holds border crossings information. */
@Data
public class BorderCrossings {
    int borderCrossingPointerNewestRecord;
    ArrayList<BorderCrossingRecord> borderCrossingRecords;
}
