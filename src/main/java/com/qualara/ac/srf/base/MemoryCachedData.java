package com.qualara.ac.srf.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.encoder.EncoderFactory;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.analyticframework.api.Traversable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The cases of one node, kept in memory to grow its subtree there: the training cases (each
 * with its sample weight in one extra last column) and the out-of-bag cases.
 */
public class MemoryCachedData implements ACSerializable {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	/** name of the extra weight column */
	public static final String WEIGHT_FIELD = "$SRF-weight";

	private List<double[]> training = new ArrayList<double[]>();
	private List<double[]> valid = new ArrayList<double[]>();

	/**
	 * @param c an encoded case
	 * @param weight its weight in the sample, 0 for an out-of-bag case
	 */
	public void add(double[] c, double weight) {
		double[] row = new double[c.length + 1];
		System.arraycopy(c, 0, row, 0, c.length);
		row[c.length] = weight;
		if (weight > 0) {
			training.add(row);
		} else {
			valid.add(row);
		}
	}

	public void merge(MemoryCachedData other) {
		training.addAll(other.training);
		valid.addAll(other.valid);
	}

	public long size() {
		return training.size();
	}

	/**
	 * @return the training cases
	 */
	public Traversable<double[]> iterater() {
		return traverse(training);
	}

	/**
	 * @return the out-of-bag cases
	 */
	public Traversable<double[]> validIterater() {
		return traverse(valid);
	}

	private static Traversable<double[]> traverse(List<double[]> rows) {
		final Iterator<double[]> it = rows.iterator();
		return new Traversable<double[]>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public double[] next() {
				return it.next();
			}
		};
	}

	/**
	 * @return the variable list and settings of the cached cases: the variables with the weight
	 * column appended, and that column as the frequency weight
	 */
	public static Tuple2<VarList, SRFSettings> getCoordianteVarListASetting(VarList varList,
			SRFSettings settings) {
		VarList vars = varList.clone();
		Variable weight = new Variable(WEIGHT_FIELD, WEIGHT_FIELD, MeasureLevel.Continuous);
		weight.setRole(VariableRole.None);
		weight.setEncoder(EncoderFactory.newContEncoder());
		int index = vars.addVar(weight);
		SRFSettings s = settings.clone();
		s.setFrequencyWeightFieldIndex(index);
		return new Tuple2<VarList, SRFSettings>(vars, s);
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(training.size());
		for (double[] r : training) {
			ACSerializationUtils.writeDoubleArray(r, out);
		}
		out.writeInt(valid.size());
		for (double[] r : valid) {
			ACSerializationUtils.writeDoubleArray(r, out);
		}
	}

	public Object readObject(DataInput in) throws IOException {
		training = new ArrayList<double[]>();
		for (int i = 0, n = in.readInt(); i < n; i++) {
			training.add(ACSerializationUtils.readDoubleArray(in));
		}
		valid = new ArrayList<double[]>();
		for (int i = 0, n = in.readInt(); i < n; i++) {
			valid.add(ACSerializationUtils.readDoubleArray(in));
		}
		return this;
	}
}
