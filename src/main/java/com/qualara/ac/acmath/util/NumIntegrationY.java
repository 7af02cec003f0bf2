package com.qualara.ac.acmath.util;

/** This class implements numerical integration based on equal intervals on the ORDINATE axis,
 * using the trapezoidal rule. Useful for distributions, where if the function value increases,
 * interval lengths on the ABSCISSA axis decrease. <br>
 
Create and initialize using a contructor:
<code>
NumIntegrationY ni = new NumIntegrationY(eps, maxYHalvings, ySubIntInitRatio, yUpper, fun);
</code>
Do the estimation:
<code>
double integral = ni.estimate(xRightInit);
</code> <br>
 */
public class NumIntegrationY {
    /** Default constructor: defaults will be set.*/
    public NumIntegrationY() { }
    /** Full constructor. 
    <br> @param fun      - function computing abscissa from ordinates;
    @param eps - desired precision - the maximum error estimate;
    @param maxYHalvings - maximum number of halvings os Y-subinterval length;
    @param ySubIntInitRatio - initial Y-sub-interval length: this / yUpper;
    @param yUpper - upper bound for ordinate.*/
    public NumIntegrationY(double eps, int maxYHalvings, double ySubIntInitRatio,
                                                                double yUpper, ContFunction fun) {
        // The constructor does not call reset(); estimate() does so through initialize(), so xLeft
        // and the step length hold only after the first estimate().
        this.eps = eps;
        this.maxYHalvings = maxYHalvings;
        this.ySubIntInitRatio = ySubIntInitRatio;
        this.yUpper = yUpper;
        this.fun = fun;
    }
    
    /** Set parameters, call reset().
     <br> @param eps_ the desired precision;
     <br>    @param maxNYHalvings_ maximum number of halvings of the Y sub-interval length;
     <br>    @param ySubIntInitRatio_ initial Y sub-interval length as part of yUpper;
     <br>      @param yUpper maximum allowed (upper bound) value of the y ordinate.
     */
    public void setParams(double eps_, int maxNYHalvings_, double ySubIntInitRatio_,
                                                double yUpper) {
        eps = eps_;
        maxYHalvings = maxNYHalvings_;
        ySubIntInitRatio = ySubIntInitRatio_;
        this.yUpper = yUpper;
        reset();
    }
    
    /** Set a function which we are integrating.
     <br> @param fun function.
     */
    public void setFunction(ContFunction fun) {
        this.fun = fun;
        reset();
    }
    
    /** Set a minimum allowed length of the Y-axis intervals.
    <br> @param ySubIntMin the minimum length.
    */
    public void setYSubIntMin(double ySubIntMin) {
        this.ySubIntMin = ySubIntMin;
        reset();
    }
    
    /** Set a new upper bound of Y axis.
     <br> @param yUpper upper bound.
     */
    public void setYUpper(double yUpper) {
        
        this.yUpper = yUpper;
        reset();
    }
    
    /** Initialize for the first numerical integration, and also after each to restart it. */
    public void reset() {
        
        // This is the initial ordinate step. With the default ratio 0.01 and yUpper 2.0 it is
        // 0.02, and estimate() halves it between passes.
        ySubIntCur = ySubIntInitRatio * yUpper;
        
        // remember the current x left bound and y lower bound
        yLast = yUpper;
        // Integration starts at the abscissa of the top ordinate. Before setFunction() there is no
        // function yet, and setFunction() and estimate() both reset again.
        if (fun != null) xLeft = fun.eval(yUpper);
        
        // With integralPrev at 0 the first error equals the whole first integral, so a first
        // result above eps always forces at least one halving.
        integralPrev = 0.;
        nYHalvings = 0;
    }

    /** Initialize for the first numerical integration. */
    public double initialize() {
        reset();
        return compute();
    }
    
    /** Numerically integrate the given F() from xLeft to xRight.
    <br> THIS METHOD DOES NOT CALL reset() ! Use initialize(). */
    public double compute() {
        
        double x, xPrev, hx, hxPrev, y, yPrev;
        int nSteps;
        
        integral = 0.;
        hxPrev = hx = 0.;
        
        // Each pass restarts from yUpper and xLeft; only the step length differs between passes.
        y = yUpper;
        x = xLeft;
        double ySubInt = ySubIntCur;
        
        nSteps = 0;
        // y steps downward while x rises. The loop ends when x reaches xRight or the next y would
        // be zero or below. If xLeft is already at or past xRight, the result is 0 and yLast stays
        // yUpper.
        for (; x < xRight; ) {
            
            nSteps++;
            
            yPrev = y;
            y -= ySubInt;
            if (y <= 0.) {
                // Restore the last positive ordinate so yLast never reports zero or below.
                y += ySubInt;
                break;
            }
            
            xPrev = x;
            // x grows
            x = fun.eval(y);
            
            // Clamp so the last strip ends exactly at xRight.
            if (x > xRight) x = xRight;
            
            // trapezoidal rule in computing area of one vertical "strip" under the "curve"
            hx = x - xPrev;
            // After this, the y step is scaled by hxPrev / hx to keep x steps near even. After x
            // steps of 0.2 then 0.4 the y step is halved; a non-positive x step leaves it
            // unchanged.
            integral += 0.5 * (yPrev + y) * hx;

            // allows for sub-interval length adjustment
            if (hxPrev > 0d && hx > 0.)
                ySubInt *= hxPrev / hx;
            
            hxPrev = hx;
            
        } // steps
        
        // This is the change from the previous pass, not a bound on the true error.
        error = Math.abs(integral - integralPrev);
        integralPrev = integral;
        
        // remember the y lower bound reached
        yLast = y;

        return integral;
    }
    
    /** Compute the integral until error criterion satisfied etc. and return the integral
     value. <br> @param xRightInit initial right bound for integration.
     */
    public double estimate(double xRightInit) {
        
        // It is stored before initialize() because compute() reads xRight.
        xRight = xRightInit;
        
        double integral = initialize();
        
        // failure of one criterion is enough to stop the loop
        while (nYHalvings < maxYHalvings
                && ySubIntCur >= ySubIntMin && error > eps) {
        
            // the number of calls of compute() equals nYHalvings + 1
            ySubIntCur *= 0.5;
    
            // With maxYHalvings 5 there are at most 6 compute() calls, the last using a step 1/32
            // of the initial one.
            nYHalvings++;
            
            integral = compute();
            
        } // iY
        
        return integral;
    }

    /** Return the last estimated total error. */    
    public double getError() {
        return error;
    }
    
    /** Return the number of Y sub-intervals' halvings execuuted in the last call of estimate(). */    
    public int getNYHalvings() {
        return nYHalvings;
    }
    
    /** Return the last ordinate value,
     corresponding to the current integration limit in abscissae. */    
    public double getYLast() {
        return yLast;
    }
    
    
    /** Return the left integration limit used. */    
    public double getXLeft() {
        return xLeft;
    }

    
    
    /** Default desired precision. */
    private double eps = .00000001d;
    /** Default maximum number of halvings of the Y sub-interval length. */
    private int maxYHalvings = 5;
    /** Default initial Y sub-interval length as part of yUpper. */
    private double ySubIntInitRatio = .01d;
    
    /** CURrent Y sub-interval length. */
    private double ySubIntCur = 0.d;
    /** Minimum allowed Y sub-interval length. */
    private double ySubIntMin = .000001d;
    /** Function which we are integrating (returning abscissa). */
    private ContFunction fun = null;
    
    /** Number of Y sub-interval halvings done so far. */
    private int nYHalvings = 0;
    /** The value of integral. */
    private double integral = 0.d;
    /** The value of integral in the previous iteration. */
    private double integralPrev = 0.d;
    /** The current estimated error of integral. */
    private double error = Double.MAX_VALUE;
    /** The left bound of x for numerical integration. */
    private double xLeft = 0.d;
    /** Right bound of x for numerical integration. */
    private double xRight = 0;
    /** Upper bound of y. */
    private double yUpper = 0.d;
    /** Last Y value computed. */
    private double yLast = 0.d;
}
