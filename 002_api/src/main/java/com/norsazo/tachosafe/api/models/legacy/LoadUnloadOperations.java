package com.norsazo.tachosafe.api.models.legacy;

import java.util.ArrayList;

import lombok.Data;

/**
 * Load / unload operation records with the pointer to the newest record.
 * */
@Data
public class LoadUnloadOperations {
     int loadUnloadOperationsPointerNewestRecord;
     ArrayList<com.norsazo.tachosafe.api.models.legacy.LoadUnloadOperationRecord> loadUnloadOperations;
}
