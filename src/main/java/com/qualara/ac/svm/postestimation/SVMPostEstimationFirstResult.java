package com.qualara.ac.svm.postestimation;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.svm.base.ResultClassType;
import com.qualara.ac.svm.model.SVMDesignMatrix;
import com.qualara.ac.svm.mr.SVMMRResult;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.analyticframework.api.Traversable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The first pass over the data with the fitted model: for a categorical target the weighted
 * classification table (observed by predicted category index), for a continuous one the
 * weighted sums giving the mean absolute residual (the first residual scale), the mean squared
 * residual and R squared.
 */
public class SVMPostEstimationFirstResult implements SVMMRResult {
	public String copyright() {
		return "Copyright Sample Vendor 2011";
	}

	private transient SVMDesignMatrix designMatrix;
	private transient SVMInternalScorer scorer;
	private transient int freqVar = -1;
	private transient int depVar = -1;
	private boolean continuous;
	private int nCategories;
	/** observed category index by predicted category index, weighted */
	private double[] table = new double[0];
	private double weight;
	private double sumAbsResidual;
	private double sumSqResidual;
	private double sumY;
	private double sumY2;

	public SVMPostEstimationFirstResult() {
	}

	public SVMPostEstimationFirstResult(SVMSettings settings, VarList varList, DataInput sharedData) {
		PostEstimationSharedData shared = new PostEstimationSharedData(null, 0.0);
		try {
			shared.readObject(sharedData);
		} catch (IOException e) {
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}
		this.freqVar = settings.getRegSettings().getFrequencyWeightVar();
		this.depVar = settings.getRegSettings().getDependent();
		this.designMatrix = new SVMDesignMatrix(settings.getRegSettings().getFactors(), settings.getRegSettings()
				.getCovariates(), settings.getRegSettings().getFactorSizes(), settings.getRegSettings().isIntercept(),
				depVar);
		this.continuous = settings.isContTarget();
		this.nCategories = continuous ? 0 : Math.max(2, settings.getNumTargetCats());
		this.table = new double[nCategories * nCategories];
		this.scorer = new SVMInternalScorer(shared.getEstimationParameters(),
				settings.isMultiClass() ? nCategories : 1);
	}

	/**
	 * @return the category index of a class of the decision: -1/1 for two classes
	 */
	private int categoryIndex(double code) {
		return nCategories == 2 ? (code > 0 ? 1 : 0) : (int) code;
	}

	public void updateForIterator(Traversable<double[]> iter) {
		int[] inds = new int[designMatrix.getNEffects()];
		double[] vals = new double[designMatrix.getNEffects()];
		while (iter.hasNext()) {
			double[] row = iter.next();
			double w = freqVar >= 0 ? row[freqVar] : 1.0;
			int n = designMatrix.expandRowX(row, inds, vals);
			double y = row[depVar];
			weight += w;
			if (continuous) {
				double r = y - scorer.getRegressionResult(inds, vals, n);
				sumAbsResidual += w * Math.abs(r);
				sumSqResidual += w * r * r;
				sumY += w * y;
				sumY2 += w * y * y;
			} else {
				int observed = categoryIndex(y);
				int predicted = categoryIndex(scorer.getClassificationResult(inds, vals, n));
				table[observed * nCategories + predicted] += w;
			}
		}
	}

	public void merge(SVMMRResult other) {
		SVMPostEstimationFirstResult o = (SVMPostEstimationFirstResult) other;
		weight += o.weight;
		sumAbsResidual += o.sumAbsResidual;
		sumSqResidual += o.sumSqResidual;
		sumY += o.sumY;
		sumY2 += o.sumY2;
		for (int i = 0; i < table.length; i++) {
			table[i] += o.table[i];
		}
	}

	public void computeAfterMR() {
	}

	public ResultClassType getType() {
		return ResultClassType.PostEstimationFirst;
	}

	public boolean isContinuous() {
		return continuous;
	}

	/**
	 * @return the weighted count of cases observed in category i and predicted in j
	 */
	public double getTableCell(int observed, int predicted) {
		return table[observed * nCategories + predicted];
	}

	public int getNCategories() {
		return nCategories;
	}

	/**
	 * @return the share of cases predicted right
	 */
	public double getAccuracy() {
		double right = 0;
		for (int i = 0; i < nCategories; i++) {
			right += getTableCell(i, i);
		}
		return weight > 0 ? right / weight : Double.NaN;
	}

	/**
	 * @return the mean absolute residual, the first estimate of the residual scale
	 */
	public double getSigma() {
		return weight > 0 ? sumAbsResidual / weight : Double.NaN;
	}

	public double getRMSE() {
		return weight > 0 ? Math.sqrt(sumSqResidual / weight) : Double.NaN;
	}

	/**
	 * @return 1 - residual sum of squares / total sum of squares
	 */
	public double getRSquare() {
		double sst = sumY2 - sumY * sumY / weight;
		return sst > 0 ? 1 - sumSqResidual / sst : Double.NaN;
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeBoolean(continuous);
		out.writeInt(nCategories);
		ACSerializationUtils.writeDoubleArray(table, out);
		out.writeDouble(weight);
		out.writeDouble(sumAbsResidual);
		out.writeDouble(sumSqResidual);
		out.writeDouble(sumY);
		out.writeDouble(sumY2);
	}

	public Object readObject(DataInput in) throws IOException {
		continuous = in.readBoolean();
		nCategories = in.readInt();
		table = ACSerializationUtils.readDoubleArray(in);
		weight = in.readDouble();
		sumAbsResidual = in.readDouble();
		sumSqResidual = in.readDouble();
		sumY = in.readDouble();
		sumY2 = in.readDouble();
		return this;
	}
}
