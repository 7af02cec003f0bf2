/*
 * Wraps one scored series as a record: the constructor turns the score array into a REAL list, and
 * getField returns that list at one field position and series ID values at the others.
 */
package com.qualara.ac.tcm.score.output;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

public class ScoredSeriesRecord implements Record {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private DataVal[] seriesID;
	private int[] dimMetricFieldIndex = null;
	private ListVal seriesVals = null;
	private int valueIndex = -1;

	public ScoredSeriesRecord(DataVal[] pSeriesID, int[] dimMetricIdx, double[] scoredSeriesData,
			int valueIdx) {
		seriesID = pSeriesID;
		dimMetricFieldIndex = dimMetricIdx;		
		int valLen = scoredSeriesData.length;
		List<DataVal> values = new ArrayList<DataVal>();
		for (int i = 0; i < valLen; i++) {
			// Missing scores become null REAL values, so the list keeps one entry per input
			// position.
			if (MissingValue.isMissing(scoredSeriesData[i])) {
				RealVal nullValue = RealVal.makeNull();
				values.add(nullValue);
			} else {
				values.add(new RealVal(scoredSeriesData[i]));
			}
		}
		seriesVals = new ListVal(DataVal.DataType.REAL, values);
		valueIndex = valueIdx;
	}

	@Override
	public DataVal getField(int index) {
		if (index == valueIndex) {
			return seriesVals;
		} else {
			// find the position of the requested field among the series ID fields
			int i = 0;
			// dimMetricFieldIndex[i] is the field number of seriesID[i]; e.g. {3, 5} maps field 5
			// to seriesID[1].
			for (; i < dimMetricFieldIndex.length && dimMetricFieldIndex[i] != index; i++)
				;
			return seriesID[i];
		}
	}

	@Override
	public int getNumFields() {
		// One field for the score list plus one per series ID value.
		return 1 + seriesID.length;
	}
}
