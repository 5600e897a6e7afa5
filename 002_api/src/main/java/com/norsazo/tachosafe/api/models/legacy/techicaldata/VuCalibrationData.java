package com.norsazo.tachosafe.api.models.legacy.techicaldata;

import java.util.ArrayList;

/**
 * The record count is stored apart from the list, and nothing here keeps it equal to the list
 * size. As a short it holds at most 32767.
 */
public class VuCalibrationData {
	
	/** Number of VU calibration records */
	private short noOfVuCalibrationRecords;
	/** List of VU calibration records */
	private ArrayList<VuCalibrationRecord> vuCalibrationRecords = new ArrayList<VuCalibrationRecord>();
	
	/**
	 * Constructor with arguments
	 * @param noOfVuCalibrationRecords Number of VU calibration records
	 * @param vuCalibrationRecords List of VU calibration records
	 */
	public VuCalibrationData(short noOfVuCalibrationRecords, ArrayList<VuCalibrationRecord> vuCalibrationRecords)
	{
		this.noOfVuCalibrationRecords = noOfVuCalibrationRecords;
		// The caller's list replaces the one from the field initializer and is kept by reference,
		// possibly null. Later edits to it show up here.
		this.vuCalibrationRecords = vuCalibrationRecords;
	}
	
	/**
	 * Parameterless constructor
	 */
	public VuCalibrationData()
	{
		noOfVuCalibrationRecords = 0;
		vuCalibrationRecords = new ArrayList<VuCalibrationRecord>();
	}

	/**
	 * @return the noOfVuCalibrationRecords
	 */
	public short getNoOfVuCalibrationRecords() {
		return noOfVuCalibrationRecords;
	}

	/**
	 * @param noOfVuCalibrationRecords the noOfVuCalibrationRecords to set
	 */
	public void setNoOfVuCalibrationRecords(short noOfVuCalibrationRecords) {
		this.noOfVuCalibrationRecords = noOfVuCalibrationRecords;
	}

	/**
	 * @return the vuCalibrationRecords
	 */
	public ArrayList<VuCalibrationRecord> getVuCalibrationRecords() {
		return vuCalibrationRecords;
	}

	/**
	 * @param vuCalibrationRecords the vuCalibrationRecords to set
	 */
	public void setVuCalibrationRecords(ArrayList<VuCalibrationRecord> vuCalibrationRecords) {
		this.vuCalibrationRecords = vuCalibrationRecords;
	}

}
