/*
 * Lists the stages an operation can report, from being started through the record and calculation
 * outcomes to applying the result or hitting an error.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

public enum OperationStage {
    STARTED,
    NO_RECORD,
    NO_OFFENCE,
    CALCULATED,
    APPLY_SUCCESS,
    APPLY_FAILIURE,
    DATABASE_ERROR,
    CALCULATION_ERROR
}
