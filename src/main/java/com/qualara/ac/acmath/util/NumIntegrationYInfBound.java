package com.qualara.ac.acmath.util;

/** This class implements numerical integration based on equal intervals on the ORDINATE axis,
        using the trapezoidal rule;
    capable to handle infinite bounds of integration.
 */
public class NumIntegrationYInfBound  {
    
    /** Default constructor. */
    public NumIntegrationYInfBound() {
        // No function is set here. setFunction() must be called before estimate().
        niYFinite = new NumIntegrationY();
    }

    /** Full constructor. 
    <br> @param epsInfBound_ - desired precision of the infinite-bound integration;
    @param xExpansionFactor_ - factor by which we expand the x length per one expansion;
    @param maxNXExpansions_ - maximum number of expansions of x length;
    @param eps - desired precision - the maximum error estimate;
    @param maxYHalvings - maximum number of halvings os Y-subinterval length;
    @param ySubIntInitRatio - initial Y-sub-interval length: this / yUpper;
    @param yUpper - upper bound for ordinate;
    @param fun      - function computing abscissa from ordinates.*/
    public NumIntegrationYInfBound(double epsInfBound_, double xExpansionFactor_, int maxNXExpansions_,
            double eps, int maxYHalvings, double ySubIntInitRatio, double yUpper, ContFunction fun) {
        this.epsInfBound =  epsInfBound_;
        this.xExpansionFactor = xExpansionFactor_;
        this.maxNXExpansions = maxNXExpansions_;
        niYFinite = new NumIntegrationY(eps, maxYHalvings, ySubIntInitRatio, yUpper, fun);
    }
    
    /** Set parameters for expanding x bounds of integral.
    <br> @param epsInfBound_  - desired precision - the maximum error estimate;
    <br>     @param xExpansionFactor_  - factor by which we expand the x length per one expansion;
    <br>         @param maxNXExpansions_ - maximum number of expansions of x length;
    */
    public void setInfParams(double epsInfBound_, double xExpansionFactor_, int maxNXExpansions_) {
        this.epsInfBound =  epsInfBound_;
        this.xExpansionFactor = xExpansionFactor_;
        this.maxNXExpansions = maxNXExpansions_;
    }
    
    /** Explicitly set the right bound of integration.
     <br> @param xRightBound_ right bound.
     */
    public void setRightBound(double xRightBound_) {
        this.xRightBound = xRightBound_;
    }
    
    /** Set parameters for "finite" (within a single infinite bound) numerical integration.
    <br> @param eps_ the desired precision;
    <br>    @param maxNYHalvings_ maximum number of halvings of the Y sub-interval length;
    <br>    @param ySubIntInitRatio_ initial Y sub-interval length as part of yUpper;
    <br>      @param yUpper maximum allowed (upper bound) value of the y ordinate.
     */
    public void setFiniteParams(double eps_, int maxNYHalvings_, double ySubIntInitRatio_, double yUpper) {
        // This goes through setParams(), which calls reset().
        niYFinite.setParams(eps_, maxNYHalvings_,  ySubIntInitRatio_, yUpper);
    }
    
    /** Set a new upper bound of Y axis.
     <br> @param yUpper upper bound.
     */
    public void setYUpper(double yUpper) {
        niYFinite.setYUpper(yUpper);
    }
    
    /** Set a new FUNCTION (of y) which we are integrating and supposed to return abscissa.
     <br> @param fun the function, see ContFunction.
     */
    public void setFunction(ContFunction fun) {
        niYFinite.setFunction(fun);
    }
    
    /** Compute the integral until error criterion satisfied etc. and return the integral
     value. <br> @param xRightInit initial right bound for integration.
     */
    public double estimate(double xRightInit) {
      
        // The inner yUpper is left at the last yLast after this call, so a repeated estimate()
        // continues from there unless setYUpper() is called first.
        xRightCur = xRightInit;
        nXExpansions = 0;
        
        // The first portion runs from the abscissa of yUpper to xRightInit.
        integralLast = niYFinite.estimate(xRightCur);
        // Here error is the integral of the latest portion, not a precision estimate. The loop
        // stops once a portion adds no more than epsInfBound.
        error = integralLast;
        
         // remember the current x left and y last
        xLeftCur = niYFinite.getXLeft();
        yLast = niYFinite.getYLast();
        
        // check if it is necessary to expand bounds
        //  for stable numerical estimate (importan for infinite bounds)
        while (nXExpansions < maxNXExpansions
                    && error > epsInfBound
                        && xRightCur < xRightBound) {
            
            // extend the upper bound currently found for x:
            //  value by which to extend...
            double xLength = xRightCur - xLeftCur; 

            // xLeftCur is the left end of the latest portion only, so each expansion scales that
            // portion. For a portion 0..2 and factor 1.5, xRightCur becomes 2 + 3 = 5; if the next
            // portion starts at 2, the one after ends at 5 + 4.5 = 9.5.
            xLength *= xExpansionFactor; 
            nXExpansions++;
            // Lowering the inner yUpper to yLast below makes its reset() start the next portion
            // where the previous one stopped.
            xRightCur += xLength;
            
            //  ... set the upper bound of y to a SMALLER value!!!
            niYFinite.setYUpper(yLast);
            
            // compute the next portion of integral
            error = niYFinite.estimate(xRightCur);
            
         // remember the current x left and y last
            xLeftCur = niYFinite.getXLeft();
            yLast = niYFinite.getYLast();
            
            // The total is the sum of portions, each refined by its own halvings.
            integralLast += error;

        } // end while
        // and return sum.
        return integralLast;

    }

    /** Return the number of expansions of x length until reaching infinity or the set upper bound. */    
    public int getNXExpansions() {
        return nXExpansions;
    }
    
    /** Return the last estimated error. */
    public double getEstError() {
        return error;
    }
    
    /** Return the last ordinate value, corresponding to the current integration limit in abscissae. */    
    public double getYLast() {
        return yLast;
    }
    
        
    /** Upper bound for the integral (posiive infinity by default). */
    public double getXRightBound() { return xRightBound; }
    
    
    /** Desired precision of the integey. */
    private double epsInfBound = 0.000001; 
    /** Factor by which we expandcurrent x length. */
    private double xExpansionFactor = 1.5d; 
    /** Maximum number of expansions of x length. */
    private double maxNXExpansions = 20.;
    /** Maximum value for x. */
    private double xRightBound = Double.POSITIVE_INFINITY;


    /** Finite bordered numerical integrator. */
    private NumIntegrationY niYFinite = null;
    
    /** The number of x range expansions we have made. */
    private int nXExpansions = 0;
    /** The last result of integration. */
    private double integralLast = 0.d;
    /** Current left bound of x. */
    private double xLeftCur = 0.d;
    /** Current right bound of x. */
    private double xRightCur = 0.d;
    /** Last Y value computed. */
    private double yLast = 0.d;
    /** The error estimate. */
    private double error = Double.MAX_VALUE;
    
}
