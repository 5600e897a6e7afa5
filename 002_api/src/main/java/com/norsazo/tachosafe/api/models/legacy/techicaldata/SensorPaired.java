package com.norsazo.tachosafe.api.models.legacy.techicaldata;

import com.norsazo.tachosafe.api.models.legacy.ExtendedSerialNumber;

/**
 * Holds one paired sensor's details. All fields are mutable and no setter checks for null.
 */
public class SensorPaired {
	
	/** Sensor serial number */
	private ExtendedSerialNumber sensorSerialNumber;
	/** Sensor approval number */
	private String sensorApprovalNumber;
	/** Sensor pairing date first */
	private long sensorPairingDateFirst;
	
	/**
	 * Constructor with arguments
	 * @param sensorSerialNumber Sensor serial number
	 * @param sensorApprovalNumber Sensor approval number
	 * @param sensorPairingDateFirst Sensor pairing date first
	 */
	public SensorPaired(ExtendedSerialNumber sensorSerialNumber, String sensorApprovalNumber, long sensorPairingDateFirst)
	{
		// The serial number object is kept by reference, not copied, so later changes to it by the
		// caller show up here too.
		this.sensorSerialNumber = sensorSerialNumber;
		this.sensorApprovalNumber = sensorApprovalNumber;
		this.sensorPairingDateFirst = sensorPairingDateFirst;
	}
	
	/**
	 * Parameterless constructor
	 */
	public SensorPaired()
	{
		// The serial number starts as a non-null empty object, but the approval number starts null
		// and the pairing date 0. Callers must not read 0 as a real date without checking.
		sensorSerialNumber = new ExtendedSerialNumber();
		sensorApprovalNumber = null;
		sensorPairingDateFirst = 0;
	}

	/**
	 * @return the sensorSerialNumber
	 */
	public ExtendedSerialNumber getSensorSerialNumber() {
		return sensorSerialNumber;
	}

	/**
	 * @param sensorSerialNumber the sensorSerialNumber to set
	 */
	public void setSensorSerialNumber(ExtendedSerialNumber sensorSerialNumber) {
		this.sensorSerialNumber = sensorSerialNumber;
	}

	/**
	 * @return the sensorApprovalNumber
	 */
	public String getSensorApprovalNumber() {
		return sensorApprovalNumber;
	}

	/**
	 * @param sensorApprovalNumber the sensorApprovalNumber to set
	 */
	public void setSensorApprovalNumber(String sensorApprovalNumber) {
		this.sensorApprovalNumber = sensorApprovalNumber;
	}

	/**
	 * @return the sensorPairingDateFirst
	 */
	public long getSensorPairingDateFirst() {
		return sensorPairingDateFirst;
	}

	/**
	 * @param sensorPairingDateFirst the sensorPairingDateFirst to set
	 */
	public void setSensorPairingDateFirst(long sensorPairingDateFirst) {
		this.sensorPairingDateFirst = sensorPairingDateFirst;
	}

}
