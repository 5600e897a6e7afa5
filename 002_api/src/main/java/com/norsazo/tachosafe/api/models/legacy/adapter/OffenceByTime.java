package com.norsazo.tachosafe.api.models.legacy.adapter;

/**
 * One offence of an OffenceByCode at a given time. Only used as the element type of its list.
 */
public class OffenceByTime {
}
