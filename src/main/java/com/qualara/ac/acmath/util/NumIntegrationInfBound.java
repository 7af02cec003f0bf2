package com.qualara.ac.acmath.util;

/** This class implements numerical integration from a left bound to infinity on the ABSCISSA
 * axis: the integral is built of portions [x0, x1], [x1, x2], ... computed by
 * {@link NumIntegration}, each portion longer by an expansion factor than the one before,
 * until a portion adds no more than the desired precision (or the maximum number of expansions
 * is reached).
 */
public class NumIntegrationInfBound {

    /** Default constructor. */
    public NumIntegrationInfBound() {
        niFinite = new NumIntegration();
    }

    /** Set a new function which we are integrating.
     <br> @param fun the function, see ContFunction.
     */
    public void setFunction(ContFunction fun) {
        niFinite.setFunction(fun);
    }

    /** Compute the integral from xLeft to infinity and return it.
     <br> @param xLeft left bound of the integration;
     <br> @param xRightInit right bound of the first portion (it must exceed xLeft).
     */
    public double estimate(double xLeft, double xRightInit) {
        nXExpansions = 0;
        double xLeftCur = xLeft;
        double xRightCur = xRightInit > xLeft ? xRightInit : xLeft + 1.;
        lastIntegral = 0.;
        double portion = niFinite.estimate(xLeftCur, xRightCur);
        error = portion;
        if (Double.isNaN(portion) || Double.isInfinite(portion)) {
            return portion;
        }
        double total = portion;
        lastIntegral = total;
        while (nXExpansions < maxNXExpansions && Math.abs(portion) > epsInfBound) {
            double xLength = (xRightCur - xLeftCur) * xExpansionFactor;
            xLeftCur = xRightCur;
            xRightCur += xLength;
            nXExpansions++;
            portion = niFinite.estimate(xLeftCur, xRightCur);
            error = portion;
            if (Double.isNaN(portion) || Double.isInfinite(portion)) {
                // lastIntegral keeps the sum of the finite portions
                return portion;
            }
            total += portion;
            lastIntegral = total;
        }
        return total;
    }

    /** Return the last error estimate: the size of the last portion computed. */
    public double getEstError() {
        return error;
    }

    /** Return the sum of the portions computed up to the last finite one. */
    public double getLastIntegral() {
        return lastIntegral;
    }

    /** Desired precision (largest portion that may still be added). */
    private double epsInfBound = 1.e-8;
    /** Factor by which the x length of a portion grows per expansion. */
    private double xExpansionFactor = 1.5d;
    /** Maximum number of expansions of x length. */
    private int maxNXExpansions = 60;

    /** Finite bordered numerical integrator. */
    private NumIntegration niFinite = null;

    /** The number of x range expansions made. */
    private int nXExpansions = 0;
    /** Sum of the finite portions. */
    private double lastIntegral = 0.d;
    /** The error estimate. */
    private double error = Double.MAX_VALUE;
}
