package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

/**
 * The statistics a model's diagnostics are read by.
 */
@Copyright
public enum StatisticName {
    AIC, AICC, BIC, CAIC, LogLikelihood, ASEForModelSelection, classificationAccuracy, deviance,
    devianceDivByFreedom, freedom, pearsonChiSquare, pearsonDivByFreedom, scaledDeviance,
    scaledPearsonChiSquare, predictedLinearPredictor, standardizedDevianceResidual,
    StandardizedDevianceResidual, treeDepth;

    /**
     * Like valueOf, but null for a name that is not listed.
     */
    public static StatisticName newValueOf(String name) {
        for (StatisticName statName : values()) {
            if (statName.name().equals(name))
                return statName;
        }
        return null;
    }
}
