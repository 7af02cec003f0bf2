package com.qualara.ac.generalizedlinear.settings;

/**
 * How the scale parameter (or, for the negative binomial distribution, its ancillary parameter)
 * is obtained: estimated by maximum likelihood, fixed at a given value, or estimated from the
 * deviance or the Pearson chi-square after the fit.
 */
public enum ScaleParaEstType {
	MLE, FIXED, DEVIANCE, PEARSON_CHISQUARE;

	/**
	 * @return the constant of that exact name, or null
	 */
	public static ScaleParaEstType fromString(String value) {
		for (ScaleParaEstType type : values()) {
			if (type.name().equals(value)) {
				return type;
			}
		}
		return null;
	}
}
