package com.norsazo.tachosafe.api.models.legacy.adapter;

/**
 * The result of one infringement engine in an InfringementCompareResult. Only used as the element
 * type of its engine list.
 */
public class InfringementEngineData {
}
