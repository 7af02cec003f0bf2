package com.qualara.ac.stemdp.stemdp.centroid;

import com.qualara.ac.stemdp.stemdp.base.GeoKeys;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * One region of the layout data: its geo key values, region names, centroid x and y, area (when
 * computed or given) and ID (when not a geo key), in the field order of CentroidDataModel.
 */
public class CentroIdRecord implements Record {

	private final List<DataVal> values = new ArrayList<DataVal>();

	public CentroIdRecord(GeoKeys geoKeys, List<DataVal> regionNames, Point centroid, double area, DataVal id,
			boolean requiredArea, boolean hasArea) {
		values.addAll(geoKeys.getDataVals());
		values.addAll(regionNames);
		values.add(new RealVal(centroid.getX()));
		values.add(new RealVal(centroid.getY()));
		if (requiredArea || hasArea) {
			values.add(new RealVal(area));
		}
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
