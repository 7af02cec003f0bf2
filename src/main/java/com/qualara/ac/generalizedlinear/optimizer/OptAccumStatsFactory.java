package com.qualara.ac.generalizedlinear.optimizer;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.generalizedlinear.basefunctions.loglikefunctions.LogLikeFunc;
import com.qualara.ac.generalizedlinear.i18n.Messages;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.math.statistics.CCBitSet;

import java.util.List;

/**
 * Creates the accumulated statistics of a generalized linear model for the settings'
 * distribution and link function.
 */
public class OptAccumStatsFactory {

	/**
	 * @return whether the model is a normal linear regression with a fixed scale, whose
	 *         estimation is a least-squares problem (X'WX, X'Wy and y'Wy)
	 */
	public static boolean isQuadratic(GLESettings settings) {
		return settings.getDistributionType() == DistributionType.NORMAL
				&& settings.getLinkFunctionType() == LinkFunctionType.IDENTITY && !settings.isEstPhi()
				&& settings.getOffsetField() < 0;
	}

	/**
	 * @param paramEsts the parameter estimates: one vector, or one per step-halving point
	 * @param nonNegInds the parameters held non-negative
	 * @param redundancy the non-redundant parameters
	 * @param settings the settings
	 * @param designMatrix the design matrix
	 * @param accumStatsIndicator what to accumulate (see the passive optimizers)
	 * @param rangeJ the range of the Tweedie series for each parameter vector
	 * @param quadForm whether a least-squares problem is given as its cross products
	 * @return the statistics, to be updated over the records
	 */
	public static GLEOptAccumStats createOptAccumStats(List<double[]> paramEsts, int[] nonNegInds, CCBitSet redundancy,
			GLESettings settings, DesignMatrix designMatrix, int accumStatsIndicator,
			List<Tuple2<Integer, Integer>> rangeJ, boolean quadForm) {
		GLEOptAccumStats result;
		DistributionType dist = settings.getDistributionType();
		if (quadForm && isQuadratic(settings)) {
			result = new GLEQuadOptAccumStats(paramEsts.get(0), designMatrix, settings);
		} else if (dist == DistributionType.NOMINAL || dist == DistributionType.ORDINAL) {
			result = new GLEMultinomialOptAccumStats(paramEsts, settings, designMatrix, accumStatsIndicator);
		} else {
			Tuple2<Integer, Integer> range = rangeJ == null || rangeJ.isEmpty() ? new Tuple2<Integer, Integer>(1, 1)
					: rangeJ.get(0);
			LogLikeFunc logLike = LogLikeFunc.create(dist, settings.getDistParam(), range.first, range.second);
			if (logLike == null) {
				throw new ACException(Messages.INVALID_TARGET_FOR_DISTRIBUTION, String.valueOf(dist));
			}
			result = new GLELogLikeOptAccumStats(paramEsts, settings, designMatrix, accumStatsIndicator, logLike);
		}
		result.SetNonNegInds(nonNegInds);
		return result;
	}
}
