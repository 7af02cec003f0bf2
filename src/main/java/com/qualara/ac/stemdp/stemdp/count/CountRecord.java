package com.qualara.ac.stemdp.stemdp.count;

import com.qualara.ac.stemdp.stemdp.base.GeoKeys;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The count of point occurrences in one region at one time index: geo key values, region names,
 * time index, count, area, centroid x and y and the ID (when not a geo key), in the field order of
 * CountRecordModel.
 */
public class CountRecord implements Record {

	private final List<DataVal> values = new ArrayList<DataVal>();

	public CountRecord(GeoKeys geoKeys, List<DataVal> regionNames, long timeIndex, int count, double area,
			double x, double y, DataVal id) {
		values.addAll(geoKeys.getDataVals());
		values.addAll(regionNames);
		values.add(new IntVal(timeIndex));
		values.add(new IntVal(count));
		values.add(new RealVal(area));
		values.add(new RealVal(x));
		values.add(new RealVal(y));
		if (id != null) {
			values.add(id);
		}
	}

	@Override
	public DataVal getField(int pos) {
		return values.get(pos);
	}

	@Override
	public int getNumFields() {
		return values.size();
	}
}
