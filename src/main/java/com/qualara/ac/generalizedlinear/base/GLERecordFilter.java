package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acmetadata.record.ListWiseRecordFilter;
import com.qualara.ac.acmetadata.record.RecordFilter;
import com.qualara.ac.acregres.DependentType;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.math.MissingValue;

import java.util.HashSet;
import java.util.Random;

/**
 * Accepts the records a generalized linear model can use: no missing value in a used field
 * (listwise deletion), positive weights and a target value the distribution allows (0/1 for a
 * binomial target, events between 0 and the trials, non-negative values for Poisson, negative
 * binomial and Tweedie, positive ones for gamma and inverse Gaussian). Rejected target values are
 * reported through {@link #getWarnings()}.
 * <p>
 * With the inner part on, the valid records are divided at random, with a fixed seed so that
 * every pass over the same records divides them alike, into a training part
 * ({@value #TRAINING_SHARE} of them) and a test part; only the part asked for is accepted. The
 * total and valid frequencies are summed when asked for.
 */
public class GLERecordFilter implements RecordFilter {

	/** share of the records that forms the training part */
	public static final double TRAINING_SHARE = 0.7;

	private static final long SEED = 20110101L;

	private final GLESettings settings;
	private final ListWiseRecordFilter listWise;
	private final boolean doInnerPart;
	private final boolean getTrainingPart;
	private final boolean sumFreq;
	private final Random random = new Random(SEED);
	private final long[] sumTotalFreq = new long[1];
	private final long[] sumValidFreq = new long[1];
	private final HashSet<GLEDataRelatedWarningType> warnings = new HashSet<GLEDataRelatedWarningType>();

	/**
	 * @param settings the settings
	 * @param listWise the filter of records with missing values
	 * @param doInnerPart whether the records are divided into a training and a test part
	 * @param totalFreq the total frequency of the data
	 * @param tgtCatFreqCounts the frequencies of the target's categories
	 * @param getTrainingPart whether the training part (else the test part) is accepted
	 * @param sumFreq whether the total and valid frequencies are summed
	 */
	public GLERecordFilter(GLESettings settings, ListWiseRecordFilter listWise, boolean doInnerPart,
			double totalFreq, double[] tgtCatFreqCounts, boolean getTrainingPart, boolean sumFreq) {
		this.settings = settings;
		this.listWise = listWise;
		this.doInnerPart = doInnerPart;
		this.getTrainingPart = getTrainingPart;
		this.sumFreq = sumFreq;
	}

	@Override
	public boolean accept(double[] record) {
		long freq = 1;
		int freqIndex = settings.getFrequencyWeightVar();
		if (freqIndex >= 0 && !MissingValue.isMissing(record[freqIndex])) {
			freq = Math.round(record[freqIndex]);
		}
		if (sumFreq) {
			sumTotalFreq[0] += freq;
		}
		if (!listWise.accept(record) || freq <= 0) {
			return false;
		}
		int regrIndex = settings.getRegrWeightVar();
		if (regrIndex >= 0 && !(record[regrIndex] > 0)) {
			return false;
		}
		GLEDataRelatedWarningType check = checkTarget(record);
		if (check != GLEDataRelatedWarningType.VALID) {
			warnings.add(check);
			return false;
		}
		if (sumFreq) {
			sumValidFreq[0] += freq;
		}
		if (doInnerPart) {
			boolean training = random.nextDouble() < TRAINING_SHARE;
			return training == getTrainingPart;
		}
		return true;
	}

	private GLEDataRelatedWarningType checkTarget(double[] record) {
		double y = record[settings.getDependent()];
		DistributionType dist = settings.getDistributionType();
		if (dist == DistributionType.BINOMIAL && settings.getDependentType() == DependentType.EVENTS_TRIALS) {
			double trials = record[settings.getTrialsField()];
			if (!(trials > 0) || trials != Math.floor(trials)) {
				return GLEDataRelatedWarningType.TRIALSFIELDINVALID;
			}
			if (y < 0 || y > trials || y != Math.floor(y)) {
				return GLEDataRelatedWarningType.EVENTSINVALID;
			}
		} else if (dist == DistributionType.POISSON || dist == DistributionType.NEG_BINOMIAL) {
			if (y < 0) {
				return GLEDataRelatedWarningType.NEGBINPOISSONINVALID;
			}
		} else if (dist == DistributionType.GAMMA || dist == DistributionType.INVERSE_GAUSS) {
			if (!(y > 0)) {
				return GLEDataRelatedWarningType.GAMMAIGAUSSINALID;
			}
		} else if (dist == DistributionType.TWEEDIE) {
			if (y < 0) {
				return GLEDataRelatedWarningType.TWEEDIEINVALID;
			}
		}
		return GLEDataRelatedWarningType.VALID;
	}

	public long[] getSumTotalFreq() {
		return sumTotalFreq;
	}

	public long[] getSumValidFreq() {
		return sumValidFreq;
	}

	public HashSet<GLEDataRelatedWarningType> getWarnings() {
		return warnings;
	}
}
