/*
 * Bundles four optional imputation sub-rules, named ScaBySca, ScaByCat, CatBySca and CatByCat,
 * into one MISSING_IMPUTING rule. Each nested class is a plain holder: it keeps the values or map
 * passed to its constructor and hands them back from its getter. Any of the four slots may be
 * null, as the no-argument constructor leaves them all unset.
 */
package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.descriptives.statistics.bivariate.UniStatByCat;
import com.qualara.datarecord.DataVal;

import java.util.Map;

public class MissingImputingRule extends AbstractTransformRule implements
		TransformRule {

	public static class ScaByScaRule {
		public String copyright() {
			return "Copyright Example Corp. 2011";
		}
		/**
		 * Kept as given and returned by the getters; nothing in this class computes with them.
		 */
		double factor;
		double constant;

		public ScaByScaRule(double factor, double constant) {
			this.factor = factor;
			this.constant = constant;
		}

		public double getFactor() {
			return factor;
		}

		public double getConstant() {
			return constant;
		}

		@Override
		public String toString() {
			return "ScaByScaRule [factor=" + factor + ", constant=" + constant
					+ "]";
		}

	}

	public static class ScaByCatRule {
		public String copyright() {
			return "Copyright Example Corp. 2011";
		}
		Map<Integer, UniStatByCat> uniStatByCatMap;

		/**
		 * Keeps the map reference passed in, so later changes to that map show through
		 * getUniStatByCatMap.
		 */
		public ScaByCatRule(Map<Integer, UniStatByCat> uniStatByCatMap) {
			this.uniStatByCatMap = uniStatByCatMap;
		}

		public Map<Integer, UniStatByCat> getUniStatByCatMap() {

			return uniStatByCatMap;
		}

		@Override
		public String toString() {
			return "ScaByCatRule [uniStatByCatList=" + uniStatByCatMap + "]";
		}

	}

	public static class CatByScaRule {
		public String copyright() {
			return "Copyright Example Corp. 2011";
		}
		Map<Integer, Double> targetCatPredictorMeanMap;

		/**
		 * Integer keys map to Double values; the map is stored by reference, as in the other
		 * holders.
		 */
		public CatByScaRule(Map<Integer, Double> targetCatPredictorMeanMap) {
			this.targetCatPredictorMeanMap = targetCatPredictorMeanMap;
		}

		public Map<Integer, Double> geTargetCatPredictorMeanMap() {
			return targetCatPredictorMeanMap;
		}

		@Override
		public String toString() {
			return "CatByScaRule [targetCatPredictorMeanMap="
					+ targetCatPredictorMeanMap + "]";
		}
	}

	public static class CatByCatRule {
		public String copyright() {
			return "Copyright Example Corp. 2011";
		}
		Map<Integer, Integer> targetCatPredictorCatMap;

		/**
		 * Both keys and values are Integer; the map is stored by reference and returned as is.
		 */
		public CatByCatRule(Map<Integer, Integer> targetCatPredictorCatMap) {
			this.targetCatPredictorCatMap = targetCatPredictorCatMap;
		}

		public Map<Integer, Integer> getTargetCatPredictorCatMap() {
			return targetCatPredictorCatMap;
		}

		@Override
		public String toString() {
			return "CatByCatRule [targetCatPredictorCatMap="
					+ targetCatPredictorCatMap + "]";
		}

	}

	/**
	 * Package-private, so code in the same package may read or replace them without the getters.
	 */
	ScaByScaRule scaByScaRule;
	ScaByCatRule scaByCatRule;
	CatByScaRule catByScaRule;
	CatByCatRule catByCatRule;

	public MissingImputingRule() {
	}

	/**
	 * Any argument may be null; the matching getter then returns null for that slot.
	 */
	public MissingImputingRule(ScaByScaRule scaByScaRule,
			ScaByCatRule scaByCatRule, CatByScaRule catByScaRule,
			CatByCatRule catByCatRule) {
		this.scaByScaRule = scaByScaRule;
		this.scaByCatRule = scaByCatRule;
		this.catByScaRule = catByScaRule;
		this.catByCatRule = catByCatRule;
	}

	@Override
	public TransformType getType() {
		return TransformType.MISSING_IMPUTING;
	}

	@Override
	public DataVal apply(DataVal dataVal) {
		throw new UnsupportedOperationException();
	}

	public ScaByScaRule getScaByScaRule() {
		return scaByScaRule;
	}

	public ScaByCatRule getScaByCatRule() {
		return scaByCatRule;
	}

	public CatByScaRule getCatByScaRule() {
		return catByScaRule;
	}

	public CatByCatRule getCatByCatRule() {
		return catByCatRule;
	}

	@Override
	public String toString() {
		return "MissingImputingRule [scaByScaRule=" + scaByScaRule
				+ ", scaByCatRule=" + scaByCatRule + ", catByScaRule="
				+ catByScaRule + ", catByCatRule=" + catByCatRule + "]";
	}

}
