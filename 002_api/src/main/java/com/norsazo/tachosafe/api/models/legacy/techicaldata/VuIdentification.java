package com.norsazo.tachosafe.api.models.legacy.techicaldata;

import com.norsazo.tachosafe.api.models.legacy.Address;
import com.norsazo.tachosafe.api.models.legacy.ExtendedSerialNumber;
import com.norsazo.tachosafe.api.models.legacy.Name;

/**
 * Identifies one VU by manufacturer, part and serial numbers, software and approval. Fields are
 * mutable and setters accept null.
 */
public class VuIdentification {

	/** VU manufacturer name */
	private Name vuManufacturerName;
	/** VU manufacturer address */
	private Address vuManufacturerAddress;
	/** VU part number */
	private String vuPartNumber;
	/** VU serial number */
	private ExtendedSerialNumber vuSerialNumber;
	/** VU software identification */
	private VuSoftwareIdentification vuSoftwareIdentification;
	/** VU manufacturing date */
	private long vuManufacturingDate;
	/** VU approval number */
	private String vuApprovalNumber;
	
	/**
	 * Constructor with arguments
	 * @param vuManufacturerName VU manufacturer name
	 * @param vuManufacturerAddress VU manufacturer address
	 * @param vuPartNumber VU part number
	 * @param vuSerialNumber VU serial number
	 * @param vuSoftwareIdentification VU software identification
	 * @param vuManufacturingDate VU manufacturing date
	 * @param vuApprovalNumber VU approval number
	 */
	public VuIdentification(Name vuManufacturerName, Address vuManufacturerAddress, String vuPartNumber,
			ExtendedSerialNumber vuSerialNumber, VuSoftwareIdentification vuSoftwareIdentification,
			long vuManufacturingDate, String vuApprovalNumber)
	{
		// Object arguments are kept by reference, not copied, so later changes by the caller show
		// up here. Null is stored as given.
		this.vuManufacturerName = vuManufacturerName;
		this.vuManufacturerAddress = vuManufacturerAddress;
		this.vuPartNumber = vuPartNumber;
		this.vuSerialNumber = vuSerialNumber;
		this.vuSoftwareIdentification = vuSoftwareIdentification;
		this.vuManufacturingDate = vuManufacturingDate;
		this.vuApprovalNumber = vuApprovalNumber;
	}
	
	/**
	 * Parameterless constructor
	 */
	public VuIdentification()
	{
		// Defaults give non-null name, address, serial number and software objects, so chained
		// getters such as getVuSoftwareIdentification().getVuSoftwareVersion() work, though that
		// version is itself null.
		vuManufacturerName = new Name();
		vuManufacturerAddress = new Address();
		// Part and approval numbers start null, not empty, so string checks need a null guard.
		vuPartNumber = null;
		vuSerialNumber = new ExtendedSerialNumber();
		vuSoftwareIdentification = new VuSoftwareIdentification();
		// The manufacturing date starts at 0, which is also a valid long, so 0 alone does not
		// prove the date was never set.
		vuManufacturingDate = 0;
		vuApprovalNumber = null;
	}

	/**
	 * @return the vuManufacturerName
	 */
	public Name getVuManufacturerName() {
		return vuManufacturerName;
	}

	/**
	 * @param vuManufacturerName the vuManufacturerName to set
	 */
	public void setVuManufacturerName(Name vuManufacturerName) {
		this.vuManufacturerName = vuManufacturerName;
	}

	/**
	 * @return the vuManufacturerAddress
	 */
	public Address getVuManufacturerAddress() {
		return vuManufacturerAddress;
	}

	/**
	 * @param vuManufacturerAddress the vuManufacturerAddress to set
	 */
	public void setVuManufacturerAddress(Address vuManufacturerAddress) {
		this.vuManufacturerAddress = vuManufacturerAddress;
	}

	/**
	 * @return the vuPartNumber
	 */
	public String getVuPartNumber() {
		return vuPartNumber;
	}

	/**
	 * @param vuPartNumber the vuPartNumber to set
	 */
	public void setVuPartNumber(String vuPartNumber) {
		this.vuPartNumber = vuPartNumber;
	}

	/**
	 * @return the vuSerialNumber
	 */
	public ExtendedSerialNumber getVuSerialNumber() {
		return vuSerialNumber;
	}

	/**
	 * @param vuSerialNumber the vuSerialNumber to set
	 */
	public void setVuSerialNumber(ExtendedSerialNumber vuSerialNumber) {
		this.vuSerialNumber = vuSerialNumber;
	}

	/**
	 * @return the vuSoftwareIdentification
	 */
	public VuSoftwareIdentification getVuSoftwareIdentification() {
		return vuSoftwareIdentification;
	}

	/**
	 * @param vuSoftwareIdentification the vuSoftwareIdentification to set
	 */
	public void setVuSoftwareIdentification(VuSoftwareIdentification vuSoftwareIdentification) {
		this.vuSoftwareIdentification = vuSoftwareIdentification;
	}

	/**
	 * @return the vuManufacturingDate
	 */
	public long getVuManufacturingDate() {
		return vuManufacturingDate;
	}

	/**
	 * @param vuManufacturingDate the vuManufacturingDate to set
	 */
	public void setVuManufacturingDate(long vuManufacturingDate) {
		this.vuManufacturingDate = vuManufacturingDate;
	}

	/**
	 * @return the vuApprovalNumber
	 */
	public String getVuApprovalNumber() {
		return vuApprovalNumber;
	}

	/**
	 * @param vuApprovalNumber the vuApprovalNumber to set
	 */
	public void setVuApprovalNumber(String vuApprovalNumber) {
		this.vuApprovalNumber = vuApprovalNumber;
	}

}
