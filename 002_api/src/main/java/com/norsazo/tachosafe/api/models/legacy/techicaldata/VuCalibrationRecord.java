package com.norsazo.tachosafe.api.models.legacy.techicaldata;

import com.norsazo.tachosafe.api.models.legacy.Address;
import com.norsazo.tachosafe.api.models.legacy.FullCardNumber;
import com.norsazo.tachosafe.api.models.legacy.Name;
import com.norsazo.tachosafe.api.models.legacy.VehicleRegistrationIdentification;

/**
 * One calibration entry. The raw purpose code and its text form are separate fields, and setting
 * one never updates the other, so callers must keep them in step.
 */
public class VuCalibrationRecord {
	
	/** Unique VU calibration record id */
	private int id;
	/** Raw calibration purpose code */
	private byte _calibrationPurpose;
	/** Calibration purpose */
	private String calibrationPurpose;
	/** Workshop name */
	private Name workshopName;
	/** Workshop address */
	private Address workshopAddress;
	/** Workshop card number */
	private FullCardNumber workshopCardNumber;
	/** Workshop card expiry date */
	private long workshopCardExpiryDate;
	/** Vehicle identification number */
	private String vehicleIdentificationNumber;
	/** Vehicle registration identification */
	private VehicleRegistrationIdentification vehicleRegistrationIdentification;
	/** Parent id */
	private int parentId;
	
	/**
	 * Constructor with arguments
	 * @param id Unique VU calibration record id
	 * @param _calibrationPurpose Raw calibration purpose code
	 * @param calibrationPurpose Calibration purpose
	 * @param workshopName Workshop name
	 * @param workshopAddress Workshop address
	 * @param workshopCardNumber Workshop card number
	 * @param workshopCardExpiryDate Workshop card expiry date
	 * @param vehicleIdentificationNumber Vehicle identification number
	 * @param vehicleRegistrationIdentification Vehicle registration identification
	 * @param parentId Parent id
	 */
	public VuCalibrationRecord(int id, byte _calibrationPurpose, String calibrationPurpose, Name workshopName,
			Address workshopAddress, FullCardNumber workshopCardNumber, long workshopCardExpiryDate,
			String vehicleIdentificationNumber, VehicleRegistrationIdentification vehicleRegistrationIdentification,
			int parentId)
	{
		// Every argument is stored as given, with no null or range checks. Object arguments are
		// kept by reference, not copied.
		this.id = id;
		// Java bytes are signed, so a raw code of 0xFF reads back as -1. Use
		// get_calibrationPurpose() & 0xFF to get 255.
		this._calibrationPurpose = _calibrationPurpose;
		this.calibrationPurpose = calibrationPurpose;
		this.workshopName = workshopName;
		this.workshopAddress = workshopAddress;
		this.workshopCardNumber = workshopCardNumber;
		this.workshopCardExpiryDate = workshopCardExpiryDate;
		this.vehicleIdentificationNumber = vehicleIdentificationNumber;
		this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
		this.parentId = parentId;
	}
	
	/**
	 * Parameterless constructor
	 */
	public VuCalibrationRecord()
	{
		// Defaults give non-null workshop name, address, card number and registration objects. The
		// purpose text and vehicle identification number start null, and the raw code, expiry date
		// and both ids start at 0.
		id = 0; 
		_calibrationPurpose = 0x00;
		calibrationPurpose = null;
		workshopName = new Name();
		workshopAddress = new Address();
		workshopCardNumber = new FullCardNumber();
		// 0 is also a possible stored value, so it alone cannot show that no expiry date was set.
		workshopCardExpiryDate = 0;
		vehicleIdentificationNumber = null;
		vehicleRegistrationIdentification = new VehicleRegistrationIdentification();
		parentId = 0;
	}
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * @return the parentId
	 */
	public int getParentId() {
		return parentId;
	}
	
	/**
	 * @param parentId the parentId to set
	 */
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	/**
	 * @return the calibrationPurpose
	 */
	public String getCalibrationPurpose() {
		// May be null, from the parameterless constructor or a setter, even when the raw code has
		// been set.
		return calibrationPurpose;
	}

	/**
	 * @param calibrationPurpose the calibrationPurpose to set
	 */
	public void setCalibrationPurpose(String calibrationPurpose) {
		this.calibrationPurpose = calibrationPurpose;
	}

	/**
	 * @return the workshopName
	 */
	public Name getWorkshopName() {
		return workshopName;
	}

	/**
	 * @param workshopName the workshopName to set
	 */
	public void setWorkshopName(Name workshopName) {
		this.workshopName = workshopName;
	}

	/**
	 * @return the workshopAddress
	 */
	public Address getWorkshopAddress() {
		return workshopAddress;
	}

	/**
	 * @param workshopAddress the workshopAddress to set
	 */
	public void setWorkshopAddress(Address workshopAddress) {
		this.workshopAddress = workshopAddress;
	}

	/**
	 * @return the workshopCardNumber
	 */
	public FullCardNumber getWorkshopCardNumber() {
		return workshopCardNumber;
	}

	/**
	 * @param workshopCardNumber the workshopCardNumber to set
	 */
	public void setWorkshopCardNumber(FullCardNumber workshopCardNumber) {
		this.workshopCardNumber = workshopCardNumber;
	}

	/**
	 * @return the workshopCardExpiryDate
	 */
	public long getWorkshopCardExpiryDate() {
		return workshopCardExpiryDate;
	}

	/**
	 * @param workshopCardExpiryDate the workshopCardExpiryDate to set
	 */
	public void setWorkshopCardExpiryDate(long workshopCardExpiryDate) {
		this.workshopCardExpiryDate = workshopCardExpiryDate;
	}

	/**
	 * @return the vehicleIdentificationNumber
	 */
	public String getVehicleIdentificationNumber() {
		return vehicleIdentificationNumber;
	}

	/**
	 * @param vehicleIdentificationNumber the vehicleIdentificationNumber to set
	 */
	public void setVehicleIdentificationNumber(String vehicleIdentificationNumber) {
		this.vehicleIdentificationNumber = vehicleIdentificationNumber;
	}

	/**
	 * @return the vehicleRegistrationIdentification
	 */
	public VehicleRegistrationIdentification getVehicleRegistrationIdentification() {
		return vehicleRegistrationIdentification;
	}

	/**
	 * @param vehicleRegistrationIdentification the vehicleRegistrationIdentification to set
	 */
	public void setVehicleRegistrationIdentification(VehicleRegistrationIdentification vehicleRegistrationIdentification) {
		this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
	}
	
	/**
	 * @return the raw calibration purpose code
	 */
	public byte get_calibrationPurpose() {
		return _calibrationPurpose;
	}
	
	/**
	 * @param _calibrationPurpose the raw calibration purpose code to set
	 */
	public void set_calibrationPurpose(byte _calibrationPurpose) {
		// Any byte value is accepted, and the text form is left as it was.
		this._calibrationPurpose = _calibrationPurpose;
	}
}
