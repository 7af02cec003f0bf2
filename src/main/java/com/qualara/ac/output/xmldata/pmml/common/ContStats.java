/*
 * Holds summary statistics for a continuous field: the sum of its values, the sum of their
 * squares, and a list of arrays that may instead be supplied through an Extension.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.Extension;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

/**
 * class ContStats <br/>
 * <p>
 * 
 */
@Copyright
public class ContStats {
	/**
	 * Attribute: totalValuesSum <br/>
	 */
	private double totalValuesSum;
	/**
	 * Attribute: totalSquaresSum <br/>
	 */
	private double totalSquaresSum;
	/**
	 * Sub-element: Array
	 */
	private List<Array> arrayList;

	// getter & setter
	public double getTotalValuesSum() {
		return totalValuesSum;
	}

	public void setTotalValuesSum(double totalValuesSum) {
		this.totalValuesSum = totalValuesSum;
	}

	public double getTotalSquaresSum() {
		return totalSquaresSum;
	}

	public void setTotalSquaresSum(double totalSquaresSum) {
		this.totalSquaresSum = totalSquaresSum;
	}

	public List<Array> getArrayList() {
		// Falls back to the extension's arrays only when no list was set directly. A directly set
		// list, even an empty one, takes precedence, and with neither the result is null.
		if (arrayList == null && extension != null) {
			return extension.getArrayList();
		}
		return arrayList;
	}

	/**
	 * Binds arrays found inside an Extension child of this element.
	 */
	@Path(xpath = "Extension/Array")
	public void setArrayList(List<Array> arrayList) {
		this.arrayList = arrayList;
	}

	/**
	 * Declared after the accessors but read by getArrayList above.
	 */
	private Extension extension;

	public Extension getExtension() {
		return extension;
	}

	public void setExtension(Extension extension) {
		this.extension = extension;
	}
}
