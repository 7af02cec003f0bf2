/*
 * Turns dimension and metric values into integer ids. For each field index it looks up the
 * variable in the VarList and encodes the value with that variable's encoder. The string variant
 * first converts each string to a DataVal using the variable's storage, then hands off to the
 * DataVal variant. Both return null when the value list and index array differ in length.
 */
package com.qualara.ac.actimeseries.meta;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

public class TimeSeriesUtils {

	/**
	 * Copyright.
	 * 
	 * @return the result
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Encode String format dim and metric field value.
	 * 
	 * @param varList
	 * @param dimMetricValue
	 * @param dimMetricFieldIndex
	 * @return
	 */
	public static int[] encodeDimMetricField(VarList varList, List<String> dimMetricValue, int[] dimMetricFieldIndex) {
		if (dimMetricValue.size() != dimMetricFieldIndex.length) {
			return null;
		}

		List<DataVal> dimMetricDataVals = new ArrayList<DataVal>();

		for (int i = 0; i < dimMetricFieldIndex.length; i++) {
			Variable var = varList.getVar(dimMetricFieldIndex[i]);
			// Value i is converted with the storage of the variable at index i, so the list and
			// the index array must line up position by position.
			dimMetricDataVals.add(VarListHelper.toDataVal(dimMetricValue.get(i), var.getStorage()));
		}

		return encodeDimMetricField2(varList, dimMetricDataVals, dimMetricFieldIndex);
	}

	/**
	 * Encode DataVal format dim and metric field value.
	 * 
	 * @param varList
	 * @param dimMetricValue
	 * @param dimMetricFieldIndex
	 * @return
	 */
	public static int[] encodeDimMetricField2(VarList varList, List<DataVal> dimMetricValue, int[] dimMetricFieldIndex) {
		if (dimMetricValue.size() != dimMetricFieldIndex.length) {
			return null;
		}
		int[] ids = new int[dimMetricFieldIndex.length];

		for (int i = 0; i < dimMetricFieldIndex.length; i++) {
			Encoder encoder = varList.getVar(dimMetricFieldIndex[i]).getEncoder();
			double encodedValue = encoder.encodeConst(dimMetricValue.get(i));
			if (MissingValue.isMissing(encodedValue)) {
				// A single missing code discards the whole result, so the caller never gets a
				// partial id array.
				return null;
			}
			// The encoded double is cast to int, so 3.0 becomes id 3.
			ids[i] = (int) encodedValue;
		}
		return ids;
	}

}
