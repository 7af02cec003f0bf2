package com.qualara.ac.generalizedlinear.deviancefunction;

import com.qualara.ac.acregres.DistributionType;

/**
 * Factory to create a certain kind of Deviance function.
 *
 */
public class DevianceFuncFactory {

    /**
     * Add Copyright for the code.
     * @return The String including Copyright information.
     */
    public String copyright() {
        return "Copyright Northwind Analytics 2011";
    }

    /**
     * Create a deviance function according to distribution type.
     * @param distType The type of distribution.
     * @param param the parameter of corresponding deviance function.
     * @return The specific deviance function, or null for an unsupported type.
     */
    public static DevianceFunc createDevianceFunc(DistributionType distType, double param) {
        
        DevianceFunc func;
        // A null distType throws NullPointerException from the switch.
        switch (distType) {
            case NORMAL:
                func = new DevianceNormal();
                break;
            case BINOMIAL:
                func = new DevianceBinomial();
                break;
            case GAMMA:
                func = new DevianceGamma();
                break;
            case INVERSE_GAUSS:
                func = new DevianceInvGaussian();
                break;
            case NEG_BINOMIAL:
                // param is used only by NEG_BINOMIAL and TWEEDIE. The other types ignore it.
                func = new DevianceNegBinomial(param);
                break;
            case POISSON:
                func = new DeviancePoisson();
                break;
            case ORDINAL:
                func = new DevianceOrdinal();
                break;
            case TWEEDIE:
                func = new DevianceTweedie(param);
                break;
            case NOMINAL:
                func = new DevianceNominal();
                break;
            default:
                // Any other type gives null, so callers must check the result. Each call returns a
                // fresh instance whose total starts at zero.
                func = null;
                break;
        }
        
        return func;
    }
}
