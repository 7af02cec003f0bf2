package com.qualara.ac.generalizedlinear.deviancefunction;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Basic class for Deviance functions. It contains all the necessary functions and parameters.
 *
 */
@FromCppClass("GZLM_NAMESPACE::IGZLDevianceFunc")
public abstract class DevianceFunc {

    /**
     * Add Copyright for the code.
     * @return The String including Copyright information.
     */
    public String copyright() {
        return "Copyright Northwind Analytics 2011";
    }

    /**
     * Accumulated value for deviance.
     * It will be increased when "compute" function is called.
     */
    protected double devianceValue = 0.0;

    /**
     * The parameter in deviance function such as power parameter in Tweedie distribution.
     */
    protected double parameter = 0.0;

    /**
     * Initialize "devianceValue" to be 0.
     */
    public void initialize() {
        // Call this before each pass. The compute methods only ever add to the total, so reusing
        // an instance without it keeps summing.
        devianceValue = 0.0;
    }

    /**
     * Get the accumulated value of deviance.
     * @return the deviance value.
     */
    public double getValue() {
        return devianceValue;
    }

    /**
     * Compute the deviance in each iteration. (For binomial case)
     * @param mu the predicted mean.
     * @param y the response value.
     * @param f the frequency weight.
     * @param omega the regression weight.
     * @param trials the number of trials for binomial.
     * @return the deviance value.
     */
    public double compute(double mu, double y, double f, double omega, double trials) {
        // This default adds nothing and returns missing. Subclasses that support this call form
        // override it.
        return MissingValue.getMissing();
    }
    
    /**
     * Compute the deviance in each iteration. (For NORMAL, INVERSE_GAUSS, GAMMA, POISSON and NEG_BINOMIAL)
     * @param mu the predicted mean.
     * @param y the response value.
     * @param f the frequency weight.
     * @param omega the regression weight.
     * @return the deviance value.
     */
    public double compute(double mu, double y, double f, double omega) {
        // Passes a missing trials count, so DevianceBinomial returns missing through this form.
        return compute(mu, y, f, omega, MissingValue.getMissing());
    }

    /**
     * Compute the deviance in each iteration.
     * @param xb the summed weights of each category.
     * @param prob the probability.
     * @param prodOfWgts the weight.
     * @return the value of deviance function.
     */
    public double computeForOrdinal(double[] xb, double[] prob, double prodOfWgts) {
        // Returns missing and adds nothing unless a subclass overrides it.
        return MissingValue.getMissing();
    }

    /**
     * Compute the deviance in each iteration for Nominal distribution.
     * @param xb the summed weights of each category.
     * @param prob the probability.
     * @param prodOfWgts the weight.
     * @return the value of deviance function.
     */
    public double computeForNominal(double[] xb, double[] prob, double prodOfWgts) {
        return MissingValue.getMissing();
    }

    /**
     * Set the parameter for deviance function.
     * @param pValue the value.
     */
    public void setParam(double pValue) {
        // Subclasses read parameter when compute runs, so a change affects only later calls, not
        // the total already summed.
        parameter = pValue;
    }
}
