/*
 * Turns one record into a list of sample values: one entry per standard time field, then one entry
 * per group of non-standard fields that together form a value. Missing or invalid entries become
 * null, which keeps list positions aligned with the configured fields. varList is read at the same
 * index as the record field.
 */
package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.detect.samples.NonStdSampleValue;
import com.qualara.ac.actimeseries.datetime.detect.samples.SampleValue;
import com.qualara.ac.actimeseries.datetime.detect.samples.StdSampleValue;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

import java.util.ArrayList;
import java.util.List;

public class TIDRecordHelper {
	private TIDetectorSettings settings;
	
	private VarList varList;
	
	public String copyright() {
		return "Copyright Example Software 2011"; //$NON-NLS-1$
	}
	
	public TIDRecordHelper(TIDetectorSettings settings, 
			VarList varList) {
		this.settings = settings;
		this.varList = varList;
	}
	
	/**
	 * Parse the record to get the sample values of time fields
	 */
	public List<SampleValue> parseSampleValue(Record record) {
		List<SampleValue> result = new ArrayList<SampleValue>(settings.getNumOfTimeFields());
		parseStdTimeFields(record, result);
		parseNonStdTimeFields(record, result);
		return result;
	}
	
	private void parseStdTimeFields(Record record, List<SampleValue> list) {
		for (Integer index : settings.getStdTimeIndexList()) {
			double val = ACUtils.doubleValue(record.getField(index));
			if (!MissingValue.isMissing(val)) {
				VariableStorage var = varList.getVar(index).getStorage();
				// dates are given in days, convert to seconds
				if (var == VariableStorage.Date) {
					// Scaling applies only to non-missing values, so the missing marker is left
					// unchanged. For example, 1.5 days becomes 129600 seconds.
					val *= 86400.0;
				}
			}
			if(MissingValue.isMissing(val)) {
				list.add(null);
			} else {
				list.add(new StdSampleValue(val));
			}
		}
	}
	
	private void parseNonStdTimeFields(Record record, List<SampleValue> list) {
		for (List<Integer> subList : settings.getNonStdTimeIndexList()) {
			double[] values = new double[subList.size()];
			int i = 0;
			boolean hasMiss = false;
			for (Integer index : subList) {
				double value = ACUtils.doubleValue(record.getField(index));
				// Any missing, non-integer or negative member discards the whole group as a single
				// null entry. For example, members 7 and -1 give null, while 7 and 3 give a value
				// holding {7, 3} in group order.
				if (MissingValue.isMissing(value) || !Power.isInteger(value)) {
					hasMiss = true;
					break;
				}
				if (value < 0.0) {
					hasMiss = true;
					break;
				}
				values[i++] = value;
			}
			if (hasMiss) {
				list.add(null);
			} else {
				list.add(new NonStdSampleValue(values));
			}
		}
	}
}
