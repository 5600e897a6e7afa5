package com.norsazo.tachosafe.api.models.legacy.techicaldata;

/**
 * Groups one technical-data block with its parent link. Neither constructor checks ids, and the
 * parameterless one leaves id and parentId at 0.
 */
public class TechnicalData {
	
	/** Technical data unique id */
	private int id;
	/** VU identification */
	private VuIdentification vuIdentification;
	/** Sensor paired */
	private SensorPaired sensorPaired;
	/** VU calibration data */
	private VuCalibrationData vuCalibrationData;
	/** Technical data nation */
	private short technicalDataNation = 0;
	/** Technical data nation string */
	private String technicalDataNationString;
	/** Parent Id */
	private int parentId;

	/**
	 * Constructor with arguments
	 * @param id Technical data unique id
	 * @param vuIdentification VU identification
	 * @param sensorPaired Sensor paired
	 * @param vuCalibrationData VU calibration data
	 * @param parentId Parent id
	 */
	public TechnicalData(int id, VuIdentification vuIdentification, SensorPaired sensorPaired,
			VuCalibrationData vuCalibrationData, int parentId)
	{
		// The nation code and nation string are not set here. The code stays 0 from its field
		// initializer and the string stays null until their setters are called.
		this.id = id;
		this.vuIdentification = vuIdentification;
		this.sensorPaired = sensorPaired;
		this.vuCalibrationData = vuCalibrationData;
		this.parentId = parentId;
	}
	
	/**
	 * Parameterless constructor
	 */
	public TechnicalData()
	{
		// Unlike the argument constructor, this one creates empty child objects. The three child
		// getters therefore return non-null until a setter stores null.
		id = 0;
		this.vuIdentification = new VuIdentification();
		this.sensorPaired = new SensorPaired();
		this.vuCalibrationData = new VuCalibrationData();
		this.parentId = 0;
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
	 * @return the vuIdentification
	 */
	public VuIdentification getVuIdentification() {
		return vuIdentification;
	}

	/**
	 * @param vuIdentification the vuIdentification to set
	 */
	public void setVuIdentification(VuIdentification vuIdentification) {
		this.vuIdentification = vuIdentification;
	}

	/**
	 * @return the sensorPaired
	 */
	public SensorPaired getSensorPaired() {
		return sensorPaired;
	}

	/**
	 * @param sensorPaired the sensorPaired to set
	 */
	public void setSensorPaired(SensorPaired sensorPaired) {
		this.sensorPaired = sensorPaired;
	}

	/**
	 * @return the vuCalibrationData
	 */
	public VuCalibrationData getVuCalibrationData() {
		return vuCalibrationData;
	}

	/**
	 * @param vuCalibrationData the vuCalibrationData to set
	 */
	public void setVuCalibrationData(VuCalibrationData vuCalibrationData) {
		this.vuCalibrationData = vuCalibrationData;
	}
	
	/**
	 * @return the technicalDataNation
	 */
	public short getTechnicalDataNation() {
		return technicalDataNation;
	}

	/**
	 * @param technicalDataNation the technicalDataNation to set
	 */
	public void setTechnicalDataNation(short technicalDataNation) {
		// The nation code and its string are set separately, and nothing here keeps them in step.
		this.technicalDataNation = technicalDataNation;
	}

	/**
	 * @return the technicalDataNationString
	 */
	public String getTechnicalDataNationString() {
		return technicalDataNationString;
	}

	/**
	 * @param technicalDataNationString the technicalDataNationString to set
	 */
	public void setTechnicalDataNationString(String technicalDataNationString)
	{
		this.technicalDataNationString = technicalDataNationString;
	}
}
