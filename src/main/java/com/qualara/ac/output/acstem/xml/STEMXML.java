/*
 * Holds a PMML DataDictionary together with a SpatialTemporalRegression as two bean properties.
 * The setters store the given references unchecked, and both stay null until set.
 */
package com.qualara.ac.output.acstem.xml;

import com.qualara.ac.output.xmldata.pmml.dictionary.DataDictionary;

public class STEMXML {
	private DataDictionary dataDictionary;
	private SpatialTemporalRegression spatialTemporalRegression;
	
	/**
	 * Returns a fixed notice string and reads no state of the object.
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	public DataDictionary getDataDictionary() {
		return dataDictionary;
	}

	public void setDataDictionary(DataDictionary dataDictionary) {
		this.dataDictionary = dataDictionary;
	}
	
	public SpatialTemporalRegression getSpatialTemporalRegression() {
		return spatialTemporalRegression;
	}

	public void setSpatialTemporalRegression(
			SpatialTemporalRegression spatialTemporalRegression) {
		this.spatialTemporalRegression = spatialTemporalRegression;
	}
}
