/*
 * Gathers the normalized time range and the distinct geo keys of the regular data. init builds the
 * time normalizer and the geo key indexes from the regular-data settings and must run before
 * updateForRecord. Per record, the min and max are widened and the record's keys are added to a
 * sorted set. merge folds in partial results, and writeObject and readObject carry them between
 * tasks. Across all of these, the missing value serves as the marker for a bound that is not yet
 * set.
 */
package com.qualara.ac.stemdp.stemdp.rangetimefield;

import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stemdp.stemdp.base.DateTimeNormalizerEx;
import com.qualara.ac.stemdp.stemdp.base.GeoKeys;
import com.qualara.ac.stemdp.stemdp.base.RawRecordUpdatableResult;
import com.qualara.ac.stemdp.stemdp.settings.SettingParser;
import com.qualara.ac.stemdp.stemdp.settings.StemdpSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The time range of the regular data (smallest and largest normalized time, missing while no
 * record had a valid time) and the set of its geo keys (the values of the geo key fields).
 */
public class RangeTimeFieldResult implements RawRecordUpdatableResult {

	/**
	 * Every comparison tests isMissing first, so a missing bound is replaced by the first valid
	 * time rather than compared.
	 */
	private double minValue = MissingValue.getMissing();
	private double maxValue = MissingValue.getMissing();
	/**
	 * Kept sorted, and keys that compare equal are stored once.
	 */
	private Set<GeoKeys> geoKeySet = new TreeSet<GeoKeys>();
	private int nMerged = 0;

	private DataModel dataModel;
	private DateTimeNormalizerEx normalizer;
	private List<Integer> geoKeyIdx;
	/**
	 * Used only to build each record's keys through getGeoKeys.
	 */
	private GeoKeys geoKeys = new GeoKeys();

	public RangeTimeFieldResult() {
	}

	public RangeTimeFieldResult(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void init(Parameters parameters, VarList varList, DataInput sharedData) {
		StemdpSettings settings = new SettingParser(varList, parameters, dataModel)
				.parse(SettingParser.DataSetType.REGULAR_DATA);
		normalizer = new DateTimeNormalizerEx(settings, varList);
		geoKeyIdx = settings.getRegularGeoKeyIdxList();
	}

	@Override
	public void updateForRecord(Record record) {
		double time = normalizer.getNormDateTime(record);
		if (!MissingValue.isMissing(time)) {
			// With min 100, a time of 80 gives min 80; a missing min takes the time as is.
			if (MissingValue.isMissing(minValue) || time < minValue) {
				minValue = time;
			}
			if (MissingValue.isMissing(maxValue) || time > maxValue) {
				maxValue = time;
			}
		}
		// Without geo key fields the set stays empty; a null result from getGeoKeys is not added.
		if (geoKeyIdx != null && !geoKeyIdx.isEmpty()) {
			GeoKeys keys = geoKeys.getGeoKeys(record, geoKeyIdx);
			if (keys != null) {
				geoKeySet.add(keys);
			}
		}
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public Set<GeoKeys> getGeoKeySet() {
		return geoKeySet;
	}

	public void merge(RangeTimeFieldResult other) {
		// A missing bound in the other result is ignored; if this min is missing and the other's
		// is 50, this becomes 50.
		if (!MissingValue.isMissing(other.minValue)
				&& (MissingValue.isMissing(minValue) || other.minValue < minValue)) {
			minValue = other.minValue;
		}
		if (!MissingValue.isMissing(other.maxValue)
				&& (MissingValue.isMissing(maxValue) || other.maxValue > maxValue)) {
			maxValue = other.maxValue;
		}
		geoKeySet.addAll(other.geoKeySet);
		nMerged++;
	}

	@Override
	public void merge(MapReduceResult result) {
		merge((RangeTimeFieldResult) result);
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Format: min, max, key count, then each key; missing bounds are written as their double
		// value.
		dataOutput.writeDouble(minValue);
		dataOutput.writeDouble(maxValue);
		dataOutput.writeInt(geoKeySet.size());
		for (GeoKeys keys : geoKeySet) {
			keys.writeObject(dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		minValue = dataInput.readDouble();
		maxValue = dataInput.readDouble();
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			// A fresh GeoKeys is read for each entry; the keys are added to the existing set,
			// while min and max are overwritten.
			GeoKeys keys = new GeoKeys();
			keys.readObject(dataInput);
			geoKeySet.add(keys);
		}
		return this;
	}
}
