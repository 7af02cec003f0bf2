/*
 * Accumulates, on each mapper, the statistics an estimation pass asks for at the shared estimates,
 * then sums them across mappers. The constructor reads GLEEstimationSharedData and builds an
 * accumulator, and updateForIterator runs it over the records and exposes it as stats. The first
 * merge turns stats into a SummedStats copy; each merge then adds the other result's stats. Only
 * stats is serialized.
 */
package com.qualara.ac.generalizedlinear.optimizer;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;

/**
 * The result of an estimation pass: the statistics a passive optimizer asked for, accumulated
 * by each mapper over its records at the shared parameter estimates and summed over the
 * mappers.
 */
public class GLEEstimationMRResult implements GLEMRResult {

	/**
	 * Stays empty until updateForIterator or readObject replaces it.
	 */
	private GLEOptAccumStats stats = new GLEOptAccumStats();
	private transient GLEOptAccumStats accumulator = null;
	private int nMerged = 0;

	public GLEEstimationMRResult() {
	}

	/**
	 * @param settings the settings
	 * @param sharedData the estimation shared data, serialized
	 */
	public GLEEstimationMRResult(GLESettings settings, java.io.DataInput sharedData) {
		GLEEstimationSharedData shared = new GLEEstimationSharedData();
		try {
			shared.readObject(sharedData);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		// Uses a single Tweedie series range, taken from the shared data's bounds.
		accumulator = OptAccumStatsFactory.createOptAccumStats(shared.getParamEsts(), null, null, settings,
				shared.getDesignMatrix(), shared.getAccumStatsIndicator(),
				Collections.singletonList(new Tuple2<Integer, Integer>(shared.getJLower(), shared.getJUpper())), false);
		// With indicator 3, one step halving is set per estimate vector; for example, 4 vectors
		// give 4. Any other indicator gives 0.
		accumulator.setNStepHalvings(shared.getAccumStatsIndicator() == 3 ? shared.getParamEsts().size() : 0);
	}

	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		accumulator.updateForIterator(iter);
		// stats then refers to the accumulator itself, not to a copy.
		stats = accumulator;
	}

	/**
	 * Adds the statistics of another mapper (a missing log-likelihood stays missing).
	 */
	@Override
	public void merge(GLEMRResult result) {
		// On the first merge, the own stats are copied into a SummedStats; later merges add to it
		// directly.
		if (!(stats instanceof SummedStats)) {
			SummedStats sum = new SummedStats();
			sum.add(stats, true);
			stats = sum;
		}
		((SummedStats) stats).add(((GLEEstimationMRResult) result).stats, false);
		nMerged++;
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	@Override
	public void computeAfterMR() {
	}

	/**
	 * @return the summed statistics
	 */
	public GLEOptAccumStats getStats() {
		return stats;
	}

	/**
	 * @return whether the log-likelihood is missing (a mean outside its range)
	 */
	public boolean isInvalid() {
		return MissingValue.isMissing(stats.getObjFun());
	}

	/**
	 * Statistics summed over mappers.
	 */
	static class SummedStats extends GLEOptAccumStats {

		private static final long serialVersionUID = 1L;

		SummedStats() {
			// These starting values are overwritten by the first add.
			obsRespProbMin = 1.0;
			compProbMin = 1.0;
		}

		void add(GLEOptAccumStats other, boolean first) {
			double[] probs = new double[3];
			other.getProbs(probs);
			if (first) {
				// The gradient length gives the parameter count; cloning keeps later sums from
				// changing the source's arrays.
				nEstParams = other.getGradient() == null ? 0 : other.getGradient().length;
				gradient = other.getGradient() == null ? null : other.getGradient().clone();
				hessian = other.getHessian() == null ? null : other.getHessian().clone();
				objFunSHValues = other.getObjFunSHValues() == null ? new double[0] : other.getObjFunSHValues().clone();
				objFun = other.getObjFun();
				obsRespProbMin = probs[0];
				obsRespProbMax = probs[1];
				compProbMin = probs[2];
			} else {
				objFun += other.getObjFun();
				// Gradient and Hessian sums are skipped when either side is null.
				if (gradient != null && other.getGradient() != null) {
					for (int i = 0; i < gradient.length; i++) {
						gradient[i] += other.getGradient()[i];
					}
				}
				if (hessian != null && other.getHessian() != null) {
					hessian.computeAXpY(1.0, other.getHessian());
				}
				double[] sh = other.getObjFunSHValues();
				// Step-halving values are summed only over the shorter of the two arrays.
				for (int i = 0; sh != null && i < Math.min(sh.length, objFunSHValues.length); i++) {
					objFunSHValues[i] += sh[i];
				}
				// Probability extremes are combined as minimum, maximum and minimum rather than
				// summed.
				obsRespProbMin = Math.min(obsRespProbMin, probs[0]);
				obsRespProbMax = Math.max(obsRespProbMax, probs[1]);
				compProbMin = Math.min(compProbMin, probs[2]);
			}
			// Weights and record counts are added in both branches, including the first.
			accumWeight += other.getAccumWeight();
			nGoodRecords += other.nGoodRecords;
			nBadRecords += other.nBadRecords;
		}
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// Only the summed statistics are written; the accumulator and nMerged are not.
		ACSerializationUtils.writeObject(GLEOptAccumStats.class, stats, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		stats = ACSerializationUtils.readObject(GLEOptAccumStats.class, in);
		return this;
	}
}
