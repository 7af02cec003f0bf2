/*
 * Finds two-way interactions by score tests against the fitted main-effects model.
 * processTwoWaySearch temporarily replaces the settings' effects with the mains plus one candidate
 * interaction per pair. It fits the model with only the intercept, main-effect and ancillary
 * parameters free, then scores each candidate's parameters, filters, sorts and admits them
 * greedily. The original effects are restored in a finally block even when fitting throws. Results
 * collect in found, which getTwoWayEffectList returns, so it is empty until the search has run.
 */
package com.qualara.ac.generalizedlinear.modelselection.interactiondetection.twowaytestpairsearchstrategy;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.modelpreparation.TargetDistCount;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectPreMRResult;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.EffectTests;
import com.qualara.ac.generalizedlinear.optimizer.GLEModelFitter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Detects two-way interactions of the main effects: the model of the main effects is fitted,
 * and each pair of the first m1 main effects is tested by the score test of its interaction
 * against it. The most significant interactions (below the settings' significance level) are
 * kept, at most m2 of them, while the model's parameters stay within the largest number.
 */
public class TwoWayTestPairSearchStrategyProcess {

	private final VarList varList;
	private final int numOfParam;
	private final int pMax;
	private final int m1;
	private final int m2;
	private final GLESettings settings;
	private final List<TwoWayEffect> found = new ArrayList<TwoWayEffect>();

	public TwoWayTestPairSearchStrategyProcess(VarList varList, int mCov, int numOfParam, int pMax, int m1, int m2,
			int totalFreq, TargetDistCount targetDistCount, List<Integer> facInMainEffect, GLESettings settings,
			DesignMatrix designMatrix) {
		this.varList = varList;
		this.numOfParam = numOfParam;
		this.pMax = pMax;
		this.m1 = m1;
		this.m2 = m2;
		this.settings = settings;
	}

	public void processTwoWaySearch(final RecordChannel recordChannel) {
		ArrayList<ModelEffect> mains = new ArrayList<ModelEffect>(settings.getModelEffects());
		// Only the first m1 mains pair up. For example, with m1 = 3 and 5 mains, the pairs are
		// (0,1), (0,2) and (1,2).
		int nMain = Math.min(m1, mains.size());
		ArrayList<ModelEffect> all = new ArrayList<ModelEffect>(mains);
		List<int[]> pairs = new ArrayList<int[]>();
		for (int i = 0; i < nMain; i++) {
			for (int j = i + 1; j < nMain; j++) {
				ModelEffect a = mains.get(i);
				ModelEffect b = mains.get(j);
				ModelEffect me = new ModelEffect();
				// The interaction takes only the first factor and the first covariate of each main
				// effect, skipping any that are null.
				if (a.getFactors() != null) {
					me.addNewFactor(a.getFactors().get(0));
				}
				if (b.getFactors() != null) {
					me.addNewFactor(b.getFactors().get(0));
				}
				if (a.getCovariates() != null) {
					me.addCovariate(a.getCovariates().get(0));
				}
				if (b.getCovariates() != null) {
					me.addCovariate(b.getCovariates().get(0));
				}
				all.add(me);
				pairs.add(new int[] { i, j });
			}
		}
		// With fewer than two usable mains there is nothing to test, so the settings are left
		// unchanged and found stays empty.
		if (pairs.isEmpty()) {
			return;
		}
		settings.setModelEffects(all);
		try {
			// Each call to records() builds a new filtered iterator from the record channel.
			GLEModelFitter.DataSource data = new GLEModelFitter.DataSource() {
				@Override
				public Traversable<double[]> records() {
					return new GLEFilterRecordIterator(recordChannel.getRecordIterator(), varList, settings);
				}
			};
			ModelSelectPreMRResult prep = new ModelSelectPreMRResult(settings, varList);
			prep.updateForIterator(data.records());
			DesignMatrix dm = new DesignMatrix(settings);
			dm.setDepVars(new int[] { settings.getDependent() },
					new int[] { varList.getVar(settings.getDependent()).getEncoder().getNumOfCategories() });
			dm.setFactorTables(prep.getFindAllParams().getTables());
			dm.createParameters();
			// Effect order in the design matrix: the intercept at 0 when present, then the mains,
			// then the interactions at first + mains.size() + k in pair order.
			int first = settings.isIntercept() ? 1 : 0;
			int[] mainEffects = new int[mains.size() + first];
			for (int e = 0; e < mainEffects.length; e++) {
				mainEffects[e] = e;
			}
			double[] init = GLEModelFitter.initialValues(settings, dm, prep.getFreqCount(), prep.getTargetSum(),
					prep.getTargetSumSq(), prep.getTargetDistCount().getDistCounts());
			// Interaction parameters stay not free and are held at their initial values, which is
			// what the score test requires. The ancillary parameter, when present, is the last
			// estimate.
			boolean[] free = new boolean[init.length];
			for (int e : mainEffects) {
				for (int k : EffectTests.paramIndices(settings, dm, e)) {
					free[k] = true;
				}
			}
			if (init.length > 0 && GLEModelFitter.hasAncillary(settings)) {
				free[init.length - 1] = true;
			}
			GLEModelFitter.FitResult fit = GLEModelFitter.fitSubset(settings, dm, init, free, data,
					new Tuple2<Integer, Integer>(1, 1));
			List<TwoWayEffect> tested = new ArrayList<TwoWayEffect>();
			for (int k = 0; k < pairs.size(); k++) {
				// For example, with an intercept, 3 mains and k = 1, ft = 1 + 3 + 1 = 5.
				int ft = first + mains.size() + k;
				double p = EffectTests.score(fit.gradient, fit.hessian, free, EffectTests.paramIndices(settings, dm, ft));
				if (p < settings.getSigLevel()) {
					tested.add(new TwoWayEffect(pairs.get(k)[0], pairs.get(k)[1], p));
				}
			}
			// Sorts ascending, so the smallest p-value is first.
			Collections.sort(tested, new Comparator<TwoWayEffect>() {
				@Override
				public int compare(TwoWayEffect a, TwoWayEffect b) {
					return Double.compare(a.getSignificance(), b.getSignificance());
				}
			});
			int nParams = numOfParam;
			for (TwoWayEffect effect : tested) {
				int ft = first + mains.size() + pairs.indexOf(pairOf(pairs, effect));
				int[] fp = new int[1];
				int[] count = new int[1];
				dm.getParamsForFixedEffect(ft, fp, count);
				// Stops at the first interaction that would exceed m2 or pMax; smaller later ones
				// are not tried. For example, with numOfParam 10, pMax 12 and a 3-parameter
				// interaction, 13 > 12 ends the loop.
				if (found.size() >= m2 || nParams + count[0] > pMax) {
					break;
				}
				nParams += count[0];
				found.add(effect);
			}
		} finally {
			settings.setModelEffects(mains);
		}
	}

	/**
	 * Returns the array object stored in pairs itself, so indexOf can locate it by identity.
	 */
	private static int[] pairOf(List<int[]> pairs, TwoWayEffect effect) {
		for (int[] pair : pairs) {
			if (pair[0] == effect.getFristIndex() && pair[1] == effect.getSecondIndex()) {
				return pair;
			}
		}
		return null;
	}

	/**
	 * @return the interactions found, the most significant first
	 */
	public List<TwoWayEffect> getTwoWayEffectList() {
		return found;
	}
}
