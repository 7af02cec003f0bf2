package com.qualara.ac.generalizedlinear.optimizer;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acregres.DesignMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the mappers of an estimation pass need: the design matrix, the parameter estimates at
 * which the statistics are accumulated (one vector, or one per step-halving point; a scale or
 * ancillary parameter at the end is given as itself, not as its logarithm), what to accumulate
 * and the range of the Tweedie series.
 */
public class GLEEstimationSharedData implements ACSerializable {

	private DesignMatrix designMatrix = null;
	private List<double[]> paramEsts = new ArrayList<double[]>();
	private int accumStatsIndicator = 0;
	private int jLower = 1;
	private int jUpper = 1;

	public GLEEstimationSharedData() {
	}

	public GLEEstimationSharedData(DesignMatrix designMatrix, List<double[]> paramEsts, int accumStatsIndicator,
			int jLower, int jUpper) {
		this.designMatrix = designMatrix;
		this.paramEsts = paramEsts;
		this.accumStatsIndicator = accumStatsIndicator;
		this.jLower = jLower;
		this.jUpper = jUpper;
	}

	public DesignMatrix getDesignMatrix() {
		return designMatrix;
	}

	public List<double[]> getParamEsts() {
		return paramEsts;
	}

	public int getAccumStatsIndicator() {
		return accumStatsIndicator;
	}

	public int getJLower() {
		return jLower;
	}

	public int getJUpper() {
		return jUpper;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeObject(DesignMatrix.class, designMatrix, out);
		out.writeInt(paramEsts.size());
		for (double[] params : paramEsts) {
			ACSerializationUtils.writeDoubleArray(params, out);
		}
		out.writeInt(accumStatsIndicator);
		out.writeInt(jLower);
		out.writeInt(jUpper);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		designMatrix = ACSerializationUtils.readObject(DesignMatrix.class, in);
		int n = in.readInt();
		paramEsts = new ArrayList<double[]>(n);
		for (int i = 0; i < n; i++) {
			paramEsts.add(ACSerializationUtils.readDoubleArray(in));
		}
		accumStatsIndicator = in.readInt();
		jLower = in.readInt();
		jUpper = in.readInt();
		return this;
	}
}
