package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Root causes of outlier time points: for each point the candidate roots whose substitution
 * brings the target closest to its expected value (the largest gain), plus the status code and
 * arguments inherited from AnalysisResult. Merging keeps, per point, the roots of the largest
 * gain, all of them on a tie.
 */
public class RCAResult extends AnalysisResult implements Mergeable<RCAResult>, ACSerializable {

	private Map<Integer, Double> gains = new HashMap<Integer, Double>();
	private Map<Integer, Set<FieldID>> causes = new HashMap<Integer, Set<FieldID>>();

	public RCAResult() {
	}

	/**
	 * One cause: the root series of the time point with its gain.
	 */
	public RCAResult(final int point, final FieldID root, final double gain) {
		Set<FieldID> roots = new HashSet<FieldID>();
		roots.add(root);
		this.gains.put(point, gain);
		this.causes.put(point, roots);
	}

	/**
	 * The root causes found for a time point, or null when there are none.
	 */
	public Set<FieldID> getCauses(final int point) {
		return this.causes.get(point);
	}

	@Override
	public int getNMerged() {
		return 0;
	}

	@Override
	public void merge(final RCAResult result) {
		for (Map.Entry<Integer, Set<FieldID>> entry : result.causes.entrySet()) {
			Integer point = entry.getKey();
			double gain = result.gains.get(point);
			Double current = this.gains.get(point);
			if (current == null || gain > current) {
				this.gains.put(point, gain);
				this.causes.put(point, new HashSet<FieldID>(entry.getValue()));
			} else if (gain == current) {
				this.causes.get(point).addAll(entry.getValue());
			}
		}
	}

	@Override
	public Object readObject(final DataInput d) throws IOException {
		super.readObject(d);
		int len = d.readInt();
		this.gains = new HashMap<Integer, Double>(len);
		this.causes = new HashMap<Integer, Set<FieldID>>(len);
		for (int i = 0; i < len; i++) {
			int point = d.readInt();
			this.gains.put(point, d.readDouble());
			this.causes.put(point, new HashSet<FieldID>(ACSerializationUtils.readObjectArrayList(FieldID.class, d)));
		}
		return this;
	}

	@Override
	public void writeObject(final DataOutput d) throws IOException {
		super.writeObject(d);
		d.writeInt(this.causes.size());
		for (Map.Entry<Integer, Set<FieldID>> entry : this.causes.entrySet()) {
			d.writeInt(entry.getKey());
			d.writeDouble(this.gains.get(entry.getKey()));
			ACSerializationUtils.writeObjectList(FieldID.class, new java.util.ArrayList<FieldID>(entry.getValue()), d);
		}
	}

	@Override
	public String toString() {
		return "RCAResult [causes=" + this.causes + ", gains=" + this.gains + "]";
	}
}
