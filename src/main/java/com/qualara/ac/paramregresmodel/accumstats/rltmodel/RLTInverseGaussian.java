/*
 * Computes the log-likelihood, gradient and packed Hessian of a model built on Ci = (1 -
 * 2*theta*sum_F)^(-1/2), Di = 1/(theta*Ci) and three numerically integrated Bessel-type values bk,
 * bk1 and bk2. Callers must call update first. It stores the inputs, clamps gamma, tolerance and
 * theta, and zeroes every accumulator. It then runs init, where the subclass's initAlgorithm fills
 * deltai and the sum_* totals before the shared quantities are derived from them. computeLL,
 * computeGradient and computeHessian read those cached fields and add into the caller's arrays
 * rather than overwriting them.
 */
package com.qualara.ac.paramregresmodel.accumstats.rltmodel;

import com.qualara.ac.acmath.util.NumIntegrationInfBound;
import com.qualara.ac.paramregresmodel.accumstats.RLTDistFunc;
import com.qualara.ac.paramregresmodel.integratefunc.FuncBesselK;
import com.qualara.ac.paramregresmodel.integratefunc.FuncBesselK1;
import com.qualara.ac.paramregresmodel.integratefunc.FuncBesselK2;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import org.apache.log4j.Logger;

public abstract class RLTInverseGaussian extends RLTDistFunc {
    private static Logger log = Logger.getLogger(RLTInverseGaussian.class);

  /**
   * lower bound for gamma param in inverse gaussian model.
   */
  protected final double LOW_BOUND_GAMMA = 0.0;
  /**
   * Floor for the caller's tolerance in update; the resulting tolerance also replaces zero values
   * of theta, bk and the H value, which keeps the later divisions and logarithms finite.
   */
  protected final double TOLERANCE = 1e-12;

  // Input
  protected int[] status;
  /**
   * Per-observation arrays indexed together: computeLL weights the log of the H value at t2[j] by
   * status[j], and subclasses read t1 and t2 as interval bounds.
   */
  protected double[] t1, t2;
  protected double sigma;
  protected double theta;
  protected double alpha;
  protected double gamma;
  /**
   * For i >= 1, index[i] is the gradient slot and Hessian row or column of a coefficient, and
   * values[i] is its multiplier; every loop here skips entry 0 because slot 0 is the intercept.
   */
  protected int[] index;
  protected double[] values;
  protected double tolerance;
  protected CCBitSet redun;

  // Output
  protected double beta = 0.0; // = 1/sigma
  /**
   * Filled by initAlgorithm; it sets the Bessel order 0.5 - deltai and multiplies the log Ci
   * derivative terms.
   */
  protected double deltai = 0.0;

  // Computational results
  protected double Ci;
  /**
   * Powers and reciprocals of Ci and theta cached by init so the derivative methods need not
   * recompute them; they are valid only for the latest update.
   */
  protected double Ci3times = 0;
  protected double Ci5times = 0;
  protected double CiInv = 0;
  protected double CiInvSqr = 0;
  protected double CiInvSqrTheta = 0;
  protected double CiInvCube = 0;
  protected double thetaInv = 0;

  /**
   * DiInv = theta*Ci is the reciprocal of Di, and DiInvSqr = DiInv/Di = (theta*Ci)^2.
   */
  protected double Di = 0;
  protected double DiInv = 0;
  protected double DiInvSqr = 0;
  protected double dCda0 = 0;

  protected double dDda0 = 0;
  /**
   * bk is the integral for order 0.5 - deltai at Di; bk1 and bk2 enter the derivatives as its
   * first and second derivatives in Di.
   */
  protected double bk = 0, bk1 = 0, bk2 = 0;
  /**
   * Added directly into the intercept gradient and Hessian entries; a subclass that leaves them at
   * zero contributes nothing through them.
   */
  protected double sum_dAda0_delta = 0;
  protected double sum_ddAdda0_delta = 0;

  protected double sum_F = 0;
  protected double sum_dFda0 = 0;
  protected double sum_ddFdda0 = 0;

  /**
   * Stored by update2ndDerivForIntercept and reused by update2ndDerivForAlpha, so it is zero or
   * stale until that method has run.
   */
  protected double ddLdda0 = 0;

  /**
   * Must run before any compute method; the arrays are kept by reference, so the caller should not
   * change them between this call and the compute calls.
   */
  public final void update(int[] status, CCBitSet redun, double[] t1, double[] t2, double sigma, double theta,
          double gamma, int[] index, double[] values, double tolerance) {
    this.status = status;
    this.t1 = t1;
    this.t2 = t2;
    this.sigma = sigma;
    this.theta = theta;
    this.gamma = gamma;
    this.index = index;
    this.values = values;
    this.tolerance = tolerance;
    this.redun = redun;

    // After this step gamma is never below LOW_BOUND_GAMMA (0.0).
    if (this.gamma < LOW_BOUND_GAMMA) {
      this.gamma = LOW_BOUND_GAMMA;
    }
    this.beta = 1 / sigma;

    // raise tolerance to the minimum if it is smaller
    if (this.tolerance < TOLERANCE) {
      this.tolerance = TOLERANCE;
    }

    // A theta of 0 would make thetaInv infinite in init, so the already floored tolerance replaces
    // it; negative theta passes through unchanged.
    if (this.theta == 0) {
      this.theta = this.tolerance;
    }

    // initAlgorithm accumulates with +=, so without this reset a second update would add onto the
    // totals of the first.
    deltai = Ci = Ci3times = Ci5times = CiInv = CiInvSqr = CiInvSqrTheta = CiInvCube = thetaInv =

            Di = DiInv = DiInvSqr = dCda0 =

            dDda0 = bk = bk1 = bk2 = sum_dAda0_delta = sum_ddAdda0_delta =

                    sum_F = sum_dFda0 = sum_ddFdda0 =

                            ddLdda0 = 0;

    init();
  }

  /**
   * Order matters: initAlgorithm must fill deltai and the sums before Ci is formed. Example: theta
   * = 0.5 and sum_F = -1 give 1 - 2*0.5*(-1) = 2, so Ci = 2^-0.5 ≈ 0.7071, CiInv ≈ 1.4142, Di ≈
   * 2.828 and DiInv ≈ 0.3536. A negative base makes Ci NaN, and a zero base makes it infinite.
   */
  private void init() {
    // implemented in derived class
    initAlgorithm();

    Ci = Math.pow(1 - 2 * theta * sum_F, -0.5);
    thetaInv = 1 / theta;

    Ci3times = Ci * Ci * Ci;
    Ci5times = Ci3times * Ci * Ci;
    CiInv = 1 / Ci;
    CiInvSqr = CiInv / Ci;
    CiInvCube = CiInvSqr / Ci;
    CiInvSqrTheta = CiInvSqr * thetaInv;

    Di = thetaInv * CiInv;
    DiInv = theta * Ci;
    DiInvSqr = DiInv / Di;

    // dCi/dsum_F = theta*Ci^3, multiplied by sum_dFda0; dDi/dCi = -1/(theta*Ci^2) then gives
    // dDda0.
    dCda0 = theta * sum_dFda0 * Ci3times;
    dDda0 = -CiInvSqrTheta * dCda0;

    // Compute the Bessel function and its derivatives
    double est = 5.0;
    NumIntegrationInfBound numIntegInfinite = new NumIntegrationInfBound();
    numIntegInfinite.setFunction(new FuncBesselK(0.5 - deltai, Di));
    bk = numIntegInfinite.estimate(0.0, est);
    if (Double.isNaN(bk)) {
      bk = numIntegInfinite.getLastIntegral();
      log.warn("bessel k has value with error " + numIntegInfinite.getEstError());
    }
    numIntegInfinite.setFunction(new FuncBesselK1(0.5 - deltai, Di));
    bk1 = numIntegInfinite.estimate(0.0, est);
    if (Double.isNaN(bk1)) {
      bk1 = numIntegInfinite.getLastIntegral();
      log.warn("bessel k1 has value with error " + numIntegInfinite.getEstError());
    }
    numIntegInfinite.setFunction(new FuncBesselK2(0.5 - deltai, Di));
    bk2 = numIntegInfinite.estimate(0.0, est);
    if (Double.isNaN(bk2)) {
      bk2 = numIntegInfinite.getLastIntegral();
      log.warn("bessel k2 has value with error " + numIntegInfinite.getEstError());
    }
  }

  abstract void initAlgorithm();

  abstract double getGValue(double time);

  abstract double getSValue(double time);

  abstract double getHValue(double time);

  /**
   * B holds Di, 0.5*log(2/pi) + 0.5*log(Di) (because log(DiInv) = -log(Di)) and log(bk), with a
   * zero bk replaced by tolerance. Each observation adds status[j]*(log H(t2[j]) + log Ci), so
   * status 0 adds nothing, and a zero H is replaced by tolerance.
   */
  public double computeLL() {
    double B = Di + 0.5 * (Math.log(2 / Math.PI) - Math.log(DiInv)) + Math.log(bk == 0 ? tolerance : bk);
    double sum_tmp = 0;
    double h = 0.0;
    double logC = Math.log(Ci);
    for (int j = 0; j < t2.length; j++) {
      h = getHValue(t2[j]);
      if (h == 0) {
        h = tolerance;
      }
      sum_tmp += ((double) status[j]) * (Math.log(h) + logC);
    }
    // Example: theta = 0.5 and CiInv = 1.4142 give thetaInv*(1 - CiInv) = 2*(-0.4142) = -0.8284.
    double lnL = thetaInv * (1.0 - CiInv) + B + sum_tmp;
    return lnL;
  }

  /**
   * Adds into gradient: slot 0 is the intercept, slot index[i] is each coefficient, and the last
   * slot is omega. The caller must zero the array first to get a fresh gradient.
   */
  public final void computeGradient(double[] gradient) {
    // Update the derivatives w.r.t. intercept
    update1stDerivForIntercept(gradient);

    // Update the 1st derivatives w.r.t. the ith coefficient
    update1stDerivForAlpha(gradient);

    // Update the 1st derivatives w.r.t. thetai
    update1stDerivForTau(gradient);

    /*
     * Update the 1st derivatives with respect to omega
     */
    update1stDerivForOmega(gradient);
  }

  /**
   * Adds into the packed lower triangle, where entry (r, c) with c <= r sits at r*(r+1)/2 + c. The
   * intercept step must come before the coefficient step because update2ndDerivForAlpha reuses the
   * ddLdda0 that it stores.
   */
  public final void computeHessian(DenseSymMatrix hessian) {
    // Update the 2nd derivatives for intercept
    update2ndDerivForIntercept(hessian);

    // Update the 2nd derivatives for the intercept and the coefficients
    update2ndDerivForInterceptAndAlpha(hessian);

    // Update the 2nd derivatives for the intercept and thetai
    update2ndDerivForInterceptAndTau(hessian);

    // Update the 2nd derivatives for the intercept and omega
    update2ndDerivForInterceptAndOmega(hessian);

    // Update the 2nd derivatives for the coefficients
    update2ndDerivForAlpha(hessian);

    // Update the 2nd derivatives for the coefficients and thetai
    update2ndDerivForAlphaAndTau(hessian);

    // Update the 2nd derivatives for the coefficients and omega
    update2ndDerivForAlphaAndOmega(hessian);

    // Update the 2nd derivatives for thetai
    update2ndDerivForTau(hessian);

    // Update the 2nd derivatives for thetai and omega
    update2ndDerivForTauAndOmega(hessian);

    // Update the 2nd derivatives for omega
    update2ndDerivForOmega(hessian);
  }

  protected void update1stDerivForIntercept(double[] gradient) {
    // 0.5*DiInv*dDda0 is the derivative of 0.5*log(Di), and bk1*dDda0/bk is the chain rule on
    // log(bk); deltai*CiInv*dCda0 differentiates deltai*log Ci.
    double dBda0 = 0.5 * DiInv * dDda0 + bk1 * dDda0 / bk;
    gradient[0] += dBda0 + sum_dAda0_delta + deltai * (CiInv * dCda0);
  }

  /**
   * Each coefficient's derivative is the intercept chain scaled by values[i]: sum_dFda0*values[i]
   * feeds the same Ci and Di formulas.
   */
  protected void update1stDerivForAlpha(double[] gradient) {
    for (int i = 1; i < index.length; i++) {
      double sum_dFdak = sum_dFda0 * values[i];
      double dCdak = theta * sum_dFdak * Ci3times;
      double dDdak = -thetaInv * CiInvSqr * dCdak;
      double dBdak = 0.5 * DiInv * dDdak + bk1 * dDdak / bk;
      double sum_dAdak_delta = sum_dAda0_delta * values[i];

      gradient[index[i]] += dBdak + sum_dAdak_delta + deltai * CiInv * dCdak;
    }
  }

  protected void update1stDerivForTau(double[] gradient) {
    // do nothing here.
  }

  protected void update1stDerivForOmega(double[] gradient) {
    // theta*sum_F*Ci^3 equals theta*dCi/dtheta. Di depends on theta both directly and through Ci,
    // which gives the (Ci + dCdomega) factor. The result goes into the last gradient slot.
    double dCdomega = theta * sum_F * Ci3times;
    double dDdomega = -thetaInv * CiInvSqr * (Ci + dCdomega);
    double dBdomega = -thetaInv + 0.5 * DiInv * dDdomega + bk1 * dDdomega / bk;
    gradient[gradient.length - 1] += dBdomega + deltai * CiInv * dCdomega;
  }

  protected void update2ndDerivForIntercept(DenseSymMatrix hessian) {
    // ddCdda0 differentiates theta*sum_dFda0*Ci^3 again, and ddDdda0 differentiates
    // -dCda0/(theta*Ci^2); the total is kept in ddLdda0 and then added at packed entry (0, 0).
    double ddCdda0 = theta * (sum_ddFdda0 * Ci3times + 3 * theta * sum_dFda0 * sum_dFda0 * Ci5times);
    double ddDdda0 = thetaInv * (2 * CiInvCube * Math.pow(dCda0, 2) - CiInvSqr * ddCdda0);
    double compInvSqr = 0.5 * (-DiInvSqr * Math.pow(dDda0, 2) + DiInv * ddDdda0) + getBesselPart(Math.pow(dDda0, 2), ddDdda0);
    ddLdda0 = compInvSqr + deltai * (-CiInvSqr * dCda0 * dCda0 + CiInv * ddCdda0) + sum_ddAdda0_delta;
    hessian.getMatrix()[0] += ddLdda0;
  }

  protected void update2ndDerivForInterceptAndAlpha(DenseSymMatrix hessian) {
    double[] matrix = hessian.getMatrix();

    for (int i = 1; i < index.length; i++) {
      double sum_dFdak = sum_dFda0 * values[i];
      double dCdak = theta * sum_dFdak * Ci3times;
      double sum_ddFda0dak = sum_ddFdda0 * values[i];
      double ddCda0dak = theta * (sum_ddFda0dak * Ci3times + 3 * theta * sum_dFda0 * sum_dFdak * Ci5times);
      double dDdak = -thetaInv * Math.pow(CiInv, 2) * dCdak;
      double ddDda0dak = 2 * thetaInv * CiInvCube * dCda0 * dCdak - thetaInv * CiInvSqr * ddCda0dak;
      double ddBda0dak = 0.5 * (-DiInvSqr * dDda0 * dDdak + DiInv * ddDda0dak) + getBesselPart(dDda0 * dDdak, ddDda0dak);
      // Entry (index[i], 0) sits at offset index[i]*(index[i]+1)/2; for example, index[i] = 3
      // gives 6.
      matrix[index[i] * (index[i] + 1) / 2] += ddBda0dak + deltai * (CiInv * ddCda0dak - Math.pow(CiInv, 2) * dCda0 * dCdak) + sum_ddAdda0_delta * values[i];
    }
  }

  protected void update2ndDerivForInterceptAndTau(DenseSymMatrix hessian) {
    // do nothing here
  }

  protected void update2ndDerivForInterceptAndOmega(DenseSymMatrix hessian) {
    double dCdomega = theta * sum_F * Ci3times;
    double ddCda0domega = sum_dFda0 * (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);
    double ddDda0domega = dCda0 * (thetaInv * Math.pow(CiInv, 2) + 2 * thetaInv * Math.pow(CiInv, 3) * dCdomega)
            - thetaInv * Math.pow(CiInv, 2) * ddCda0domega;
    double dDdomega = -thetaInv * Math.pow(CiInv, 2) * (Ci + dCdomega);
    double ddBda0domega = 0.5 * (DiInv * ddDda0domega - Math.pow(DiInv, 2) * dDda0 * dDdomega) + getBesselPart(dDda0 * dDdomega, ddDda0domega);

    // Entry (n-1, 0) of an n-row matrix sits at offset (n-1)*n/2; for n = 4 that is 6.
    int pos = (hessian.getNRows() - 1) * hessian.getNRows() / 2;
    hessian.getMatrix()[pos] += ddBda0domega + deltai * (CiInv * ddCda0domega - Math.pow(CiInv, 2) * dCda0 * dCdomega);
  }

  /**
   * Entry (index[i1], index[i2]) receives ddLdda0*values[i1]*values[i2]. For the offset to stay in
   * row index[i1], index[i2] must not exceed index[i1] for i2 <= i1.
   */
  protected void update2ndDerivForAlpha(DenseSymMatrix hessian) {
    double[] matrix = hessian.getMatrix();
    for (int i1 = 1; i1 < index.length; i1++) {
      int iRow = index[i1];
      int iFst = (iRow * (iRow + 1)) / 2;
      for (int i2 = 1; i2 <= i1; i2++) {
        int iCol = index[i2];
        matrix[iFst + iCol] += ddLdda0 * values[i1] * values[i2];
      }
    }
  }

  protected void update2ndDerivForAlphaAndTau(DenseSymMatrix hessian) {
    // do nothing here.
  }

  protected void update2ndDerivForAlphaAndOmega(DenseSymMatrix hessian) {
    double dCdomega, dCdak, ddCdakdomega, dDdomega, dDdak, ddDdakdomega, ddBdakdomega;

    int length = hessian.getNRows();
    double[] matrix = hessian.getMatrix();

    for (int i = 1; i < index.length; i++) {
      double sum_dFdak = sum_dFda0 * values[i];
      dCdak = theta * sum_dFdak * Ci3times;
      dDdak = -thetaInv * Math.pow(CiInv, 2) * dCdak;

      dCdomega = theta * sum_F * Ci3times;
      dDdomega = -thetaInv * Math.pow(CiInv, 2) * (Ci + dCdomega);
      ddCdakdomega = sum_dFdak * (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);
      ddDdakdomega = dCdak * (thetaInv * Math.pow(CiInv, 2) + 2 * thetaInv * Math.pow(CiInv, 3) * dCdomega)
              - thetaInv * Math.pow(CiInv, 2) * ddCdakdomega;
      ddBdakdomega = 0.5 * (DiInv * ddDdakdomega - Math.pow(DiInv, 2) * dDdak * dDdomega) + getBesselPart(dDdak * dDdomega, ddDdakdomega);
      // Entry (n-1, index[i]) sits at offset (n-1)*n/2 + index[i]. dCdomega and dDdomega do not
      // depend on i and are recomputed on each pass.
      matrix[(length - 1) * length / 2 + index[i]] += ddBdakdomega + deltai * (CiInv * ddCdakdomega - Math.pow(CiInv, 2) * dCdak * dCdomega);
    }
  }

  protected void update2ndDerivForTau(DenseSymMatrix hessian) {
    // do nothing here.
  }

  protected void update2ndDerivForTauAndOmega(DenseSymMatrix hessian) {
    // do nothing here.
  }

  protected void update2ndDerivForOmega(DenseSymMatrix hessian) {
    // Entry (n-1, n-1) is the final element only when the array holds exactly n*(n+1)/2 values.
    int pos = hessian.getMatrix().length - 1;

    double dCdomega = theta * sum_F * Ci3times;
    double dDdomega = -thetaInv * Math.pow(CiInv, 2) * (Ci + dCdomega);
    double ddCddomega = sum_F * (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);
    // Applies theta*d/dtheta again to dDdomega; the product rule on (Ci + dCdomega) yields both
    // terms.
    double ddDddomega = (thetaInv * CiInvSqr + 2 * thetaInv * Math.pow(CiInv, 3) * dCdomega) * (Ci + dCdomega) - thetaInv * CiInvSqr * (dCdomega + ddCddomega);
    double ddBddomega = 0.5 * (DiInv * ddDddomega - DiInvSqr * Math.pow(dDdomega, 2)) + getBesselPart(Math.pow(dDdomega, 2), ddDddomega);
    // thetaInv is theta*d/dtheta of the -thetaInv term in update1stDerivForOmega.
    hessian.getMatrix()[pos] += thetaInv + ddBddomega + deltai * (CiInv * ddCddomega - CiInvSqr * Math.pow(dCdomega, 2));
  }

  /**
   * Second-derivative contribution of log(bk), given the product of first derivatives (val0) and the second
   * derivative (val1) of its argument.
   */
  protected double getBesselPart(double val0, double val1) {
    // Second derivative of log(bk) through Di. Example: bk = 2, bk1 = 1, bk2 = 3, val0 = 1 and
    // val1 = 0 give 3/2 - (1/2)^2 = 1.25.
    return (bk2 * val0 + bk1 * val1) / bk - Math.pow(bk1 / bk, 2) * val0;
  }

  /**
   * coerces the param value.
   * 
   * @return 0.0 here; subclasses may override it.
   */
  protected double coerceValue() {
    return 0.0; // has no effects.
  }

}
