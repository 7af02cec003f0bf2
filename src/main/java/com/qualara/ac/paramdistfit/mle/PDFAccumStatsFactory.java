/*
 * Maps a distribution type and flags to the statistics class that accumulates a likelihood over
 * the data, and to the matching helper for initial values. When forGoodness is true, each type
 * maps to a different model than its own: WEIBULL and LOGNORMAL map to the generalized-gamma
 * classes, EXPONENTIAL to the Weibull classes, and LOGLOGISTIC to the Gz log-logistic classes.
 * Both methods make the same model choice for a given type and flag.
 */
package com.qualara.ac.paramdistfit.mle;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.optimizer.BaseOptAccumStats;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.mle.exponential.PDFExponentialAccumStats;
import com.qualara.ac.paramdistfit.mle.exponential.PDFExponentialInitValues;
import com.qualara.ac.paramdistfit.mle.loglogistic.PDFLogLogisticAccumStats;
import com.qualara.ac.paramdistfit.mle.loglogistic.PDFLogLogisticInitValues;
import com.qualara.ac.paramdistfit.mle.lognormal.PDFLogNormalAccumStats;
import com.qualara.ac.paramdistfit.mle.lognormal.PDFLogNormalInitValues;
import com.qualara.ac.paramdistfit.mle.weibull.PDFWeibullAccumStats;
import com.qualara.ac.paramdistfit.mle.weibull.PDFWeibullAccumStatsAB;
import com.qualara.ac.paramdistfit.mle.weibull.PDFWeibullInitValues;

public class PDFAccumStatsFactory {

    /**
     * pars and accumStatsIndicator go unchanged to the chosen constructor, as does useTruncation.
     * useAB matters only for WEIBULL when forGoodness is false, where it selects
     * PDFWeibullAccumStatsAB.
     */
    public static BaseOptAccumStats createAccumStats(DistributionType dist, double[] pars, 
                int accumStatsIndicator, boolean useAB, boolean forGoodness, boolean useTruncation) {

        BaseOptAccumStats result = null;

        switch (dist) {
            case WEIBULL:
                // forGoodness is checked before useAB, so with both set the generalized-gamma
                // statistics are returned.
                if (forGoodness) {
                    result = new GzGammaAccumStats(pars, accumStatsIndicator, useTruncation);
                } else if (useAB) {
                    result = new PDFWeibullAccumStatsAB(pars, accumStatsIndicator, useTruncation);
                } else {
                    result = new PDFWeibullAccumStats(pars, accumStatsIndicator, useTruncation);
                }
                break;
            case EXPONENTIAL:
                if (forGoodness) {
                    result = new PDFWeibullAccumStats(pars, accumStatsIndicator, useTruncation);
                } else {
                    result = new PDFExponentialAccumStats(pars, accumStatsIndicator, useTruncation);
                }
                break;
            case LOGNORMAL:
                if (forGoodness) {
                    result = new GzGammaAccumStats(pars, accumStatsIndicator, useTruncation);
                } else {
                    result = new PDFLogNormalAccumStats(pars, accumStatsIndicator, useTruncation);
                }
                break;
            case LOGLOGISTIC:
                if (forGoodness) {
                    result = new GzLogLogisticAccumStats(pars, accumStatsIndicator, useTruncation);
                } else {
                    result = new PDFLogLogisticAccumStats(pars, accumStatsIndicator, useTruncation);
                }
                break;
            // Any type outside these four cases throws, so the method never returns null.
            default:
                throw new ACException("PDFAccumStatsFactory required a distribution type, not AUTO!", ACMessages.INTERNAL_ERROR);
        }

        return result;
    }
    
    /**
     * Uses the same type-to-model mapping as createAccumStats, so the initial values fit the
     * statistics class chosen for the same flag.
     */
    public static PDFInitValues createInitValues(DistributionType dist, boolean forGoodness){
        PDFInitValues helper = null;
        
        switch(dist){
        case WEIBULL:
            if (forGoodness) {
                helper = new GeneralizedGammaInitValues();
            } else {
                helper = new PDFWeibullInitValues();
            }
            break;
        case EXPONENTIAL:
            if (forGoodness) {
                helper = new PDFWeibullInitValues();
            } else {
                helper = new PDFExponentialInitValues();
            }
            break;
        case LOGNORMAL:
            if (forGoodness) {
                helper = new GeneralizedGammaInitValues();
            } else {
                helper = new PDFLogNormalInitValues();
            }
            break;
        case LOGLOGISTIC:
            if(forGoodness){
                helper = new GzLogisticInitValues();
            } else{
                helper = new PDFLogLogisticInitValues();
            }
            break;
        // Unlike createAccumStats, an unhandled type does not throw: the method returns null, and
        // callers must check for it.
        default:break;
        }
        
        return helper;
    }
}
