package com.qualara.ac.stp.mr.refitregressionmodel;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.stp.base.STPUtils;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * merges all <code>ProvMeansState</code> from reducer tasks and produce final
 * <code>ProvMeansState</code>.
 */
public class RefitRegRedResult implements ACSerializable,
		Mergeable<RefitRegRedResult> {

	/**
	 * <code>UID</code> of this class for serialize.
	 */
	private static final long serialVersionUID = 1273747191411423080L;

	/**
	 * statistical means state.
	 */
	private ProvMeansState provMeansState = null;

	/**
	 * a map to contain the information for computing <code>Y</code> in reducer
	 * task.
	 */
	private Map<Integer, RefitRegRedMatrixes> matrixes = new HashMap<Integer, RefitRegRedMatrixes>();

	/**
	 * beta of regression.
	 */
	private transient double[] fullBeta = null;

	/**
	 * removable columns in regression.
	 */
	private transient List<CCBitSet> redun = null;

	/**
	 * Ry and Vy of the regression estimate.
	 */
	double[] ryyAndVy = null;

	/**
	 * maximum of <code>Y</code> finite values.
	 */
	private double yMax = 0d;

	/**
	 * minimum of <code>Y</code> finite values.
	 */
	private double yMin = 0d;

	/**
	 * indicates how many <code>RefitRegRedResult</code> have been merged.
	 */
	private transient int nMerged = 0;

	/**
	 * the constructor function.
	 * 
	 * @param provMeans
	 *            <code>ProvMeansState</code>.
	 */
	public RefitRegRedResult(ProvMeansState provMeans) {
		provMeansState = provMeans;
	}

	/**
	 * basic construct function.
	 */
	public RefitRegRedResult() {

	}

	/**
	 * Gets <code>ProvMeansState</code> of this result.
	 * 
	 * @return ProvMeansState <code>ProvMeansState</code>.
	 */
	public ProvMeansState getProvMeanState() {
		return provMeansState;
	}

	/**
	 * Sets <code>ProvMeansState</code> of this result.
	 * 
	 * @param provMeans
	 *            <code>ProvMeansState</code>.
	 */
	public void setProvMeans(ProvMeansState provMeans) {
		provMeansState = provMeans;
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The write order is: the state, the map size, each (time index, matrices) pair, then yMax
		// and yMin. readObject must read them back in the same order.
		provMeansState.writeObject(dataOutput);
		dataOutput.writeInt(getMatrixes().size());
		// Beta, redun, ryyAndVy and nMerged are not written, so a read object computes its
		// estimate again.
		Iterator<Map.Entry<Integer, RefitRegRedMatrixes>> iter = matrixes
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, RefitRegRedMatrixes> cur = iter.next();
			dataOutput.writeInt(cur.getKey());
			cur.getValue().writeObject(dataOutput);
		}
		dataOutput.writeDouble(yMax);
		dataOutput.writeDouble(yMin);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object readObject(DataInput dataInput) throws IOException {
		provMeansState = new ProvMeansState();
		provMeansState.readObject(dataInput);
		// Entries are added to the existing map without clearing it first.
		int validSize = dataInput.readInt();
		for (int i = 0; i < validSize; i++) {
			Integer timeIndex = dataInput.readInt();
			RefitRegRedMatrixes val = new RefitRegRedMatrixes();
			val.readObject(dataInput);
			matrixes.put(timeIndex, val);
		}
		yMax = dataInput.readDouble();
		yMin = dataInput.readDouble();
		return this;
	}

	/**
	 * Merges partially two objects of <code>RefitRegRedResult</code> into one
	 * object of the same type.
	 * 
	 * @param result
	 *            Another object to merge <code>RefitRegRedResult</code>.
	 */
	public void merge(RefitRegRedResult result) {
		provMeansState.merge(result.getProvMeanState());
		if (result.getMatrixes().size() > 0) {
			// Entries from the other result replace any entry here with the same time index.
			for (Integer key : result.getMatrixes().keySet()) {
				this.matrixes.put(key, result.getMatrixes().get(key));
			}
		}
		// The merged range is the widest of the two ranges.
		if (yMax < result.getyMax()) {
			yMax = result.getyMax();
		}
		if (yMin > result.getyMin()) {
			yMin = result.getyMin();
		}
		nMerged++;
	}

	/**
	 * gets number of merged <code>RefitRegRedResult</code>.
	 * 
	 * @return number of merged instances.
	 */
	public int getNMerged() {
		return nMerged;
	}

	/**
	 * @return the matrixes
	 */
	public Map<Integer, RefitRegRedMatrixes> getMatrixes() {
		return matrixes;
	}

	/**
	 * @param matrixes
	 *            the matrixes to set
	 */
	public void setMatrixes(Map<Integer, RefitRegRedMatrixes> matrixes) {
		this.matrixes = matrixes;
	}

	/**
	 * beta needed in final step in refit Regression model.
	 * 
	 * @param size
	 *            the wanted beta size in return array.
	 * @return beta.
	 */
	public double[] getBeta(int size) {
		// The estimate is computed once and then cached. Merges made afterwards do not change the
		// beta that is returned.
		if (this.fullBeta == null) {
			this.redun = new ArrayList<CCBitSet>();
			this.ryyAndVy = new double[2];
			this.fullBeta = STPUtils.estimate(provMeansState.getProvMeans(),
					redun, ryyAndVy);
		}
		// Arrays.copyOf truncates or zero-pads the result. With a full beta of length 5, size 3
		// returns the first three values, and size 7 adds two trailing zeros.
		return Arrays.copyOf(this.fullBeta, size);
	}

	/**
	 * full beta needed in final step in refit Regression model.
	 * 
	 * @return beta.
	 */
	public double[] getFullBeta() {
		if (this.fullBeta == null) {
			this.redun = new ArrayList<CCBitSet>();
			this.ryyAndVy = new double[2];
			this.fullBeta = STPUtils.estimate(provMeansState.getProvMeans(),
					redun, ryyAndVy);
		}
		return Arrays.copyOf(this.fullBeta, this.fullBeta.length);
	}

	/**
	 * removable columns needed in final step in refit Regression model.
	 * 
	 * @return removable columns in regression.
	 */
	public CCBitSet getRedun() {
		// redun is only filled after getBeta or getFullBeta has run the estimate.
		if (this.redun.size() > 0) {
			return this.redun.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Ry and Vy needed in final step in refit Regression model.
	 * 
	 * @return Ry and Vy as element 0 and 1.
	 */
	public double[] getRyyAndVy() {
		return this.ryyAndVy;
	}

	/**
	 * Gets maximum of <code>Y</code> finite values.
	 * 
	 * @return maximum of <code>Y</code> finite values.
	 */
	public double getyMax() {
		return yMax;
	}

	/**
	 * Sets maximum of <code>Y</code> finite values.
	 * 
	 * @param yMax
	 *            maximum of <code>Y</code> finite values.
	 */
	public void setyMax(double yMax) {
		this.yMax = yMax;
	}

	/**
	 * Gets minimum of <code>Y</code> finite values.
	 * 
	 * @return minimum of <code>Y</code> finite values.
	 */
	public double getyMin() {
		return yMin;
	}

	/**
	 * Sets minimum of <code>Y</code> finite values.
	 * 
	 * @param yMin
	 *            minimum of <code>Y</code> finite values.
	 */
	public void setyMin(double yMin) {
		this.yMin = yMin;
	}

}
