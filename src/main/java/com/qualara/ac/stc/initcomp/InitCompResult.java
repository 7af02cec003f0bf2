package com.qualara.ac.stc.initcomp;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acstem.base.STPoint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Result of the init compute job: the statistics of each location and the highest number of
 * basis functions every location can be fitted with (its distinct times less one, over all
 * locations; -1 until known).
 */
public class InitCompResult implements ACSerializable {

	private Map<STPoint, LocationStats> initCompResult = new LinkedHashMap<STPoint, LocationStats>();
	private int maxOrder = -1;

	public Map<STPoint, LocationStats> getInitCompResult() {
		return initCompResult;
	}

	public int getMaxOrder() {
		return maxOrder;
	}

	public void setMaxOrder(int maxOrder) {
		this.maxOrder = maxOrder;
	}

	/**
	 * Adds one case at a location.
	 */
	public void addCase(STPoint location, double time, double target) {
		LocationStats stats = initCompResult.get(location);
		if (stats == null) {
			stats = new LocationStats();
			initCompResult.put(new STPoint(new double[] { location.getCoordinate(0), location.getCoordinate(1) }), stats);
		}
		stats.addCase(time, target);
	}

	/**
	 * Joins the locations of both results (a location in both gets the cases of both); the max
	 * order is the lower known one.
	 */
	public void merge(InitCompResult other) {
		for (Map.Entry<STPoint, LocationStats> e : other.initCompResult.entrySet()) {
			LocationStats mine = initCompResult.get(e.getKey());
			if (mine == null) {
				initCompResult.put(e.getKey(), e.getValue());
			} else {
				mine.merge(e.getValue());
			}
		}
		if (maxOrder < 0 || (other.maxOrder >= 0 && other.maxOrder < maxOrder)) {
			maxOrder = other.maxOrder;
		}
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(maxOrder);
		dataOutput.writeInt(initCompResult.size());
		for (Map.Entry<STPoint, LocationStats> e : initCompResult.entrySet()) {
			e.getKey().writeObject(dataOutput);
			e.getValue().writeObject(dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		maxOrder = dataInput.readInt();
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			STPoint point = new STPoint();
			point.readObject(dataInput);
			LocationStats stats = new LocationStats();
			stats.readObject(dataInput);
			initCompResult.put(point, stats);
		}
		return this;
	}
}
