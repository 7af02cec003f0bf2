/*
 * For each candidate combination, temporarily switches the shared settings to that combination and
 * the selected effects. It then runs a preparation pass on the training records, builds a design
 * matrix and fits the model. The fitted model is scored by average squared error, on the test
 * records or on the training records when no test error is available. Every fit is recorded, with
 * a missing error when it cannot be fitted. Merged results pool these records, and BestModels
 * sorts them to give up to three of the best.
 */
package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.basefunctions.loglikefunctions.LogLikeTweedieHelper;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectMRResult;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.statistics.ASEStats;
import com.qualara.ac.generalizedlinear.optimizer.GLEModelFitter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.ScaleParaEstType;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fits a model for each distribution and link function combination of a list, with the effects
 * the shared data names, on the training part of the records, and scores its predictions by
 * their average squared error on the test part (on the training part when the test part is
 * empty). The models with the smallest errors are the best ones.
 */
public class DistLinkFuncMRResult implements ModelSelectMRResult {

	/** how many of the best models are kept as the best */
	private static final int N_BEST = 3;

	/**
	 * These are not serialized; an instance read back can only be merged or queried.
	 */
	private transient GLESettings settings = null;
	private transient VarList varList = null;
	private transient DistLinkFuncList distLinkFuncList = null;
	private transient DistLinkFuncSharedData sharedData = null;
	private DesignMatrix designMatrix = null;
	/**
	 * Holds one entry per combination fitted, including failed fits, which carry a missing error.
	 */
	private List<DistLinkFuncModelInfo> infos = new ArrayList<DistLinkFuncModelInfo>();
	private int nMerged = 0;

	/**
	 * The models with the smallest average squared errors.
	 */
	public class BestModels {
		/**
		 * @return the best models, the best first
		 */
		public List<DistLinkFuncModelInfo> getAll() {
			// Sorts a copy by DistLinkFuncModelInfo's natural order and keeps up to N_BEST
			// entries; five entries give three, two entries give two.
			List<DistLinkFuncModelInfo> sorted = new ArrayList<DistLinkFuncModelInfo>(infos);
			Collections.sort(sorted);
			return sorted.subList(0, Math.min(N_BEST, sorted.size()));
		}
	}

	public DistLinkFuncMRResult() {
	}

	public DistLinkFuncMRResult(GLESettings settings, DistLinkFuncList distLinkFuncList, VarList varList,
			DistLinkFuncSharedData sharedData) {
		this.settings = settings;
		this.distLinkFuncList = distLinkFuncList;
		this.varList = varList;
		this.sharedData = sharedData;
	}

	/**
	 * @param sharedData the DistLinkFuncSharedData, serialized
	 */
	public DistLinkFuncMRResult(GLESettings settings, DistLinkFuncList distLinkFuncList, VarList varList, DataInput sharedData) {
		// Delegates with an empty shared data object, then fills it from the stream.
		this(settings, distLinkFuncList, varList, new DistLinkFuncSharedData());
		try {
			this.sharedData.readObject(sharedData);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
	}

	@Override
	public void processRecordChannel(final RecordChannel recordChannel) {
		// The full effect list and the current combination are saved before settings are changed,
		// and the finally block restores both, even when a fit throws.
		ArrayList<ModelEffect> allEffects = new ArrayList<ModelEffect>(settings.getModelEffects());
		DistLinkFuncComb saved = current();
		// The intercept choice is read once, because apply overwrites the intercept setting for
		// ordinal models.
		boolean intercept = settings.isIntercept();
		try {
			settings.setModelEffects(effects(allEffects));
			for (DistLinkFuncComb comb : distLinkFuncList.getDistLinkFuncList()) {
				apply(comb, intercept);
				infos.add(fitOne(comb, recordChannel));
			}
		} finally {
			settings.setModelEffects(allEffects);
			apply(saved, intercept);
		}
	}

	private ArrayList<ModelEffect> effects(List<ModelEffect> allEffects) {
		// Without effect indices all effects are used. Indices out of range are skipped, so
		// indices 0 and 5 with three effects keep only effect 0.
		if (sharedData == null || sharedData.getModelEffects() == null) {
			return new ArrayList<ModelEffect>(allEffects);
		}
		ArrayList<ModelEffect> effects = new ArrayList<ModelEffect>();
		for (int index : sharedData.getModelEffects()) {
			if (index >= 0 && index < allEffects.size()) {
				effects.add(allEffects.get(index));
			}
		}
		return effects;
	}

	private DistLinkFuncComb current() {
		return new DistLinkFuncComb(settings.getDistributionType(), settings.getLinkFunctionType(), settings.getDistParam(),
				settings.getLinkParam(), settings.getScaleParaEstType(), settings.getScaleParaFixedValue(),
				settings.getNegBinomAncParaEst());
	}

	private void apply(DistLinkFuncComb comb, boolean intercept) {
		settings.setDistributionType(comb.getDistributionType());
		settings.setLinkFunctionType(comb.getLinkFunctionType());
		settings.setDistParam(comb.getDistParam());
		settings.setLinkParam(comb.getLinkParam());
		settings.setScaleParaEstType(comb.getScaleParaEstType());
		settings.setScaleParaFixedValue(comb.getFixedScaleParam());
		settings.setNegBinomAncParaEst(comb.getNegBinomAncParaEst());
		// Called after all the combination's fields are set, so it sees the new combination.
		settings.updateEstimatedAncillary();
		// Ordinal models drop the intercept. Restoring the saved combination with the saved flag
		// brings the intercept back.
		settings.setInterceptUse(intercept && comb.getDistributionType() != DistributionType.ORDINAL);
	}

	private Traversable<double[]> records(RecordChannel channel, boolean training) {
		// The final flag selects the training part when true and the test part when false.
		return new GLEFilterRecordIterator(channel.getRecordIterator(), varList, settings, true, 0, null, training);
	}

	private DistLinkFuncModelInfo fitOne(DistLinkFuncComb comb, final RecordChannel channel) {
		ModelPreMRResult prep = new ModelPreMRResult(settings, varList);
		prep.updateForIterator(records(channel, true));
		// An empty training part yields a missing error instead of a fit.
		if (prep.getFreqCount() <= 0) {
			return new DistLinkFuncModelInfo(comb, MissingValue.getMissing(), null, null, null, 0, MissingValue.getMissing());
		}
		DesignMatrix dm = new DesignMatrix(settings);
		dm.setDepVars(new int[] { settings.getDependent() },
				new int[] { varList.getVar(settings.getDependent()).getEncoder().getNumOfCategories() });
		dm.setFactorTables(prep.getFindAllParams().getTables());
		dm.createParameters();
		// Keeps the first design matrix built; later combinations do not replace it.
		if (designMatrix == null) {
			designMatrix = dm;
		}
		LogLikeTweedieHelper tweedie = prep.getTweedieHelper();
		// Uses the fixed scale as the starting value only when the scale is fixed, and 1
		// otherwise.
		double phi0 = settings.getScaleParaEstType() == ScaleParaEstType.FIXED ? settings.getScaleParaFixedValue() : 1.0;
		// The bounds are widened by factors of 1000 and 0.001 before the Tweedie summation range
		// is found.
		Tuple2<Integer, Integer> jRange = LogLikeTweedieHelper.findLU(tweedie.getMaxLogz(), tweedie.getMinLogz(),
				tweedie.getMaxj() * 1.0e3, tweedie.getMinj() * 1.0e-3, phi0, settings.getDistParam());
		double[] init = GLEModelFitter.initialValues(settings, dm, prep.getFreqCount(), prep.getTargetSum(), prep.getTargetSumSq(),
				prep.getTargetDistCount().getDistCounts());
		GLEModelFitter.FitResult fit;
		try {
			// Each call opens a new iterator, so the fitter can pass over the training records as
			// often as it needs.
			fit = GLEModelFitter.fit(settings, dm, init, new GLEModelFitter.DataSource() {
				@Override
				public Traversable<double[]> records() {
					return DistLinkFuncMRResult.this.records(channel, true);
				}
			}, jRange);
		} catch (RuntimeException e) {
			return new DistLinkFuncModelInfo(comb, MissingValue.getMissing(), null, null, null, 0, MissingValue.getMissing());
		}
		double[] params = GLEModelFitter.toAccumParams(settings, dm, fit.estParams);
		double ase = ase(dm, params, channel, false);
		// A missing test error falls back to the error on the training records.
		if (MissingValue.isMissing(ase)) {
			ase = ase(dm, params, channel, true);
		}
		// When the model has an ancillary parameter, it is the last entry of the parameters.
		double estPhiK = GLEModelFitter.hasAncillary(settings) ? params[params.length - 1] : MissingValue.getMissing();
		return new DistLinkFuncModelInfo(comb, ase, fit.estParams, fit.gradient, fit.hessian, fit.accumStatsIndicator, estPhiK);
	}

	private double ase(DesignMatrix dm, double[] params, RecordChannel channel, boolean training) {
		double[] ordered = params;
		if (settings.getDistributionType() == DistributionType.NOMINAL) {
			// ASEStats takes ADMM's order: the categories of one parameter together
			int nCats = dm.getDepVarsCategories()[0];
			int p = dm.getNFixedParameters();
			ordered = new double[params.length];
			for (int i = 0; i < p; i++) {
				for (int c = 0; c < nCats - 1; c++) {
					ordered[i * (nCats - 1) + c] = params[c * p + i];
				}
			}
		}
		ASEStats stats = new ASEStats(dm, null, ordered, settings.getLinkParam(), null, settings);
		stats.updateForIterator(records(channel, training));
		return stats.getASEStats();
	}

	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		// This class passes over data only through processRecordChannel, since fitting needs the
		// channel to read the records repeatedly.
		throw new UnsupportedOperationException();
	}

	public BestModels getBestModelComb() {
		return new BestModels();
	}

	/**
	 * @return every combination fitted, with its average squared error
	 */
	public List<DistLinkHistoryInf> getHistInfo() {
		// Returns a fresh list, so callers cannot change the held entries list.
		return new ArrayList<DistLinkHistoryInf>(infos);
	}

	public DesignMatrix getDesignMatrix() {
		return designMatrix;
	}

	@Override
	public void merge(GLEMRResult result) {
		DistLinkFuncMRResult other = (DistLinkFuncMRResult) result;
		// Pools the other result's fits and takes its design matrix only when none is held yet.
		infos.addAll(other.infos);
		if (designMatrix == null) {
			designMatrix = other.designMatrix;
		}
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
		// readObject reads in the same order. nMerged and the transient fields are not written.
		ACSerializationUtils.writeObject(DesignMatrix.class, designMatrix, out);
		ACSerializationUtils.writeObjectList(DistLinkFuncModelInfo.class, infos, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		designMatrix = ACSerializationUtils.readObject(DesignMatrix.class, in);
		infos = ACSerializationUtils.readObjectArrayList(DistLinkFuncModelInfo.class, in);
		return this;
	}
}
