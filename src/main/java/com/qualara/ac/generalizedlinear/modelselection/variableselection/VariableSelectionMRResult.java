/*
 * Runs the tests a VariableSelectSharedData asks for over one mapper's records and collects them
 * as (effect index, significance) pairs that merge can join across mappers. The constructor reads
 * the shared data, and processRecordChannel branches on its kind. Wald tests use the given
 * estimates and matrix without reading records. Score tests work from the given estimates extended
 * by zeros. The no-intercept preparation and a stepwise step first fit a model over the records.
 * Only the two stat lists and the preparation array are serialized, so settings, variable list and
 * shared data exist only where records are processed.
 */
package com.qualara.ac.generalizedlinear.modelselection.variableselection;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.basefunctions.loglikefunctions.LogLikeTweedieHelper;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectMRResult;
import com.qualara.ac.generalizedlinear.optimizer.GLEModelFitter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests of a pass of variable selection (see {@link VariableSelectSharedData}): the
 * significance of each effect tested, by its index among the design matrix's effects; for the
 * no-intercept preparation, the effects significant in the model with an intercept.
 */
public class VariableSelectionMRResult implements ModelSelectMRResult {

	/**
	 * These three are needed only in processRecordChannel; writeObject does not write them, so
	 * they are null in a result that was read back.
	 */
	protected transient GLESettings settings = null;
	protected transient VarList varList = null;
	protected transient VariableSelectSharedData shareData = null;
	/**
	 * Wald significances of effects in the model, filled by the WALD and STEPWISE kinds;
	 * candidateStats holds score significances, filled by SCORE and STEPWISE.
	 */
	private List<Tuple2<Integer, Double>> inModelStats = new ArrayList<Tuple2<Integer, Double>>();
	private List<Tuple2<Integer, Double>> candidateStats = new ArrayList<Tuple2<Integer, Double>>();
	/**
	 * Stays empty unless the kind is NO_INTERCEPT_PREP.
	 */
	private int[] noInterceptPrep = new int[0];
	private int nMerged = 0;

	public VariableSelectionMRResult() {
	}

	/**
	 * @param shareData what to test
	 * @param isWaldOrScore whether the pass tests by Wald or score statistics (else it prepares)
	 */
	public VariableSelectionMRResult(GLESettings settings, VarList varList, VariableSelectSharedData shareData,
			boolean isWaldOrScore) {
		this.settings = settings;
		this.varList = varList;
		this.shareData = shareData;
	}

	/**
	 * @param sharedData the VariableSelectSharedData, serialized
	 */
	public VariableSelectionMRResult(GLESettings settings, VarList varList, DataInput sharedData) {
		// Reads into a fresh shared data object and wraps a read failure in an ACException.
		this(settings, varList, new VariableSelectSharedData(), true);
		try {
			shareData.readObject(sharedData);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
	}

	@Override
	public void processRecordChannel(final RecordChannel recordChannel) {
		DesignMatrix dm = shareData.getDesignMatrix();
		// Each call of records() takes the channel's iterator again and wraps it in the record
		// filter, since fitModel and tweedieRange read the records more than once.
		GLEModelFitter.DataSource data = new GLEModelFitter.DataSource() {
			@Override
			public Traversable<double[]> records() {
				return new GLEFilterRecordIterator(recordChannel.getRecordIterator(), varList, settings);
			}
		};
		switch (shareData.getKind()) {
		case WALD: {
			// For a Wald test of a fitted model, every estimate counts as free.
			boolean[] free = new boolean[shareData.getBeta().length];
			java.util.Arrays.fill(free, true);
			for (int ft : shareData.getInModel()) {
				// the intercept is not an effect to select
				if (!(settings.isIntercept() && ft == 0)) {
					inModelStats.add(new Tuple2<Integer, Double>(ft, EffectTests.wald(shareData.getBeta(),
							shareData.getHessian(), free, EffectTests.paramIndices(settings, dm, ft))));
				}
			}
			break;
		}
		case SCORE: {
			// Lays the given estimates over the full parameter layout with zeros for the
			// candidates, so candidate parameters are tested at 0.
			double[] theta = extend(dm, shareData.getInModel(), shareData.getBeta());
			// Only the in-model parameters, with any thresholds and scale, are free; the
			// candidates' parameters are not.
			boolean[] free = freeParams(dm, shareData.getInModel(), theta.length);
			// The mask passed here is all false, so no estimate is marked to move; the score tests
			// use the gradient and Hessian returned for the extended estimates.
			GLEModelFitter.FitResult at = GLEModelFitter.fitSubset(settings, dm, theta, new boolean[theta.length], data,
					tweedieRange(data));
			for (int ft : shareData.getCandidates()) {
				candidateStats.add(new Tuple2<Integer, Double>(ft, EffectTests.score(at.gradient, at.hessian, free,
						EffectTests.paramIndices(settings, dm, ft))));
			}
			break;
		}
		case NO_INTERCEPT_PREP: {
			// Counts the intercept as effect 0 when there is one.
			int nEffects = dm.getNFixedEffects();
			int[] all = new int[nEffects];
			for (int e = 0; e < nEffects; e++) {
				all[e] = e;
			}
			GLEModelFitter.FitResult fit = fitModel(dm, all, data);
			boolean[] free = freeParams(dm, all, fit.estParams.length);
			// With an intercept, results are stored shifted down by one. For example, with an
			// intercept and three effects, nEffects is 4; if only effect 2 is significant, the
			// array is [-1, 1, -1].
			int first = settings.isIntercept() ? 1 : 0;
			noInterceptPrep = new int[nEffects - first];
			for (int e = first; e < nEffects; e++) {
				double p = EffectTests.wald(fit.estParams, fit.hessian, free, EffectTests.paramIndices(settings, dm, e));
				// An effect is kept when its significance is below the entry criterion; otherwise
				// it is marked -1.
				noInterceptPrep[e - first] = p < settings.getVarSelectSettings().getFStatCritIn() ? e - first : -1;
			}
			break;
		}
		case STEPWISE: {
			// One fit serves both kinds of test: Wald for effects in the model, and score for
			// candidates whose parameters stay at 0.
			GLEModelFitter.FitResult fit = fitModel(dm, shareData.getInModel(), data);
			boolean[] free = freeParams(dm, shareData.getInModel(), fit.estParams.length);
			for (int ft : shareData.getInModel()) {
				if (!(settings.isIntercept() && ft == 0)) {
					inModelStats.add(new Tuple2<Integer, Double>(ft, EffectTests.wald(fit.estParams, fit.hessian, free,
							EffectTests.paramIndices(settings, dm, ft))));
				}
			}
			for (int ft : shareData.getCandidates()) {
				candidateStats.add(new Tuple2<Integer, Double>(ft, EffectTests.score(fit.gradient, fit.hessian, free,
						EffectTests.paramIndices(settings, dm, ft))));
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Fits the model of the effects inModel (and the intercept, thresholds and scale) over the
	 * records, the other effects' parameters at 0.
	 */
	private GLEModelFitter.FitResult fitModel(DesignMatrix dm, int[] inModel, GLEModelFitter.DataSource data) {
		// A first pass gathers frequency, target sums and category counts for the initial values,
		// plus the Tweedie helper's ranges; fitSubset then reads the records again.
		ModelPreMRResult prep = new ModelPreMRResult(settings, varList);
		prep.updateForIterator(data.records());
		double[] init = GLEModelFitter.initialValues(settings, dm, prep.getFreqCount(), prep.getTargetSum(),
				prep.getTargetSumSq(), prep.getTargetDistCount().getDistCounts());
		LogLikeTweedieHelper t = prep.getTweedieHelper();
		return GLEModelFitter.fitSubset(settings, dm, init, freeParams(dm, inModel, init.length), data,
				LogLikeTweedieHelper.findLU(t.getMaxLogz(), t.getMinLogz(), t.getMaxj() * 1.0e3, t.getMinj() * 1.0e-3, 1.0,
						settings.getDistParam()));
	}

	/**
	 * Scans only the dependent column to get the Tweedie series range, without the preparation
	 * pass fitModel makes.
	 */
	private com.qualara.ac.acbase.tuple.Tuple2<Integer, Integer> tweedieRange(GLEModelFitter.DataSource data) {
		LogLikeTweedieHelper t = new LogLikeTweedieHelper(settings.getDistParam());
		Traversable<double[]> records = data.records();
		while (records.hasNext()) {
			t.update(records.next()[settings.getDependent()]);
		}
		return LogLikeTweedieHelper.findLU(t.getMaxLogz(), t.getMinLogz(), t.getMaxj() * 1.0e3, t.getMinj() * 1.0e-3, 1.0,
				settings.getDistParam());
	}

	/**
	 * @return which estimates move: the parameters of the effects given, the thresholds of an
	 *         ordinal target and an estimated scale or ancillary parameter
	 */
	private boolean[] freeParams(DesignMatrix dm, int[] effects, int nEst) {
		boolean[] free = new boolean[nEst];
		for (int ft : effects) {
			for (int k : EffectTests.paramIndices(settings, dm, ft)) {
				free[k] = true;
			}
		}
		// Only the first dependent variable's category count is used.
		int nCats = dm.getDepVarsCategories()[0];
		if (settings.getDistributionType() == DistributionType.ORDINAL) {
			// For an ordinal target the first nCats - 1 estimates are thresholds; with 4
			// categories, free[0..2] are set.
			for (int c = 0; c < nCats - 1; c++) {
				free[c] = true;
			}
		}
		// An ancillary or scale parameter, when there is one, is the last estimate; it is left
		// fixed for nominal and ordinal targets.
		if (GLEModelFitter.hasAncillary(settings) && settings.getDistributionType() != DistributionType.NOMINAL
				&& settings.getDistributionType() != DistributionType.ORDINAL) {
			free[nEst - 1] = true;
		}
		return free;
	}

	/**
	 * Lays estimates of the model of the effects inModel (in that order) out over all the design
	 * matrix's parameters, 0 for the others.
	 */
	private double[] extend(DesignMatrix dm, int[] inModel, double[] beta) {
		int nEst = GLEModelFitter.numOfEstParams(settings, dm);
		double[] theta = new double[nEst];
		int nCats = dm.getDepVarsCategories()[0];
		boolean nominal = settings.getDistributionType() == DistributionType.NOMINAL;
		// A nominal target has one block of p parameters per non-reference category; every other
		// target has one block.
		int blocks = nominal ? nCats - 1 : 1;
		int[] first = new int[1];
		int[] count = new int[1];
		// pSub is the number of parameters per block in the fitted sub-model, which sets the
		// stride through beta.
		int pSub = 0;
		for (int ft : inModel) {
			dm.getParamsForFixedEffect(ft, first, count);
			pSub += count[0];
		}
		// Ordinal thresholds lead both beta and theta and are copied unchanged.
		int offset = settings.getDistributionType() == DistributionType.ORDINAL ? nCats - 1 : 0;
		for (int c = 0; c < offset && c < beta.length; c++) {
			theta[c] = beta[c];
		}
		int p = dm.getNFixedParameters();
		// Example, one block without thresholds: p = 5, inModel = {0, 2}, where effect 0 has
		// parameter 0 and effect 2 has parameters 3 and 4, so pSub = 3. With beta = [b0, b1, b2,
		// s], theta[0] = b0, theta[3] = b1 and theta[4] = b2.
		for (int b = 0; b < blocks; b++) {
			int k = 0;
			for (int ft : inModel) {
				dm.getParamsForFixedEffect(ft, first, count);
				for (int j = 0; j < count[0]; j++, k++) {
					int from = offset + b * pSub + k;
					// A beta shorter than expected leaves the remaining positions at 0.
					if (from < beta.length) {
						theta[offset + b * p + first[0] + j] = beta[from];
					}
				}
			}
		}
		// The last value is copied only when theta has a slot after its coefficients and beta has
		// a value after its own. In the example, nEst = 6 and beta.length = 4 > 3, so theta[5] =
		// s.
		if (nEst > offset + blocks * p && beta.length > offset + blocks * pSub) {
			theta[nEst - 1] = beta[beta.length - 1];
		}
		return theta;
	}

	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		// Records arrive only through processRecordChannel.
		throw new UnsupportedOperationException();
	}

	/**
	 * @return the significance of each effect tested (Wald tests, then score tests)
	 */
	public List<Tuple2<Integer, Double>> getStatsResult() {
		// Returns a new list, Wald results first and then score results, so changing it leaves the
		// stored lists untouched.
		List<Tuple2<Integer, Double>> all = new ArrayList<Tuple2<Integer, Double>>(inModelStats);
		all.addAll(candidateStats);
		return all;
	}

	/**
	 * @return the Wald tests of the effects in the model
	 */
	public List<Tuple2<Integer, Double>> getInModelStats() {
		return inModelStats;
	}

	/**
	 * @return the score tests of the candidates
	 */
	public List<Tuple2<Integer, Double>> getCandidateStats() {
		return candidateStats;
	}

	/**
	 * @return for each effect its index when it is significant in the model with an intercept,
	 *         else -1
	 */
	public int[] getNoInterceptPrepResult() {
		return noInterceptPrep;
	}

	@Override
	public void merge(GLEMRResult result) {
		// Appends the other result's pairs in merge order; a non-empty preparation array is never
		// replaced.
		VariableSelectionMRResult other = (VariableSelectionMRResult) result;
		inModelStats.addAll(other.inModelStats);
		candidateStats.addAll(other.candidateStats);
		if (noInterceptPrep.length == 0) {
			noInterceptPrep = other.noInterceptPrep;
		}
		// nMerged is not serialized.
		nMerged++;
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	@Override
	public void computeAfterMR() {
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// readObject reads in this same order: in-model stats, candidate stats, preparation array.
		writeStats(inModelStats, out);
		writeStats(candidateStats, out);
		ACSerializationUtils.writeIntArray(noInterceptPrep, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		inModelStats = readStats(in);
		candidateStats = readStats(in);
		noInterceptPrep = ACSerializationUtils.readIntArray(in);
		return this;
	}

	/**
	 * Each list is written as its size followed by an int and a double per pair.
	 */
	private static void writeStats(List<Tuple2<Integer, Double>> stats, DataOutput out) throws IOException {
		out.writeInt(stats.size());
		for (Tuple2<Integer, Double> t : stats) {
			out.writeInt(t.first);
			out.writeDouble(t.second);
		}
	}

	private static List<Tuple2<Integer, Double>> readStats(DataInput in) throws IOException {
		int n = in.readInt();
		List<Tuple2<Integer, Double>> stats = new ArrayList<Tuple2<Integer, Double>>(n);
		for (int i = 0; i < n; i++) {
			stats.add(new Tuple2<Integer, Double>(in.readInt(), in.readDouble()));
		}
		return stats;
	}
}
