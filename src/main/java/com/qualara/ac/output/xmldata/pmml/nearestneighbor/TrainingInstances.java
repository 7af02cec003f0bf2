package com.qualara.ac.output.xmldata.pmml.nearestneighbor;

import com.qualara.ac.output.xmldata.copyright.Copyright;

/**
 * The fields are primitives, so an absent value reads as 0 or false rather than null.
 */
@Copyright
@SuppressWarnings("PMD")
public class TrainingInstances {

	private int recordCount;

	private int fieldCount;

	private boolean isTransformed;

	/**
	 * @return the isTransformed
	 */
	public boolean getIsTransformed() {
		return isTransformed;
	}

	/**
	 * @param isTransformed
	 *            the isTransformed to set
	 */
	public void setIsTransformed(boolean isTransformed) {
		this.isTransformed = isTransformed;
	}

	/**
	 * @return the recordCount
	 */
	public int getRecordCount() {
		return recordCount;
	}

	/**
	 * @param fileCount
	 *            the recordCount to set
	 */
	public void setRecordCount(int fileCount) {
		this.recordCount = fileCount;
	}

	/**
	 * @return the fieldCount
	 */
	public int getFieldCount() {
		return fieldCount;
	}

	/**
	 * @param fieldCount
	 *            the fieldCount to set
	 */
	public void setFieldCount(int fieldCount) {
		this.fieldCount = fieldCount;
	}
}
