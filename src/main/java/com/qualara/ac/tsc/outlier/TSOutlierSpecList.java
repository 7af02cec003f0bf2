/*
 * Records outliers as two parallel lists, one of types and one of time points, where index i in
 * each describes the same outlier. Add appends to both together. Serialization writes the types as
 * their string names and then the time points, and reading rebuilds the types from those names.
 */
package com.qualara.ac.tsc.outlier;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.BFSharedConst;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The outliers of a model: the type and time point of each.
 */
public class TSOutlierSpecList implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Must stay the same length as timePoints, since GetType and GetTimePoint share one index.
	 */
	private List<BFSharedConst.OutlierType> types = new ArrayList<BFSharedConst.OutlierType>();
	private List<Integer> timePoints = new ArrayList<Integer>();

	public void Add(BFSharedConst.OutlierType type, int timePoint) {
		types.add(type);
		timePoints.add(timePoint);
	}

	/**
	 * Counts the types, which equals the number of time points while both lists grow together.
	 */
	public int Count() {
		return types.size();
	}

	public BFSharedConst.OutlierType GetType(int i) {
		return types.get(i);
	}

	/**
	 * Unboxes the stored Integer; an index past the end throws IndexOutOfBoundsException.
	 */
	public int GetTimePoint(int i) {
		return timePoints.get(i);
	}

	/**
	 * Counts entries identical to type; for types [x, y, x] and type x the result is 2.
	 */
	public int GetOutlierSpecCount(BFSharedConst.OutlierType type) {
		int count = 0;
		for (BFSharedConst.OutlierType one : types) {
			if (one == type) {
				count++;
			}
		}
		return count;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		types = new ArrayList<BFSharedConst.OutlierType>();
		// Each name becomes a type again through OutlierType.fromString, the counterpart of the
		// toString used when writing.
		for (String one : ACSerializationUtils.readStringArrayList(dataInput)) {
			types.add(BFSharedConst.OutlierType.fromString(one));
		}
		// Time points are read as their own list after the names, matching the order writeObject
		// uses.
		timePoints = ACSerializationUtils.readIntArrayList(dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		List<String> names = new ArrayList<String>(types.size());
		for (BFSharedConst.OutlierType one : types) {
			names.add(one.toString());
		}
		// Names go first, then time points, and readObject relies on this order.
		ACSerializationUtils.writeStringList(names, dataOutput);
		ACSerializationUtils.writeIntList(timePoints, dataOutput);
	}
}
