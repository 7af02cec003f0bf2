package com.qualara.ac.output.xmldata.pmml.timeseries;

import com.qualara.ac.output.xmldata.copyright.Copyright;

/**
 * Type and startTime default to empty strings. Magnitude and dampingCoefficient stay null until
 * set and are kept as unparsed text.
 */
@Copyright
public class OutlierEffect {
	//Attributes
	private String type = "";
	private String startTime = "";
	
	private String magnitude;
	private String dampingCoefficient;

	public String getType() {
		return type;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getMagnitude() {
		return magnitude;
	}

	public String getDampingCoefficient() {
		return dampingCoefficient;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setMagnitude(String magnitude) {
		this.magnitude = magnitude;
	}
	/**
	 * @param dampingCoefficient the dampingCoefficient to set
	 */
	public void setDampingCoefficient(String dampingCoefficient) {
		this.dampingCoefficient = dampingCoefficient;
	}

}
