package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acregres.DependentType;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.ScaleParaEstType;

import java.util.ArrayList;

/**
 * Lists the distribution and link function combinations that are candidates for a target, by
 * its measurement level and, for a continuous target, the kind of values it holds:
 * <ul>
 * <li>flag (or events/trials): binomial with the logit, probit and complementary log-log links;</li>
 * <li>nominal: multinomial with the generalized logit; ordinal: multinomial with the cumulative
 * logit, probit and complementary log-log links;</li>
 * <li>continuous with negative values: normal with the identity link;</li>
 * <li>positive reals: normal (identity, log), gamma and inverse Gaussian (log);</li>
 * <li>non-negative reals with zeros: normal (identity), Tweedie (power 1.5, log);</li>
 * <li>positive integers: normal (identity), Poisson, negative binomial and gamma (log);</li>
 * <li>non-negative integers with zeros: normal (identity), Poisson, negative binomial and Tweedie
 * (log).</li>
 * </ul>
 * The first combination of each list is the one the rules pick; when lambdas are searched by
 * ADMM only that one is listed.
 */
public class DistLinkFuncGenerateUtils {

	private final GLESettings settings;
	private final boolean onlyRuleBased;

	/**
	 * @param settings the settings
	 * @param onlyRuleBased whether only the combination the rules pick is listed
	 */
	public DistLinkFuncGenerateUtils(GLESettings settings, boolean onlyRuleBased) {
		this.settings = settings;
		this.onlyRuleBased = onlyRuleBased;
	}

	public ArrayList<DistLinkFuncComb> generateDistLinkFuncList(MeasureLevel measureLevel, StorageWithRange storage,
			int numOfCats) {
		ArrayList<DistLinkFuncComb> list = new ArrayList<DistLinkFuncComb>();
		if (settings.getDependentType() == DependentType.EVENTS_TRIALS || measureLevel == MeasureLevel.Flag) {
			add(list, DistributionType.BINOMIAL, LinkFunctionType.LOGIT, 0.0);
			add(list, DistributionType.BINOMIAL, LinkFunctionType.PROBIT, 0.0);
			add(list, DistributionType.BINOMIAL, LinkFunctionType.COMPL_LOG_LOG, 0.0);
		} else if (measureLevel == MeasureLevel.Nominal) {
			add(list, numOfCats == 2 ? DistributionType.BINOMIAL : DistributionType.NOMINAL,
					numOfCats == 2 ? LinkFunctionType.LOGIT : LinkFunctionType.GEN_LOGIT, 0.0);
		} else if (measureLevel == MeasureLevel.Ordinal) {
			add(list, DistributionType.ORDINAL, LinkFunctionType.CUMUL_LOGIT, 0.0);
			add(list, DistributionType.ORDINAL, LinkFunctionType.CUMUL_PROBIT, 0.0);
			add(list, DistributionType.ORDINAL, LinkFunctionType.CUMUL_COMPL_LOG_LOG, 0.0);
		} else {
			add(list, DistributionType.NORMAL, LinkFunctionType.IDENTITY, 0.0);
			if (storage == StorageWithRange.PositiveReal) {
				add(list, DistributionType.NORMAL, LinkFunctionType.LOG, 0.0);
				add(list, DistributionType.GAMMA, LinkFunctionType.LOG, 0.0);
				add(list, DistributionType.INVERSE_GAUSS, LinkFunctionType.LOG, 0.0);
			} else if (storage == StorageWithRange.PositiveRealWithZeros) {
				add(list, DistributionType.TWEEDIE, LinkFunctionType.LOG, 1.5);
			} else if (storage == StorageWithRange.PositiveInteger) {
				add(list, DistributionType.POISSON, LinkFunctionType.LOG, 0.0);
				add(list, DistributionType.NEG_BINOMIAL, LinkFunctionType.LOG, 1.0);
				add(list, DistributionType.GAMMA, LinkFunctionType.LOG, 0.0);
			} else if (storage == StorageWithRange.PositiveIntegerWithZeros) {
				add(list, DistributionType.POISSON, LinkFunctionType.LOG, 0.0);
				add(list, DistributionType.NEG_BINOMIAL, LinkFunctionType.LOG, 1.0);
				add(list, DistributionType.TWEEDIE, LinkFunctionType.LOG, 1.5);
			}
		}
		return list;
	}

	private void add(ArrayList<DistLinkFuncComb> list, DistributionType dist, LinkFunctionType link, double distParam) {
		if (onlyRuleBased && !list.isEmpty()) {
			return;
		}
		ScaleParaEstType scale = settings.getScaleParaEstType() == null ? ScaleParaEstType.MLE : settings.getScaleParaEstType();
		list.add(new DistLinkFuncComb(dist, link, distParam, 1.0, scale, settings.getScaleParaFixedValue(),
				dist == DistributionType.NEG_BINOMIAL ? ScaleParaEstType.MLE : ScaleParaEstType.FIXED));
	}
}
