/*
 * Counts the first pass of an SVM build for one data split and merges the counts of the splits.
 * updateForIterator walks a split's encoded cases, adding each case's weight to the totals and to
 * every design column the case makes nonzero; merge adds another split's counts element by
 * element. writeObject and readObject carry the four totals and the column weights, in that order,
 * between mapper and controller.
 */
package com.qualara.ac.svm.mr;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.variatedata.XMLCounts;
import com.qualara.ac.svm.base.ResultClassType;
import com.qualara.ac.svm.base.SVMEncRecordIterator;
import com.qualara.ac.svm.model.SVMDesignMatrix;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.analyticframework.api.Traversable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The first pass of an SVM build: the number and weight of the cases used and of those dropped
 * (as the case iterator counts them) and, per column of the design matrix, the weight of the
 * cases where it is nonzero. A column no case uses (an empty category) is redundant and stays at
 * zero in the estimation.
 */
public class SVMInitialResult implements SVMMRResult {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Neither field is serialized and only the settings constructor sets them, so an instance from
	 * the empty constructor and readObject can merge and be read but cannot run updateForIterator.
	 */
	private transient SVMDesignMatrix designMatrix;
	private transient int freqVar = -1;
	private double validCount;
	private double weightedCount;
	private double droppedCount;
	private double droppedFreq;
	private double[] columnWeights = new double[0];

	public SVMInitialResult() {
	}

	public SVMInitialResult(SVMSettings settings, VarList varList) {
		this.designMatrix = new SVMDesignMatrix(settings.getRegSettings().getFactors(), settings.getRegSettings()
				.getCovariates(), settings.getRegSettings().getFactorSizes(), settings.getRegSettings().isIntercept(),
				settings.getRegSettings().getDependent());
		this.freqVar = settings.getRegSettings().getFrequencyWeightVar();
		this.columnWeights = new double[designMatrix.getNParams()];
	}

	public void updateForIterator(Traversable<double[]> iter) {
		int[] inds = new int[designMatrix.getNEffects()];
		double[] vals = new double[designMatrix.getNEffects()];
		while (iter.hasNext()) {
			double[] row = iter.next();
			// Without a frequency variable each case weighs 1.
			double w = freqVar >= 0 ? row[freqVar] : 1.0;
			int n = designMatrix.expandRowX(row, inds, vals);
			for (int i = 0; i < n; i++) {
				// A covariate equal to 0 is still listed by expandRowX but adds no weight, so a
				// covariate that is 0 in every case ends with weight 0 and counts as unused.
				if (vals[i] != 0) {
					columnWeights[inds[i]] += w;
				}
			}
			validCount += 1;
			weightedCount += w;
		}
		// Dropped cases never reach the loop above; only the encoding iterator counts them, so
		// other iterators add none.
		if (iter instanceof SVMEncRecordIterator) {
			XMLCounts counts = ((SVMEncRecordIterator) iter).getCounts();
			droppedCount += counts.getDroppedCount();
			droppedFreq += counts.getDroppedFreq();
		}
	}

	public void merge(SVMMRResult other) {
		SVMInitialResult o = (SVMInitialResult) other;
		validCount += o.validCount;
		weightedCount += o.weightedCount;
		droppedCount += o.droppedCount;
		droppedFreq += o.droppedFreq;
		// Both results must have the same column count; the loop runs over this one's length.
		for (int i = 0; i < columnWeights.length; i++) {
			columnWeights[i] += o.columnWeights[i];
		}
	}

	public void computeAfterMR() {
	}

	public ResultClassType getType() {
		return ResultClassType.Initial;
	}

	public double getValidCount() {
		return validCount;
	}

	public double getWeightedCount() {
		return weightedCount;
	}

	public double getDroppedCount() {
		return droppedCount;
	}

	public double getDroppedFreq() {
		return droppedFreq;
	}

	public double[] getColumnWeights() {
		return columnWeights;
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeDouble(validCount);
		out.writeDouble(weightedCount);
		out.writeDouble(droppedCount);
		out.writeDouble(droppedFreq);
		ACSerializationUtils.writeDoubleArray(columnWeights, out);
	}

	public Object readObject(DataInput in) throws IOException {
		validCount = in.readDouble();
		weightedCount = in.readDouble();
		droppedCount = in.readDouble();
		droppedFreq = in.readDouble();
		// Replaces the column array, so its length comes from the stream rather than from the
		// settings.
		columnWeights = ACSerializationUtils.readDoubleArray(in);
		return this;
	}
}
