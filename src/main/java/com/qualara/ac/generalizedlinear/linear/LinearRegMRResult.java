package com.qualara.ac.generalizedlinear.linear;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.model.YAdapter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The least-squares pass of a normal linear regression (identity link): the cross products X'WX,
 * X'Wy and y'Wy over the records, W being the frequency times the regression weight, from which
 * {@link #computeAfterMR()} solves the normal equations. Parameters that are linear combinations
 * of the ones before them are redundant and set to 0.
 */
public class LinearRegMRResult implements GLEMRResult {

	/** relative tolerance of the pivots below which a parameter counts as redundant */
	private static final double REDUNDANCY_TOL = 1.0e-10;

	private transient GLESettings settings = null;
	private transient DesignMatrix designMatrix = null;
	private DenseSymMatrix xwx = null;
	private double[] xwy = null;
	private double ywy = 0.0;
	private double sumWeight = 0.0;
	private double sumFreq = 0.0;
	private double sumWy = 0.0;
	private long nRecords = 0;
	private int nMerged = 0;
	private transient double[] beta = null;
	private transient DenseSymMatrix xwxInverse = null;
	private transient CCBitSet nonRedundant = null;

	public LinearRegMRResult() {
	}

	/**
	 * @param settings the settings
	 * @param varList the variables
	 * @param sharedData the design matrix of the model, serialized
	 */
	public LinearRegMRResult(GLESettings settings, VarList varList, DataInput sharedData) {
		this.settings = settings;
		try {
			this.designMatrix = (DesignMatrix) new DesignMatrix().readObject(sharedData);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		int p = designMatrix.getNFixedParameters();
		this.xwx = new DenseSymMatrix(p);
		this.xwy = new double[p];
	}

	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		YAdapter adapter = new YAdapter(settings, designMatrix, null);
		int[] inds = new int[designMatrix.getNFixedEffects()];
		double[] vals = new double[designMatrix.getNFixedEffects()];
		while (iter.hasNext()) {
			double[] record = iter.next();
			if (!designMatrix.expandRowX(record, inds, vals, settings.isTransformEffects())) {
				continue;
			}
			int n = designMatrix.getNFixedEffects();
			double freq = adapter.getFrequencyWeight(record);
			double w = freq * adapter.getRegressionWeight(record);
			double y = adapter.getResponse(record) - adapter.getOffset(record);
			xwx.updateXXSparse(n, inds, vals, w);
			for (int i = 0; i < n; i++) {
				if (inds[i] >= 0) {
					xwy[inds[i]] += w * vals[i] * y;
				}
			}
			ywy += w * y * y;
			sumWy += w * y;
			sumWeight += w;
			sumFreq += freq;
			nRecords++;
		}
	}

	@Override
	public void merge(GLEMRResult result) {
		LinearRegMRResult other = (LinearRegMRResult) result;
		xwx.computeAXpY(1.0, other.xwx);
		for (int i = 0; i < xwy.length; i++) {
			xwy[i] += other.xwy[i];
		}
		ywy += other.ywy;
		sumWy += other.sumWy;
		sumWeight += other.sumWeight;
		sumFreq += other.sumFreq;
		nRecords += other.nRecords;
		nMerged++;
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	/**
	 * Solves X'WX b = X'Wy by a Cholesky decomposition that sets redundant parameters to 0.
	 */
	@Override
	public void computeAfterMR() {
		int p = xwy.length;
		DenseSymMatrix chol = new DenseSymMatrix(xwx);
		nonRedundant = new CCBitSet(p);
		chol.lTChol(0.0, REDUNDANCY_TOL, new double[1], nonRedundant, false);
		beta = new double[p];
		chol.lTSubstitute(xwy, beta);
		xwxInverse = chol;
		xwxInverse.lTInverse();
	}

	/**
	 * @return the least-squares estimates (after computeAfterMR)
	 */
	public double[] getBeta() {
		return beta;
	}

	/**
	 * @return the generalized inverse of X'WX (after computeAfterMR)
	 */
	public DenseSymMatrix getXWXInverse() {
		return xwxInverse;
	}

	/**
	 * @return the non-redundant parameters (after computeAfterMR)
	 */
	public CCBitSet getNonRedundant() {
		return nonRedundant;
	}

	public DenseSymMatrix getXWX() {
		return xwx;
	}

	/**
	 * @return the weighted residual sum of squares y'Wy - b'X'Wy (after computeAfterMR)
	 */
	public double getResidualSS() {
		double fit = 0.0;
		for (int i = 0; i < beta.length; i++) {
			fit += beta[i] * xwy[i];
		}
		return Math.max(0.0, ywy - fit);
	}

	public double getSumWeight() {
		return sumWeight;
	}

	public double getSumFreq() {
		return sumFreq;
	}

	public double getSumWy() {
		return sumWy;
	}

	public double getYWY() {
		return ywy;
	}

	public long getNRecords() {
		return nRecords;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeDenseSymMatrix(xwx, out);
		ACSerializationUtils.writeDoubleArray(xwy, out);
		out.writeDouble(ywy);
		out.writeDouble(sumWy);
		out.writeDouble(sumWeight);
		out.writeDouble(sumFreq);
		out.writeLong(nRecords);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		xwx = ACSerializationUtils.readDenseSymMatrix(in);
		xwy = ACSerializationUtils.readDoubleArray(in);
		ywy = in.readDouble();
		sumWy = in.readDouble();
		sumWeight = in.readDouble();
		sumFreq = in.readDouble();
		nRecords = in.readLong();
		return this;
	}
}
