package com.qualara.ac.stemdp.stemdp.kde;

import com.qualara.ac.stemdp.stemdp.base.GeoKeys;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * The kernel density of point occurrences at one centroid and time index: geo key values, centroid
 * x and y (layout centroids only), time index, density, area (when known) and ID (when not a geo
 * key), in the field order of KDERecordModel.
 */
public class KDERecord implements Record {

	private final List<DataVal> values = new ArrayList<DataVal>();

	/**
	 * @param time
	 *            not written
	 * @param num
	 *            number of time points the density stands for, not written
	 */
	public KDERecord(GeoKeys geoKeys, Point centroid, double time, long timeIndex, double kde, int num, double area,
			DataVal geoId, boolean hasArea) {
		values.addAll(geoKeys.getDataVals());
		if (centroid != null) {
			values.add(new RealVal(centroid.getX()));
			values.add(new RealVal(centroid.getY()));
		}
		values.add(new IntVal(timeIndex));
		values.add(new RealVal(kde));
		if (hasArea) {
			values.add(new RealVal(area));
		}
		if (geoId != null) {
			values.add(geoId);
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
