package com.qualara.ac.paramdistfit.enums;

/**
 * The distributions as the estimators parametrize them: the four fitted distributions, and the
 * generalized gamma and generalized log-logistic distributions whose fits test the goodness of
 * the Weibull or lognormal and of the log-logistic fits.
 */
public enum PDFDistributionType {
    WEIBULL,
    EXPONENTIAL,
    LOGNORMAL,
    LOGLOGISTIC,
    GENGAMMA,
    GENLOGLOGISTIC;

    /**
     * The parametrization of a fitted distribution, or, with forGoodness, of the distribution its
     * goodness of fit is tested against (the exponential's is the Weibull).
     */
    public static PDFDistributionType fromDistType(DistributionType dist, boolean forGoodness) {
        switch (dist) {
            case WEIBULL:
                return forGoodness ? GENGAMMA : WEIBULL;
            case EXPONENTIAL:
                return forGoodness ? WEIBULL : EXPONENTIAL;
            case LOGNORMAL:
                return forGoodness ? GENGAMMA : LOGNORMAL;
            case LOGLOGISTIC:
                return forGoodness ? GENLOGLOGISTIC : LOGLOGISTIC;
            default:
                return null;
        }
    }
}
