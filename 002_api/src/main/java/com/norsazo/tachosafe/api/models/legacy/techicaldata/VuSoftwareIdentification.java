package com.norsazo.tachosafe.api.models.legacy.techicaldata;

/**
 * Software version and installation date of a VU. Both can be set independently after
 * construction.
 */
public class VuSoftwareIdentification {

	/** VU software version */
	private String vuSoftwareVersion;
	/** VU software installation date */
	private long vuSoftInstallationDate;
	
	/**
	 * Constructor with arguments
	 * @param vuSoftwareVersion VU software version
	 * @param vuSoftInstallationDate VU software installation date
	 */
	public VuSoftwareIdentification(String vuSoftwareVersion, long vuSoftInstallationDate)
	{
		this.vuSoftwareVersion = vuSoftwareVersion;
		this.vuSoftInstallationDate = vuSoftInstallationDate;
	}
	
	/**
	 * Parameterless constructor
	 */
	public VuSoftwareIdentification()
	{
		// Defaults are a null version and a 0 date. These are the values the parameterless
		// VuIdentification gives its software object.
		vuSoftwareVersion = null;
		vuSoftInstallationDate = 0;
	}

	/**
	 * @return the vuSoftwareVersion
	 */
	public String getVuSoftwareVersion() {
		return vuSoftwareVersion;
	}

	/**
	 * @param vuSoftwareVersion the vuSoftwareVersion to set
	 */
	public void setVuSoftwareVersion(String vuSoftwareVersion) {
		this.vuSoftwareVersion = vuSoftwareVersion;
	}

	/**
	 * @return the vuSoftInstallationDate
	 */
	public long getVuSoftInstallationDate() {
		return vuSoftInstallationDate;
	}

	/**
	 * @param vuSoftInstallationDate the vuSoftInstallationDate to set
	 */
	public void setVuSoftInstallationDate(long vuSoftInstallationDate) {
		this.vuSoftInstallationDate = vuSoftInstallationDate;
	}

}
