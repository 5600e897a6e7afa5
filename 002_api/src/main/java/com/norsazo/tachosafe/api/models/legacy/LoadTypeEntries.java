package com.norsazo.tachosafe.api.models.legacy;

import java.util.ArrayList;

import lombok.Data;

/**
 * Load type entry records.
 * The pointer newest record indicates where the youngest data record of the acquired
 * load type entry records can be found.
 */

@Data
public class LoadTypeEntries {
     int loadTypeEntriesPointerNewestRecord;
     ArrayList<LoadTypeEntryRecord> loadTypeEntryRecords;
}
