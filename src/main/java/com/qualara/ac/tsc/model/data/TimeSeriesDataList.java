/*
 * Keeps series keyed by field id in insertion order and lets another list merge into it. It
 * serializes them as a list of TimeSeriesData, whose own ids rebuild the keys on reading.
 */
package com.qualara.ac.tsc.model.data;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Series by the id of the series; merging adds the other list's series.
 */
public class TimeSeriesDataList implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private Map<FieldID, TimeSeriesData> seriesMap = new LinkedHashMap<FieldID, TimeSeriesData>();

	public void addSeries(FieldID fieldID, TimeSeriesData data) {
		// A second series under an existing id replaces the first but keeps the first one's
		// position. The key is not checked against data's own id, and after a write and read the
		// map is keyed by data's id.
		seriesMap.put(fieldID, data);
	}

	public Map<FieldID, TimeSeriesData> getSeriesMap() {
		// Returns the live map, so changes to it change this list.
		return seriesMap;
	}

	public void merge(TimeSeriesDataList other) {
		if (other != null) {
			// On duplicate ids the other list's series win; a null argument does nothing.
			seriesMap.putAll(other.seriesMap);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Replaces the map rather than clearing it, so a map returned earlier by getSeriesMap
		// keeps its old contents.
		seriesMap = new LinkedHashMap<FieldID, TimeSeriesData>();
		for (TimeSeriesData one : ACSerializationUtils.readObjectArrayList(TimeSeriesData.class, dataInput)) {
			seriesMap.put(one.getFieldID(), one);
		}
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Only the values are written, in insertion order; the keys come back from each series'
		// id.
		ACSerializationUtils.writeObjectList(TimeSeriesData.class, new ArrayList<TimeSeriesData>(seriesMap.values()),
				dataOutput);
	}
}
