/*
 * Adds log-normal survival terms to the inverse-Gaussian model it extends: a survival function S,
 * a hazard H, and gradient and packed-Hessian contributions for the intercept, the covariate
 * coefficients, tau and omega. initAlgorithm walks the time array t2 once and fills inherited and
 * local sums of log-S derivatives, plus event-only A terms for records whose status is 1. The
 * update methods combine those sums with inherited values such as theta, Ci, Di and bk, and add
 * the results into the caller's gradient array and DenseSymMatrix. The intercept sits at 0,
 * covariates at index[i], tau second to last and omega last, and initAlgorithm must run before any
 * update method.
 */
package com.qualara.ac.paramregresmodel.accumstats.rltmodel;

import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.math.matrix.DenseSymMatrix;

/**
 * For Inverse Gaussian-LogNormal model.
 */
public class RLTInverseGaussianLogNormal extends RLTInverseGaussian {

  /**
   * Tau derivatives of the log-survival term; after initAlgorithm each holds the last record's
   * value, because the loop adds differences.
   */
  private double sum_dFdtau = 0;
  private double sum_ddFda0dtau = 0;
  private double sum_ddFddtau = 0;

  /**
   * Tau derivatives of the A term, summed only over records with status 1.
   */
  private double sum_dAdtau_delta = 0;
  private double sum_ddAddtau_delta = 0;
  private double sum_ddAda0dtau_delta = 0;

  /**
   * Initialization. Prepare sums needed for the second-order derivatives to
   * save computations.
   */
  @Override
  void initAlgorithm() {
    // The local sums are zeroed so that a repeated call starts from nothing.
    sum_dFdtau = 0;
    sum_ddFda0dtau = 0;
    sum_ddFddtau = 0;

    sum_dAdtau_delta = 0;
    sum_ddAddtau_delta = 0;
    sum_ddAda0dtau_delta = 0;

    // The previous record's values, used to add each F sum as a difference.
    double pre_dPda0 = 0;
    double pre_dPdtau = 0;
    double pre_ddPdda0 = 0;
    double pre_ddPda0dtau = 0;
    double pre_ddPddtau = 0;
    double pre_p = 0;

    for (int i = 0; i < t2.length; i++) {

      // deltai counts events when status holds only 0 or 1.
      deltai += status[i];

      double end = t2[i];
      double epsilon = 0;
      // A zero time has no logarithm, so epsilon takes tolerance instead.
      if (end == 0) {
        epsilon = tolerance;
      } else {
        epsilon = beta * (Math.log(end) - gamma);
      }

      // Dividing by sqrt(2π) below turns this into the standard normal density at epsilon.
      double base_molecule = Math.exp(-epsilon * epsilon / 2);

      double dSda0 = beta * base_molecule / Math.sqrt(2 * Math.PI);
      double dSdtau = epsilon * base_molecule / Math.sqrt(2 * Math.PI);
      double sValue = getSValue(end);
      // Each log-S derivative is the S derivative over S, and each second derivative uses the
      // quotient rule, S''/S minus the product of first-derivative ratios.
      double dPdtau = dSdtau / sValue;
      double dPda0 = dSda0 / sValue;

      double ddSdda0 = beta * beta * epsilon * base_molecule / Math.sqrt(2 * Math.PI);
      double ddPdda0 = ddSdda0 / sValue - Math.pow(dSda0 / sValue, 2);

      double ddSda0dtau =
          beta * (epsilon * epsilon - 1.0) * base_molecule / Math.sqrt(2 * Math.PI);
      double ddPda0dtau = ddSda0dtau / sValue - dSda0 * dSdtau / Math.pow(sValue, 2);

      double ddSddtau =
          epsilon * (epsilon * epsilon - 1.0) * base_molecule / Math.sqrt(2 * Math.PI);
      double ddPddtau = ddSddtau / sValue - Math.pow(dSdtau / sValue, 2);

      // Adding the difference from the previous record leaves each sum at the current record's
      // value, so values 0.2, 0.5, 0.9 give 0.2, then 0.5, then 0.9.
      if (i != 0) {
        sum_dFdtau += dPdtau - pre_dPdtau;
        sum_dFda0 += dPda0 - pre_dPda0;
        sum_ddFdda0 += ddPdda0 - pre_ddPdda0;
        sum_ddFda0dtau += ddPda0dtau - pre_ddPda0dtau;
        sum_ddFddtau += ddPddtau - pre_ddPddtau;
        sum_F += Math.log(sValue) - pre_p;
      } else {
        sum_dFdtau = dPdtau;
        sum_ddFdda0 = ddPdda0;
        sum_dFda0 = dPda0;
        sum_ddFda0dtau = ddPda0dtau;
        sum_ddFddtau = ddPddtau;
        sum_F = Math.log(sValue);
      }

      pre_dPda0 = dPda0;
      pre_dPdtau = dPdtau;
      pre_ddPdda0 = ddPdda0;
      pre_ddPda0dtau = ddPda0dtau;
      pre_ddPddtau = ddPddtau;
      pre_p = Math.log(sValue);

      // Only event records add to the A sums.
      if (status[i] == 1) {

        // A
        double base_denominator = Math.sqrt(2 * Math.PI) - PRMUtility.FuncFai(epsilon);
        // A zero denominator becomes tolerance so that base_molecule/base_denominator, the ratio
        // used in every A term below, stays finite.
        if (base_denominator == 0) {
          base_denominator = tolerance;
        }
        sum_dAda0_delta += beta * (epsilon - base_molecule / base_denominator);
        sum_dAdtau_delta +=
            Math.pow(epsilon, 2.0) - 1.0 - epsilon * base_molecule / base_denominator;
        sum_ddAdda0_delta += -Math.pow(beta, 2.0) * (1 + epsilon * base_molecule / base_denominator
            - Math.pow(base_molecule / base_denominator, 2.0));
        sum_ddAda0dtau_delta += -beta
            * (2 * epsilon + base_molecule * (Math.pow(epsilon, 2.0) - 1.0) / base_denominator
                - epsilon * Math.pow(base_molecule / base_denominator, 2.0));
        sum_ddAddtau_delta += -(2 * epsilon * epsilon
            + base_molecule * epsilon * (epsilon * epsilon - 1.0) / base_denominator
            - epsilon * epsilon * Math.pow(base_molecule / base_denominator, 2.0));

      }
    }
  }

  @Override
  double getGValue(double time) {
    // Returns 0 for every time, so any G term adds nothing for this model.
    return 0;
  }

  /**
   * Get the S value for this model
   */
  @Override
  double getSValue(double time) {
    // For times at or below zero, tolerance replaces the logarithm.
    double val = tolerance;
    if (time > 0) {
      val = Math.log(time);
    }
    val = (val - gamma) / sigma;
    val = PRMUtility.FuncFai(val) / Math.sqrt(2.0 * Math.PI);
    // A ratio of exactly 1 would give a survival of 0, so tolerance is returned to keep log(S) in
    // sum_F and the divisions by S finite.
    if (val == 1.0) return tolerance;
    return 1.0 - val;
  }

  @Override
  double getHValue(double time) {
    // A zero time gives a zero hazard and avoids dividing by time.
    if (time == 0) return 0;
    double val = tolerance;
    if (time > 0) {
      val = Math.log(time);
    }
    val = (val - gamma) / sigma;
    double base = (PRMUtility.FuncFai(val) / PRMUtility.SQRT_2PI);
    // The hazard is the density exp(-z²/2)/(time·sigma·sqrt(2π)) divided by the survival 1 - base,
    // with tolerance taking the place of a zero survival.
    if (base == 1) return (Math.exp(-0.5 * Math.pow(val, 2)) / time / sigma / Math.sqrt(2.0 * Math.PI)) / tolerance;
    return (Math.exp(-0.5 * Math.pow(val, 2)) / time / sigma / Math.sqrt(2.0 * Math.PI)) / (1 - base);
  }
  
  @Override
  protected void update1stDerivForIntercept(double[] gradient) {
    // dDda0 and dCda0 are inherited, and the B derivative combines half of dD/D with the
    // bk1/bk-weighted dD.
    double dBda0 = 0.5 * DiInv * dDda0 + bk1 * dDda0 / bk;
    gradient[0] += (dBda0 + sum_dAda0_delta + deltai * (CiInv * dCda0));
  }

  @Override
  protected void update1stDerivForAlpha(double[] gradient) {
    // Index 0 is the intercept, so covariates start at 1, and each covariate term is the
    // intercept's F or A sum scaled by values[i], written to gradient[index[i]].
    for (int i = 1; i < index.length; i++) {
      double sum_dFdak = sum_dFda0 * values[i];
      double dCdak = theta * sum_dFdak * Ci3times;
      double dDdak = -thetaInv * CiInvSqr * dCdak;
      double dBdak = 0.5 * DiInv * dDdak + bk1 * dDdak / bk;
      gradient[index[i]] += (dBdak + sum_dAda0_delta * values[i] + deltai * CiInv * dCdak);
    }
  }

  @Override
  protected void update1stDerivForTau(double[] gradient) {
    double dCdtau = theta * sum_dFdtau * Ci3times;
    double dDdtau = -thetaInv * CiInvSqr * dCdtau;
    double dBdtau = 0.5 * DiInv * dDdtau + bk1 * dDdtau / bk;
    // Tau sits second to last in the gradient and omega last.
    gradient[gradient.length - 2] += (dBdtau + sum_dAdtau_delta + deltai * CiInv * dCdtau);
  }

  @Override
  protected void update1stDerivForOmega(double[] gradient) {
    double dCdomega = theta * sum_F * Ci3times;
    // Unlike the other parameters, the D derivative for omega includes Ci itself besides dCdomega,
    // and the B derivative adds -thetaInv.
    double dDdomega = -thetaInv * CiInvSqr * (Ci + dCdomega);
    double dBdomega = -thetaInv + 0.5 * DiInv * dDdomega + bk1 * dDdomega / bk;
    gradient[gradient.length - 1] += (dBdomega + deltai * CiInv * dCdomega);
  }

  @Override
  protected void update2ndDerivForIntercept(DenseSymMatrix hessian) {
    double ddCdda0 =
        theta * (sum_ddFdda0 * Ci3times + 3 * theta * sum_dFda0 * sum_dFda0 * Ci5times);
    double ddDdda0 = thetaInv * (2 * CiInvCube * Math.pow(dCda0, 2.0) - CiInvSqr * ddCdda0);
    // Kept in ddLdda0 because update2ndDerivForAlpha reuses it, so this method has to run first.
    this.ddLdda0 = 0.5 * (-DiInvSqr * Math.pow(dDda0, 2.0) + DiInv * ddDdda0)
        + getBesselPart(Math.pow(dDda0, 2.0), ddDdda0)
        + deltai * (-CiInvSqr * dCda0 * dCda0 + CiInv * ddCdda0) + sum_ddAdda0_delta;
    hessian.getMatrix()[0] += this.ddLdda0;
  }

  @Override
  protected void update2ndDerivForInterceptAndAlpha(DenseSymMatrix hessian) {
    double[] matrix = hessian.getMatrix();
    for (int i = 1; i < index.length; i++) {
      double sum_dFdak = sum_dFda0 * values[i];
      double dCdak = theta * sum_dFdak * Ci3times;
      double sum_ddFda0dak = sum_ddFdda0 * values[i];
      double ddCda0dak =
          theta * (sum_ddFda0dak * Ci3times + 3 * theta * sum_dFda0 * sum_dFdak * Ci5times);
      double dDdak = -thetaInv * Math.pow(CiInv, 2.0) * dCdak;
      double ddDda0dak = 2 * thetaInv * CiInvCube * dCda0 * dCdak
          - thetaInv * CiInvSqr * ddCda0dak;
      double ddBda0dak = 0.5 * (-DiInvSqr * dDda0 * dDdak + DiInv * ddDda0dak)
          + getBesselPart(dDda0 * dDdak, ddDda0dak);
      // Packed lower-triangle storage puts row r, column c at r(r+1)/2 + c, so column 0 of row
      // index[i] is at index[i](index[i]+1)/2, for example 6 for row 3.
      matrix[index[i] * (index[i] + 1) / 2] +=
          ddBda0dak + deltai * (CiInv * ddCda0dak - Math.pow(CiInv, 2.0) * dCda0 * dCdak)
              + sum_ddAdda0_delta * values[i];
    }
  }

  @Override
  protected void update2ndDerivForInterceptAndTau(DenseSymMatrix hessian) {
    double dCdtau = theta * sum_dFdtau * Ci3times;
    double ddCda0dtau =
        theta * (sum_ddFda0dtau * Ci3times + 3 * theta * sum_dFda0 * sum_dFdtau * Ci5times);
    double ddDda0dtau =
        2 * thetaInv * Math.pow(CiInv, 3.0) * dCda0 * dCdtau
            - thetaInv * Math.pow(CiInv, 2.0) * ddCda0dtau;
    double dDdtau = -thetaInv * Math.pow(CiInv, 2.0) * dCdtau;
    double ddBda0dtau = 0.5 * (DiInv * ddDda0dtau - Math.pow(DiInv, 2.0) * dDda0 * dDdtau)
        + getBesselPart(dDda0 * dDdtau, ddDda0dtau);
    // Row n-2 (tau), column 0, so for n = 5 rows pos = 3·4/2 = 6.
    int pos = (hessian.getNRows() - 2) * (hessian.getNRows() - 1) / 2;
    hessian.getMatrix()[pos] +=
        ddBda0dtau + deltai * (CiInv * ddCda0dtau - Math.pow(CiInv, 2.0) * dCda0 * dCdtau)
            + sum_ddAda0dtau_delta;
  }

  @Override
  protected void update2ndDerivForInterceptAndOmega(DenseSymMatrix hessian) {
    double dCdomega = theta * sum_F * Ci3times;
    // The mixed C derivative with omega factors out sum_dFda0, and the covariate-omega and
    // tau-omega methods below follow the same pattern.
    double ddCda0domega = sum_dFda0 * (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);
    double ddDda0domega =
        dCda0 * (thetaInv * Math.pow(CiInv, 2.0) + 2.0 * thetaInv * Math.pow(CiInv, 3.0) * dCdomega)
            - thetaInv * Math.pow(CiInv, 2.0) * ddCda0domega;
    double dDdomega = -thetaInv * Math.pow(CiInv, 2.0) * (Ci + dCdomega);
    double ddBda0domega = 0.5 * (DiInv * ddDda0domega - Math.pow(DiInv, 2.0) * dDda0 * dDdomega)
        + getBesselPart(dDda0 * dDdomega, ddDda0domega);
    // Row n-1 (omega), column 0, so for n = 5 pos = 4·5/2 = 10.
    int pos = (hessian.getNRows() - 1) * hessian.getNRows() / 2;
    hessian.getMatrix()[pos] += ddBda0domega
        + deltai * (CiInv * ddCda0domega - Math.pow(CiInv, 2.0) * dCda0 * dCdomega);
  }

  @Override
  protected void update2ndDerivForAlpha(DenseSymMatrix hessian) {
    double[] matrix = hessian.getMatrix();
    for (int i = 1; i < index.length; i++) {
      int iRow = index[i];
      int iFst = iRow * (iRow + 1) / 2;
      // j runs only up to i to fill the lower triangle, which needs index[j] ≤ index[i] so that
      // the column never passes the row.
      for (int j = 1; j <= i; j++) {
        int iCol = index[j];
        // Each covariate pair reuses the intercept second derivative, scaled by both covariate
        // values.
        matrix[iFst + iCol] += ddLdda0 * values[i] * values[j];
      }

    }
  }

  @Override
  protected void update2ndDerivForAlphaAndTau(DenseSymMatrix hessian) {
    int length = hessian.getNRows();
    double[] matrix = hessian.getMatrix();
    for (int i = 1; i < index.length; i++) {
      double sum_dFdak = sum_dFda0 * values[i];
      double dCdak = theta * sum_dFdak * Ci3times;
      double dCdtau = theta * sum_dFdtau * Ci3times;
      double sum_ddFdakdtau = sum_ddFda0dtau * values[i];
      double ddCdakdtau =
          theta * (sum_ddFdakdtau * Ci3times + 3 * theta * sum_dFdak * sum_dFdtau * Ci5times);
      double ddDdakdtau = 2 * thetaInv * Math.pow(CiInv, 3.0) * dCdak * dCdtau
          - thetaInv * Math.pow(CiInv, 2.0) * ddCdakdtau;
      double dDdak = -thetaInv * Math.pow(CiInv, 2.0) * dCdak;
      double dDdtau = -thetaInv * Math.pow(CiInv, 2.0) * dCdtau;
      double ddBdakdtau = 0.5 * (DiInv * ddDdakdtau - Math.pow(DiInv, 2.0) * dDdak * dDdtau)
          + getBesselPart(dDdak * dDdtau, ddDdakdtau);
      // Row n-2 (tau), column index[i].
      matrix[(length - 2) * (length - 1) / 2 + index[i]] +=
          ddBdakdtau + deltai * (CiInv * ddCdakdtau - Math.pow(CiInv, 2.0) * dCdak * dCdtau)
              + sum_ddAda0dtau_delta * values[i];
    }
  }

  @Override
  protected void update2ndDerivForAlphaAndOmega(DenseSymMatrix hessian) {
    int length = hessian.getNRows();
    double[] matrix = hessian.getMatrix();
    for (int i = 1; i < index.length; i++) {
      double sum_dFdak = sum_dFda0 * values[i];
      double dCdak = theta * sum_dFdak * Ci3times;
      double dDdak = -thetaInv * Math.pow(CiInv, 2.0) * dCdak;
      double dCdomega = theta * sum_F * Ci3times;
      double dDdomega = -thetaInv * Math.pow(CiInv, 2.0) * (Ci + dCdomega);
      double ddCdakdomega = sum_dFdak * (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);
      double ddDdakdomega = dCdak
          * (thetaInv * Math.pow(CiInv, 2.0) + 2.0 * thetaInv * Math.pow(CiInv, 3.0) * dCdomega)
          - thetaInv * Math.pow(CiInv, 2.0) * ddCdakdomega;
      double ddBdakdomega = 0.5 * (DiInv * ddDdakdomega - Math.pow(DiInv, 2.0) * dDdak * dDdomega)
          + getBesselPart(dDdak * dDdomega, ddDdakdomega);
      // Row n-1 (omega), column index[i].
      matrix[(length - 1) * length / 2 + index[i]] +=
          ddBdakdomega + deltai * (CiInv * ddCdakdomega - Math.pow(CiInv, 2.0) * dCdak * dCdomega);
    }
  }

  @Override
  protected void update2ndDerivForTau(DenseSymMatrix hessian) {
    double dCdtau = theta * sum_dFdtau * Ci3times;
    double ddCddtau =
        theta * (sum_ddFddtau * Ci3times + 3 * theta * Math.pow(sum_dFdtau, 2.0) * Ci5times);
    double ddDddtau = 2 * thetaInv * Math.pow(CiInv, 3.0) * Math.pow(dCdtau, 2.0)
        - thetaInv * Math.pow(CiInv, 2.0) * ddCddtau;
    double dDdtau = -thetaInv * Math.pow(CiInv, 2.0) * dCdtau;
    double ddBddtau = 0.5 * (DiInv * ddDddtau - DiInvSqr * Math.pow(dDdtau, 2.0))
        + getBesselPart(Math.pow(dDdtau, 2.0), ddDddtau);
    // This is the diagonal of row n-2: the packed array has n(n+1)/2 entries, so length - n - 1
    // equals (n-2)(n-1)/2 + n-2, and for n = 4 pos = 10 - 4 - 1 = 5.
    int pos = hessian.getMatrix().length - hessian.getNRows() - 1;
    hessian.getMatrix()[pos] +=
        ddBddtau + deltai * (CiInv * ddCddtau - CiInvSqr * Math.pow(dCdtau, 2.0))
            + sum_ddAddtau_delta;
  }

  @Override
  protected void update2ndDerivForTauAndOmega(DenseSymMatrix hessian) {
    // Row n-1, column n-2, the second-to-last packed entry.
    int pos = hessian.getMatrix().length - 2;
    double dCdtau = theta * sum_dFdtau * Ci3times;
    double dDdtau = -thetaInv * Math.pow(CiInv, 2.0) * dCdtau;
    double dCdomega = theta * sum_F * Ci3times;
    double dDdomega = -thetaInv * Math.pow(CiInv, 2.0) * (Ci + dCdomega);
    double ddCdtaudomega = sum_dFdtau * (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);
    double ddDdtaudomega =
        (thetaInv * CiInvSqr + 2.0 * thetaInv * Math.pow(CiInv, 3.0) * dCdomega) * dCdtau
            - thetaInv * CiInvSqr * ddCdtaudomega;
    double ddBdtaudomega = 0.5 * (DiInv * ddDdtaudomega - DiInvSqr * dDdtau * dDdomega)
        + getBesselPart(dDdtau * dDdomega, ddDdtaudomega);
    hessian.getMatrix()[pos] +=
        ddBdtaudomega + deltai * (CiInv * ddCdtaudomega - CiInvSqr * dCdtau * dCdomega);
  }

  @Override
  protected void update2ndDerivForOmega(DenseSymMatrix hessian) {
    // The last packed entry is the omega diagonal.
    int pos = hessian.getMatrix().length - 1;
    double dCdomega = theta * sum_F * Ci3times;
    double dDdomega = -thetaInv * Math.pow(CiInv, 2.0) * (Ci + dCdomega);
    double ddCddomega = sum_F * (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);
    // The Ci + dCdomega factor from dDdomega comes back here, and its own derivative is dCdomega +
    // ddCddomega.
    double ddDddomega =
        (thetaInv * CiInvSqr + 2.0 * thetaInv * Math.pow(CiInv, 3.0) * dCdomega) * (Ci + dCdomega)
            - thetaInv * CiInvSqr * (dCdomega + ddCddomega);
    double ddBddomega = 0.5 * (DiInv * ddDddomega - DiInvSqr * Math.pow(dDdomega, 2.0))
        + getBesselPart(Math.pow(dDdomega, 2.0), ddDddomega);
    // Omega adds the constant thetaInv on top of the B term and has no A sum, as in its gradient.
    hessian.getMatrix()[pos] +=
        thetaInv + ddBddomega + deltai * (CiInv * ddCddomega - CiInvSqr * Math.pow(dCdomega, 2.0));
  }
}
