package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Scenario results keyed by target series, the substituted values of the root series when they
 * come from the data, plus the status code and arguments inherited from AnalysisResult.
 */
public class SAResults extends AnalysisResult implements Mergeable<SAResults>, ACSerializable {

	private Map<FieldID, SAResult> results = new HashMap<FieldID, SAResult>();
	private double[] substitutedValues;

	public SAResults() {
	}

	/**
	 * A second result for the same series replaces the first.
	 */
	public void add(final FieldID fid, final SAResult r) {
		this.results.put(fid, r);
	}

	public SAResult get(final FieldID fid) {
		return this.results.get(fid);
	}

	public double[] getSubstitutedValues() { return this.substitutedValues; }
	public void setSubstitutedValues(final double[] substitutedValues) { this.substitutedValues = substitutedValues; }

	@Override
	public int getNMerged() {
		return 0;
	}

	/**
	 * Entries of the argument overwrite entries of the same series; its substituted values are
	 * taken when it has some.
	 */
	@Override
	public void merge(final SAResults result) {
		this.results.putAll(result.results);
		if (result.substitutedValues != null) {
			this.substitutedValues = result.substitutedValues;
		}
	}

	@Override
	public Object readObject(final DataInput d) throws IOException {
		super.readObject(d);
		int len = d.readInt();
		this.results = new HashMap<FieldID, SAResult>(len);
		for (int i = 0; i < len; i++) {
			this.results.put(ACSerializationUtils.readObject(FieldID.class, d),
					ACSerializationUtils.readObject(SAResult.class, d));
		}
		this.substitutedValues = ACSerializationUtils.readDoubleArray(d);
		return this;
	}

	@Override
	public void writeObject(final DataOutput d) throws IOException {
		super.writeObject(d);
		d.writeInt(this.results.size());
		for (Map.Entry<FieldID, SAResult> entry : this.results.entrySet()) {
			ACSerializationUtils.writeObject(FieldID.class, entry.getKey(), d);
			ACSerializationUtils.writeObject(SAResult.class, entry.getValue(), d);
		}
		ACSerializationUtils.writeDoubleArray(this.substitutedValues, d);
	}

	@Override
	public String toString() {
		return "SAResults [results=" + this.results + "]";
	}
}
