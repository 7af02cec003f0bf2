package com.qualara.ac.acmath.optimizer.linesearch;

import com.qualara.math.MissingValue;
import com.qualara.math.statistics.MathFun;

/**
 * Implements line search algorithms optimization
 * 
 * 
 */
public class LineSearchImpl implements LineSearch {
  /** Phases of the quadIP step interpolation */
  enum QuadPhase {
    NOTQUAD, // default condition; used for all methods except quadIP
    QUADCOND, // verify if bounds are valid for quadIP
    QUADPREP, // compute ObjFun and psip at lBound (for quadIP)
    QUADCOMP, // take ObjFun at uBound and compute the interpolated step length (for quadIP)
  }

  /** constants of the termination conditions */
  static final double lambdaW = 1.0e-4;
  static final double etaW = 0.9;
  static final double labdaA = 1.0e-2;

  /** position of the line search */
  LineSearchState state = LineSearchState.Invalid;

  /** method code */
  LineSearchMethod method = LineSearchMethod.CUBIC_INTERPOL;

  /** termination rule code */
  LineSearchTermRule termRule = LineSearchTermRule.WOLFE;

  /*
   * parameters used for reduction of step length for backtracking and
   * non-monotonic backtracking
   */
  double lineSearchTau = 0.5;

  // ********************* private attributes ***********************
  /** safeguarding parameter for cubic/quadratic interpolation */
  private double lineSearchZeta = 0.1;

  /** small constant for numerical computations */
  private double compTol = 1.0e-12;

  /** maximum number of iterations */
  int maxIter = 0;

  /** current iteration number */
  int curIter = 0;

  /** use all step-halving steps to determine best point (slow) or not */
  boolean allSHSteps = false;

  /** number of estimated parameters */
  int nEstParams = 0;

  /** objective function value at initial point */
  double psiInit = 0.;
  /** objective function value at backward point */
  double psiPrev = 0.;
  /** objective function value at current point */
  double psiCur = 0.;

  /** search direction */
  double[] searchDir = null;

  /** lower bound of current bounded step length */
  double lBoundCur = 0.;

  /** upper bound of current bounded step length */
  double uBoundCur = 0.;

  /** previous step length */
  double stepLengthPrev = 0.;

  /** current step length */
  double stepLengthCur = 0.;

  /** directional derivative at initial point */
  double psipInit = 0.;
  /** directional derivative at backward point */
  double psipPrev = 0.;
  /** directional derivative at current point */
  double psipCur = 0.;

  /** lower bound of objective function value */
  double psiLB = 0.;
  /** upper bound of objective function value */
  double psiUB = 0.;
  /** lower bound of directional derivative */
  double psipLB = 0.;
  /** current phase of the quadratic interpolation */
  QuadPhase quadPhase = QuadPhase.NOTQUAD;

  /** default constructor */
  public LineSearchImpl() {

  }

  /**
   * constructor
   * 
   * @param maxIter
   *          initial value for maxIter
   * @param nEstParams
   *          initial value for nEstParams
   * @param method
   *          initial value for method
   * @param termRule
   *          initial value for termRule
   * @param allSteps
   *          initial value for allSteps
   * @param stepLengthInit
   * @param lineSearchTau
   * @param compTol
   */
  public LineSearchImpl(int maxIter, int nEstParams, LineSearchMethod method, LineSearchTermRule termRule,
                        boolean allSteps, double stepLengthInit, double lineSearchTau, double compTol) {
    state = setup(maxIter, nEstParams, method, termRule, allSteps, stepLengthInit, lineSearchTau, compTol);

  }

  /**
   * Sets parameters of line search and parameters used in calculation of step
   * length.
   * 
   * @param maxIter
   *          maximum number of iterations
   * @param nEstParams
   *          number of parameters being estimated
   * @param method
   *          method of line search
   * @param termRule
   *          rule of line search termination
   * @param allSHSteps
   *          whether to consider all step halving steps to determine the
   *          best step or not
   * @param stepLengthInit
   *          initial step length
   * @param lineSearchTau
   *          factor by which step length is to be reduced at each iteration
   * @param compTol
   *          small positive constant used in computations
   * @return line search state after setup
   */
  // line search parameters
  public LineSearchState setup(int maxIter, int nEstParams, LineSearchMethod method, LineSearchTermRule termRule,
                               boolean allSHSteps, double stepLengthInit, double lineSearchTau, double compTol) {

    this.maxIter = maxIter;
    this.nEstParams = nEstParams;
    this.method = method;
    this.termRule = termRule;
    this.allSHSteps = allSHSteps;
    this.stepLengthCur = stepLengthInit;
    this.lineSearchTau = lineSearchTau;
    this.compTol = compTol;

    state = LineSearchState.Setup;
    // if line search method other than quadratic interpolation is being
    // used
    if (this.method != LineSearchMethod.QUAD_INTERPOL) {
      // Resetting the phase makes a new setup restart the quadratic cycle at the bracket check.
      quadPhase = QuadPhase.NOTQUAD;
    } else {
      quadPhase = QuadPhase.QUADCOND;
    }
    return state;
  }

  /**
   * initializes the line search
   * 
   * @param objFun
   *          objective function value at initial point
   * @param gradient
   *          gradient direction at initial point
   * @param searchDir
   *          search direction
   * @param lBound
   *          lower bound and initial step length
   * @param uBound
   *          upper bound and maximum step length
   * @return line search state after initializing
   */
  // obtain initial values
  public LineSearchState initialize(double objFun, double[] gradient, double[] searchDir, double lBound, double uBound) {

    psiInit = objFun;
    psiPrev = objFun;

    stepLengthPrev = 0.0;

    // The direction is kept by reference and reused for every slope along the line.
    this.searchDir = searchDir;
    lBoundCur = lBound;
    uBoundCur = uBound;

    state = LineSearchState.Initialized;
    // Each search counts its own iterations against maxIter.
    curIter = 0;

    // psipInit is gradient·searchDir over nEstParams entries, so both arrays need at least that
    // length. A negative value means descent, and condition one then demands a real decrease.
    psipInit = MathFun.dDot(nEstParams, gradient, 0, 1, this.searchDir, 0, 1);
    psipPrev = psipInit;

    return state;
  }

  // obtain initial values with a new initial step length
  public LineSearchState initialize(double objFun, double[] gradient, double[] searchDir, double lBound, double uBound,
                                    double stepLengthInit) {

    psiInit = objFun;
    psiPrev = objFun;

    this.searchDir = searchDir;
    lBoundCur = lBound;
    uBoundCur = uBound;

    state = LineSearchState.Initialized;
    curIter = 0;

    psipInit = MathFun.dDot(nEstParams, gradient, 0, 1, this.searchDir, 0, 1);
    psipPrev = psipInit;
    stepLengthPrev = 0.0;

    this.stepLengthCur = stepLengthInit;

    return state;
  }

  /**
   * initiates the next iteration
   * 
   * @param objFun
   *          objective function value at current point
   * @param gradient
   *          gradient direction at current point
   * @return line search state after the next iteration
   */
  public LineSearchState doNextIter(double objFun, double[] gradient) {

    state = LineSearchState.Invalid;

    switch (quadPhase) {
      case NOTQUAD:
        state = doNotQuadIter(objFun, gradient);
        break;
      case QUADCOND:
        state = doQuadCondPhase(objFun, gradient);
        break;
      case QUADPREP:
        state = doQuadPrepPhase(objFun, gradient);
        break;
      case QUADCOMP:
        state = doQuadCompPhase(objFun, gradient);
        break;
    }
    return state;
  }

  // ********************** private methods ****************************

  /**
   * Is used for step-halving, backtracking, nonmonotonic backtracking,
   * bisection and cubic interpolation.
   */
  private LineSearchState doNotQuadIter(double objFun, double[] gradient) {

    state = LineSearchState.Invalid;

    psiCur = objFun;
    // A missing value leaves bounds, steps, phase and count untouched.
    if (MissingValue.isMissing(psiCur)) {
      // return invalid state, do not throw exception here!!
      return state;
    }
    psipCur = MathFun.dDot(nEstParams, gradient, 0, 1, this.searchDir, 0, 1);

    // The limit is tested before the conditions, so once curIter reaches maxIter even an
    // acceptable step reports MaxIterReached. With maxIter 0 the first call always does.
    if (curIter < maxIter) {
      // If sufficient decrease fails, the step is too long and becomes the upper bound. If the
      // second condition fails, it is too short and becomes the lower bound. The iteration count
      // grows only when a new step is produced.
      if (checkCondOne()) {
        if (checkCondTwo()) {
          state = LineSearchState.Completed;
        } else {
          lBoundCur = stepLengthCur;
          updateStepLength();

          curIter++;
          state = LineSearchState.LineSearchLoop;
        }
      } else {
        uBoundCur = stepLengthCur;
        updateStepLength();

        curIter++;
        state = LineSearchState.LineSearchLoop;
      }
    } else {
      state = LineSearchState.MaxIterReached;
    }
    return state;
  }

  /** used for quadratic interpolation method */
  private LineSearchState doQuadCondPhase(double objFun, double[] gradient) {

    state = LineSearchState.Invalid;

    psiCur = objFun;
    if (MissingValue.isMissing(psiCur)) {
      // return invalid state, do not throw exception here!!
      return state;
    }
    psipCur = MathFun.dDot(nEstParams, gradient, 0, 1, this.searchDir, 0, 1);

    if (curIter < maxIter) {
      if (checkCondOne()) {
        if (checkCondTwo()) {
          state = LineSearchState.Completed;
        } else {
          // lowerbound at the start of quadratic
          // interpolation
          lBoundCur = stepLengthCur;

          // activate quadratic interpolation
          // continue to next iteration in prep phase
          state = LineSearchState.LineSearchLoop;
          quadPhase = QuadPhase.QUADPREP;
        }
      } else {
        // upperbound at the start of quadratic
        // interpolation
        uBoundCur = stepLengthCur;

        // activate quadratic interpolation
        // start the interpolation procedure at next
        // iteration in prep phase
        // stepLength becomes lower bound
        stepLengthCur = lBoundCur;
        state = LineSearchState.LineSearchLoop;
        quadPhase = QuadPhase.QUADPREP;
      }
    } else {
      state = LineSearchState.MaxIterReached;
    }
    return state;
  }

  private LineSearchState doQuadPrepPhase(double objFun, double[] gradient) {

    state = LineSearchState.Invalid;

    psiLB = objFun;
    if (MissingValue.isMissing(psiLB)) {
      // return invalid state, do not throw exception here!!
      return state;
    }
    psipLB = MathFun.dDot(nEstParams, gradient, 0, 1, this.searchDir, 0, 1);

    // next evaluation point is the upper bound
    state = LineSearchState.LineSearchLoop;
    quadPhase = QuadPhase.QUADCOMP;
    // The caller must next evaluate at uBound. Only COMP advances curIter, so one quadratic
    // iteration can cost three evaluations.
    stepLengthCur = uBoundCur;
    return state;
  }

  private LineSearchState doQuadCompPhase(double objFun, double[] gradient) {

    state = LineSearchState.Invalid;

    psiUB = objFun;
    if (MissingValue.isMissing(psiUB)) {
      // return invalid state, do not throw exception here!!
      return state;
    }
    // The upper-bound slope is not needed. The fit uses both values and the lower-bound slope
    // only.
    compSLQuadIP(psiLB, psiUB, psipLB, lBoundCur, uBoundCur);
    // The iteration limit is not checked here. It is checked when the new step is evaluated in the
    // COND phase.
    curIter++;
    state = LineSearchState.LineSearchLoop;
    quadPhase = QuadPhase.QUADCOND;
    return state;
  }

  /**
   * returns recommended step length
   * 
   * @return recommended step length
   */
  // get line search results
  public double getStepLength() {
    return stepLengthCur;
  }

  /**
   * returns the number of iterations done
   * 
   * @return number of iterations done
   */
  public int getNIteratons() {
    return curIter;
  }

  /**
   * returns the state of the line search algorithm
   * 
   * @return state of the line search algorithm
   */
  public LineSearchState getState() {
    return state;
  }

  /** checks first condition of termination rule */
  private boolean checkCondOne() {
    boolean result = false;

    // Wolfe uses lambda 1e-4 and the Armijo rules 1e-2. For psiInit=10, psipInit=-2, step=1 under
    // Wolfe, this requires psiCur <= 9.9998.
    double labda = ( termRule == LineSearchTermRule.WOLFE ? lambdaW : labdaA );
    result = psiCur <= psiInit + labda * stepLengthCur * psipInit;

    return result;
  }

  /** checks the second termination rule */
  private boolean checkCondTwo() {
    boolean result = false;

    switch (termRule) {
      // for Armijo rule
      case ARMIJO:
        // Any positive step passes, so for Armijo the first condition alone decides acceptance.
        result = stepLengthCur > 0.0;
        break;

      // for Armijo-Goldstein rule
      case ARMIJO_GOLDSTEIN:
        // This rejects steps too short to make progress. With labdaA=0.01 the value must stay at
        // or above psiInit + 0.99*step*psipInit.
        result = ( psiCur >= psiInit + ( 1.0 - labdaA ) * stepLengthCur * psipInit );
        break;

      // for Wolfe rule
      case WOLFE:
        // For psipInit=-2 the slope must have risen to at least -1.8.
        result = psipCur >= etaW * psipInit;
        break;
    }
    return result;
  }

  private void updateStepLength() {
    switch (method) {
    // for <backtracking> method
      case BACKTRACKING:
        // With tau 0.5 each shortening halves the step, for example 1, then 0.5, then 0.25.
        this.stepLengthCur = lineSearchTau * stepLengthCur;
        break;

      // for <non-monotonic backtracking> method
      case NON_MON_BACKTRACKING:
        // The trial step is psipInit*step^2/denom. It is kept only if it is at least tau*step. For
        // psipInit=-1, step=1, psipCur=0.5 and tau=0.5: denom=-5, trial=0.2, so the step becomes
        // 0.5.
        double denom = ( psipInit * stepLengthCur + psipInit - psipCur ) * 2.0;
        // guard against a too small denominator
        denom = MathFun.replaceIfSmall(denom, compTol);
        double stepLenTemp = psipInit * stepLengthCur * stepLengthCur / denom;
        if (stepLenTemp >= lineSearchTau * stepLengthCur) {
          stepLengthCur = stepLenTemp;
        } else {
          stepLengthCur = lineSearchTau * stepLengthCur;
        }
        break;
      // for <bisection> method
      case BISECTION:
        stepLengthCur = 0.5 * ( lBoundCur + uBoundCur );
        break;

      // for <cubic interpol> method
      case CUBIC_INTERPOL:
        compSLCubicIP();
        // The previous value and slope are updated only after the fit, so the next cubic uses the
        // point just evaluated as its older end.
        psiPrev = psiCur;
        psipPrev = psipCur;
        break;
    } // only the above 4 available !!!!!!!

  }

  /** Computes the step length using quadratic interpolation. */
  private void compSLQuadIP(double psiX1, double psiX2, double psipX1, double x1, double x2) {
    double delta = uBoundCur - lBoundCur;

    // fit a quadratic to f(a)- f(b) and f'(a)
    // c2 + c1*a+c0 satisfies
    // c2*a*a+c1*a+c0 = f(a), 2*c2*a+c1 = f'(a)
    // the minimizer > a and the root is chosen

    double d = x2 - x1;
    double denom = d * d;
    // replace denom if too small
    denom = MathFun.replaceIfSmall(denom, compTol);
    // This is the second-order coefficient of the quadratic that matches the value and slope at x1
    // and the value at x2. For x1=0, x2=1, psiX1=1, psipX1=-2 and psiX2=0.5, c = (0.5-1+2)/1 =
    // 1.5.
    double c = ( psiX2 - psiX1 - d * psipX1 ) / denom;

    if (c > 0) {
      // Only a positive leading coefficient gives the fitted quadratic a minimum. Otherwise the
      // step falls back to the bracket midpoint.
      denom = MathFun.replaceIfSmall(2.0 * c, compTol);
      double maxVal = x1 - psipX1 / denom;
      // The candidate is clamped into [lBound+zeta*delta, uBound-zeta*delta], measured on the
      // current bracket even when x1 and x2 come from the cubic fit. With bounds 0 and 1 the range
      // is [0.1, 0.9], so the new step keeps away from both ends.
      double tmp = lBoundCur + lineSearchZeta * delta;
      if (tmp > maxVal) {
        maxVal = tmp;
      }
      tmp = uBoundCur - lineSearchZeta * delta;
      double minVal = tmp;
      if (maxVal < tmp) {
        minVal = maxVal;
      }
      // The step being replaced becomes the previous point for the next cubic fit.
      stepLengthPrev = stepLengthCur;
      stepLengthCur = minVal;
    } else {
      stepLengthPrev = stepLengthCur;
      stepLengthCur = 0.5 * ( lBoundCur + uBoundCur );
    }
  }

  private void compSLCubicIP() {

    double delta = uBoundCur - lBoundCur;

    double denom = stepLengthPrev - stepLengthCur;
    // replace denom if too small
    denom = MathFun.replaceIfSmall(denom, compTol);
    // If d2 is negative, the cubic through both points has no real stationary point, and the
    // quadratic fit is used instead.
    double d1 = psipPrev + psipCur - 3.0 * ( psiPrev - psiCur ) / denom;
    double d2 = d1 * d1 - psipPrev * psipCur;

    if (d2 >= 0.0) {
      d2 = Math.sqrt(d2);
      double diff = stepLengthCur - stepLengthPrev;
      // Flipping the root's sign keeps the formula valid when the current step lies below the
      // previous one.
      if (diff < 0.0) {
        d2 = -d2;
      }
      denom = psipCur - psipPrev + 2.0 * d2;
      if (Math.abs(denom) > compTol) {
        double minVal = 0.0;
        double maxVal = stepLengthCur - ( stepLengthCur - stepLengthPrev ) * ( psipCur + d2 - d1 ) / denom;
        double temp = 0.0;
        // The same 10%-of-bracket safeguard as the quadratic fit is applied here.
        temp = lBoundCur + lineSearchZeta * delta;
        if (temp > maxVal) {
          maxVal = temp;
        }
        temp = uBoundCur - lineSearchZeta * delta;
        minVal = temp;
        if (maxVal < minVal) {
          minVal = maxVal;
        }
        stepLengthPrev = stepLengthCur;
        stepLengthCur = minVal;
      } else {
        // denom too close to zero use quadratic
        compSLQuadIP(psiPrev, psiCur, psipPrev, stepLengthPrev, stepLengthCur);
      }
    } else {
      // d2 < 0 , root unreal use quadratic interpolation
      compSLQuadIP(psiPrev, psiCur, psipPrev, stepLengthPrev, stepLengthCur);
    }
  }
}
