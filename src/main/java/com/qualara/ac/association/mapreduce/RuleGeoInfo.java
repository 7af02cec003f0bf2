package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Where the transactions that hold one part of a rule happened: their event locations, either as
 * a scatter of the event coordinates over a grid of bins or as the ids of the event locations, and
 * the ids of their geographic contexts by context field.
 */
public class RuleGeoInfo implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	/** Which transactions are described: those holding the whole rule, its antecedent, its
	 * consequent, or the consequent without the antecedent. */
	public enum RulePart {
		RULE, ANTECEDENT, CONSEQUENT, CONSRULEDIFF
	}

	/**
	 * The weighted number of events in each bin of an nBinsX by nBinsY grid over the bounds of the
	 * coordinates, and the number of records behind them.
	 */
	public static class EventScatter {
		private double xMin, xMax, yMin, yMax;
		private double[][] weights;
		private long[][] counts;

		EventScatter(double xMin, double xMax, double yMin, double yMax, int nBinsX, int nBinsY) {
			this.xMin = xMin;
			this.xMax = xMax;
			this.yMin = yMin;
			this.yMax = yMax;
			weights = new double[nBinsX][nBinsY];
			counts = new long[nBinsX][nBinsY];
		}

		private static int bin(double v, double min, double max, int n) {
			int b = max > min ? (int) ((v - min) / (max - min) * n) : 0;
			return Math.max(0, Math.min(n - 1, b));
		}

		/** Adds n records of the given weight at (x, y). */
		public void updateData(double weight, int n, double x, double y) {
			int i = bin(x, xMin, xMax, weights.length);
			int j = bin(y, yMin, yMax, weights[0].length);
			weights[i][j] += weight;
			counts[i][j] += n;
		}
	}

	private int ruleID = 0;
	private RulePart rulePart = RulePart.RULE;
	private EventScatter eventScatter = null;
	private List<Long> eventIds = new ArrayList<Long>();
	private Map<Integer, List<Long>> geoContextIds = new TreeMap<Integer, List<Long>>();

	public RuleGeoInfo() {
	}

	public RuleGeoInfo(double xMin, double xMax, double yMin, double yMax, int nBinsX, int nBinsY) {
		eventScatter = new EventScatter(xMin, xMax, yMin, yMax, nBinsX, nBinsY);
	}

	public void setRuleID(int ruleID) {
		this.ruleID = ruleID;
	}

	public void setRulePart(RulePart rulePart) {
		this.rulePart = rulePart;
	}

	public EventScatter getEventScatter() {
		return eventScatter;
	}

	public List<Long> getEventIds() {
		return eventIds;
	}

	/** Adds the id a geographic context field (its index in the VarList) has in a transaction. */
	public void addGeoContextId(Integer field, long id) {
		List<Long> ids = geoContextIds.get(field);
		if (ids == null) {
			ids = new ArrayList<Long>();
			geoContextIds.put(field, ids);
		}
		ids.add(id);
	}

	/** Adds the information another mapper collected for the same rule part. */
	public void merge(RuleGeoInfo other) {
		eventIds.addAll(other.eventIds);
		for (Map.Entry<Integer, List<Long>> entry : other.geoContextIds.entrySet()) {
			for (Long id : entry.getValue()) {
				addGeoContextId(entry.getKey(), id);
			}
		}
		if (eventScatter != null && other.eventScatter != null) {
			for (int i = 0; i < eventScatter.weights.length; i++) {
				for (int j = 0; j < eventScatter.weights[i].length; j++) {
					eventScatter.weights[i][j] += other.eventScatter.weights[i][j];
					eventScatter.counts[i][j] += other.eventScatter.counts[i][j];
				}
			}
		}
	}

	/** Puts the ids in ascending order. */
	public void sortData() {
		Collections.sort(eventIds);
		for (List<Long> ids : geoContextIds.values()) {
			Collections.sort(ids);
		}
	}

	public Object readObject(DataInput dataInput) throws IOException {
		ruleID = dataInput.readInt();
		rulePart = RulePart.values()[dataInput.readInt()];
		eventScatter = null;
		if (dataInput.readBoolean()) {
			double[] bounds = { dataInput.readDouble(), dataInput.readDouble(), dataInput.readDouble(),
					dataInput.readDouble() };
			int nx = dataInput.readInt();
			int ny = dataInput.readInt();
			eventScatter = new EventScatter(bounds[0], bounds[1], bounds[2], bounds[3], nx, ny);
			for (int i = 0; i < nx; i++) {
				for (int j = 0; j < ny; j++) {
					eventScatter.weights[i][j] = dataInput.readDouble();
					eventScatter.counts[i][j] = dataInput.readLong();
				}
			}
		}
		eventIds = readIds(dataInput);
		geoContextIds.clear();
		int n = dataInput.readInt();
		for (int i = 0; i < n; i++) {
			int field = dataInput.readInt();
			geoContextIds.put(field, readIds(dataInput));
		}
		return this;
	}

	private static List<Long> readIds(DataInput dataInput) throws IOException {
		int n = dataInput.readInt();
		List<Long> ids = new ArrayList<Long>(n);
		for (int i = 0; i < n; i++) {
			ids.add(dataInput.readLong());
		}
		return ids;
	}

	private static void writeIds(List<Long> ids, DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(ids.size());
		for (Long id : ids) {
			dataOutput.writeLong(id);
		}
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(ruleID);
		dataOutput.writeInt(rulePart.ordinal());
		dataOutput.writeBoolean(eventScatter != null);
		if (eventScatter != null) {
			dataOutput.writeDouble(eventScatter.xMin);
			dataOutput.writeDouble(eventScatter.xMax);
			dataOutput.writeDouble(eventScatter.yMin);
			dataOutput.writeDouble(eventScatter.yMax);
			dataOutput.writeInt(eventScatter.weights.length);
			dataOutput.writeInt(eventScatter.weights[0].length);
			for (int i = 0; i < eventScatter.weights.length; i++) {
				for (int j = 0; j < eventScatter.weights[i].length; j++) {
					dataOutput.writeDouble(eventScatter.weights[i][j]);
					dataOutput.writeLong(eventScatter.counts[i][j]);
				}
			}
		}
		writeIds(eventIds, dataOutput);
		dataOutput.writeInt(geoContextIds.size());
		for (Map.Entry<Integer, List<Long>> entry : geoContextIds.entrySet()) {
			dataOutput.writeInt(entry.getKey());
			writeIds(entry.getValue(), dataOutput);
		}
	}
}
