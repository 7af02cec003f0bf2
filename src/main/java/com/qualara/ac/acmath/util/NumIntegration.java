package com.qualara.ac.acmath.util;

/** This class implements numerical integration over a finite interval on the ABSCISSA axis,
 * with the composite trapezoidal rule on equal sub-intervals whose number is doubled until
 * two successive estimates agree; the estimates are improved by Richardson extrapolation
 * (which makes them Simpson's rule). <br>
 
Create, set the parameters and the function, and integrate:
<code>
NumIntegration ni = new NumIntegration();
ni.setParams(eps, maxDoublings, nSubsInit);
ni.setFunction(fun);
double integral = ni.estimate(xLeft, xRight);
</code>
 */
public class NumIntegration {

    /** Default constructor: defaults will be set. */
    public NumIntegration() {
    }

    /** Set parameters, call reset().
     <br> @param eps the desired precision (largest change between the last two estimates);
     <br>    @param maxDoublings maximum number of doublings of the number of sub-intervals;
     <br>    @param nSubsInit initial number of sub-intervals.
     */
    public void setParams(double eps, int maxDoublings, int nSubsInit) {
        this.eps = eps;
        this.maxDoublings = maxDoublings;
        this.nSubsInit = Math.max(1, nSubsInit);
        reset();
    }

    /** Set a function which we are integrating, call reset().
     <br> @param fun function.
     */
    public void setFunction(ContFunction fun) {
        this.fun = fun;
        reset();
    }

    /** Forget the results of the last integration. */
    public void reset() {
        integral = 0.;
        error = Double.MAX_VALUE;
        nDoublings = 0;
    }

    /** Compute the integral of the function from xLeft to xRight until the error criterion is
     satisfied or the maximum number of doublings is reached, and return it. A reversed interval
     gives the negative integral.
     <br> @param xLeft left bound;
     <br> @param xRight right bound.
     */
    public double estimate(double xLeft, double xRight) {
        reset();
        if (xLeft == xRight) {
            integral = 0.;
            error = 0.;
            return integral;
        }
        int n = nSubsInit;
        double h = (xRight - xLeft) / n;
        // trapezoidal sum with n sub-intervals
        double sum = 0.5 * (fun.eval(xLeft) + fun.eval(xRight));
        for (int i = 1; i < n; i++) {
            sum += fun.eval(xLeft + i * h);
        }
        double trap = sum * h;
        double extrap = trap;
        double extrapPrev;
        boolean first = true;
        while (true) {
            // halve the sub-intervals: only the new mid-points are evaluated
            double mids = 0.;
            for (int i = 0; i < n; i++) {
                mids += fun.eval(xLeft + (i + 0.5) * h);
            }
            sum += mids;
            n *= 2;
            h *= 0.5;
            double trapNew = sum * h;
            extrapPrev = extrap;
            // Richardson extrapolation of the trapezoidal rule (equals Simpson's rule)
            extrap = (4. * trapNew - trap) / 3.;
            trap = trapNew;
            if (!first) {
                error = Math.abs(extrap - extrapPrev);
            } else {
                error = Math.abs(extrap - trapNew);
                first = false;
            }
            nDoublings++;
            if (error <= eps || nDoublings >= maxDoublings || Double.isNaN(extrap)) {
                break;
            }
        }
        integral = extrap;
        return integral;
    }

    /** Default desired precision. */
    private double eps = 1.e-8;
    /** Default maximum number of doublings of the number of sub-intervals. */
    private int maxDoublings = 10;
    /** Default initial number of sub-intervals. */
    private int nSubsInit = 10;
    /** Function which we are integrating. */
    private ContFunction fun = null;

    /** The value of the integral. */
    private double integral = 0.;
    /** The estimated error of the integral. */
    private double error = Double.MAX_VALUE;
    /** Number of doublings done. */
    private int nDoublings = 0;
}
