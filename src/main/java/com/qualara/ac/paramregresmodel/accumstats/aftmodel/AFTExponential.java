/*
 * Accumulates one observation's contributions to the gradient and Hessian of an exponential AFT
 * log-likelihood. Each contribution is chosen by censoring status (failure, right, left or
 * interval censored), scaled by the frequency weight and added into caller-owned arrays.
 * update1stDeriv fills the intercept slot first and then the covariate slots. update2ndDeriv turns
 * a single scalar from update2ndDerivFun into intercept, covariate and cross entries. Zero
 * denominators in the censored branches are replaced by the tolerance given to the constructor.
 */
package com.qualara.ac.paramregresmodel.accumstats.aftmodel;

import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.paramregresmodel.accumstats.AFTDistFunc;
import com.qualara.ac.paramregresmodel.base.FuncCompUtil;
import com.qualara.ac.paramregresmodel.base.FuncUpdateGradientAndHessian;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

/**
 * Class used to store functions, first and second derivatives for Exponential
 * Distribution.
 * 
 * @see
 * <blockquote>
 * 
 * <pre>
 * f(y) = lambda exp(-lambda y), S(y) = e^(-lamda y).
 * </pre>
 * 
 * </blockquote>
 */

public class AFTExponential extends AFTDistFunc {
  private double tolerance;

  public AFTExponential(double minValue, int strataOffset) {
    super(strataOffset);
    this.tolerance = minValue;
  }

  /**
   * The intercept and covariate slots receive the same per-observation factor, with the covariate
   * slots also multiplied by values[i]. The two calls touch disjoint parts of gradient, so their
   * order does not change the result.
   */
  @Override
  public void update1stDeriv(StatusType status, CCBitSet redun, int[] index,
      double[] values, double epsilon, double eta, double tau,
      double[] gradient, int strataIndex, double freq, double taui,
      double expEpsilon, double expEta, double expTaui) {
    update1stDerivForIntercept(status, epsilon, eta, tau, gradient,
            strataIndex, freq, taui, expEpsilon, expEta, expTaui);
    update1stDerivForAlpha(status, redun, index, values, epsilon, eta, tau,
            gradient, freq, taui, expEpsilon, expEta, expTaui);
  }

  /**
   * Position 0 of index/values is skipped. Covariate i lands in slot index[i] + strataOffset - 1
   * and is updated only when PRMUtility.isIn(redun, slot) holds. Every status branch and the taui
   * term use that same slot rule.
   */
  public void update1stDerivForAlpha(StatusType status, CCBitSet redun,
      int[] index, double[] values, double epsilon, double eta, double tau,
      double[] gradient, double freq, double taui, double expEpsilon,
      double expEta, double expTaui) {
    if (status == StatusType.Failure) {
      for (int i = 1; i < index.length; i++) {
        if (PRMUtility.isIn(redun,index[i] + strataOffset - 1)) {
          gradient[index[i] + strataOffset - 1] += values[i]
                  * (expEpsilon - 1.) 
                  * freq;
        }
      }
    } else if (status == StatusType.RightCensored) {
      for (int i = 1; i < index.length; i++) {
        if (PRMUtility.isIn(redun,index[i] + strataOffset - 1)) {
          gradient[index[i] + strataOffset - 1] += values[i] * expEpsilon
                  * freq;
        }
      }
    } else if (status == StatusType.LeftCensored) {
      // Left censored: denom = 1 - exp(-expEta). For example, expEta = 1 gives denom ≈ 0.632 and
      // numerator e^-1 ≈ 0.368, so about 0.582 * values[i] * freq is subtracted. denom reaches 0
      // when expEta is 0.
      double denom = 1. - Math.exp(-expEta);

      if (denom == 0.)
        denom = tolerance;

      for (int i = 1; i < index.length; i++) {
        if (PRMUtility.isIn(redun,index[i] + strataOffset - 1)) {
          gradient[index[i] + strataOffset - 1] -= values[i]
                  * FuncCompUtil.mulZeroInf(expEta, Math.exp(-expEta)) / denom * freq;
        }
      }
    } else if (status == StatusType.IntervalCensored) {
      // Interval censored: denom is 0 whenever expEta equals expEpsilon, a zero-width interval,
      // and the tolerance then stands in.
      double denom = Math.exp(-expEta) - Math.exp(-expEpsilon);

      if (denom == 0.)
        denom = tolerance;
      for (int i = 1; i < index.length; i++) {
        if (PRMUtility.isIn(redun,index[i] + strataOffset - 1)) {
          gradient[index[i] + strataOffset - 1] += values[i]
                  * (FuncCompUtil.mulZeroInf(expEta, Math.exp(-expEta)) - FuncCompUtil.mulZeroInf(
                      expEpsilon, Math.exp(-expEpsilon))) / denom
                  * freq;
        }
      }
    }
    // When taui is not missing, expTaui * values[i] * freq is subtracted from each kept covariate
    // slot, after the status branch has already run.
    if (!MissingValue.isMissing(taui)) {
      for (int i = 1; i < index.length; i++) {
        if (PRMUtility.isIn(redun,index[i] + strataOffset - 1)) {
          gradient[index[i] + strataOffset - 1] -= values[i]* expTaui
                  * freq;
        }
      }
    }
  }

  /**
   * Worked case: Failure with expEpsilon = 2 and freq = 3 adds (2 - 1) * 3 = 3 to
   * gradient[strataIndex]. RightCensored with the same inputs adds 6.
   */
  public void update1stDerivForIntercept(StatusType status, double epsilon,
      double eta, double tau, double[] gradient, int strataIndex, double freq,
      double taui, double expEpsilon, double expEta, double expTaui) {
    if (status == StatusType.Failure) {
      gradient[strataIndex] += (expEpsilon - 1.) * freq;
    } else if (status == StatusType.RightCensored) {
      gradient[strataIndex] += expEpsilon * freq;
    } else if (status == StatusType.LeftCensored) {
      double denom = 1. - Math.exp(-expEta);

      if (denom == 0.)
        denom = tolerance;
      gradient[strataIndex] -= FuncCompUtil.mulZeroInf(expEta, Math
              .exp(-expEta))
              / denom * freq;
    } else if (status == StatusType.IntervalCensored) {
      double denom = Math.exp(-expEta) - Math.exp(-expEpsilon);
      if (denom == 0.)
        denom = tolerance;

      gradient[strataIndex] += (FuncCompUtil.mulZeroInf(expEta, Math
              .exp(-expEta)) - FuncCompUtil.mulZeroInf(expEpsilon, Math
              .exp(-expEpsilon)))
              / denom * freq;
    }
    if (!MissingValue.isMissing(taui)) {
      gradient[strataIndex] -= expTaui * freq;
    }
  }

  @Override
  public void update2ndDeriv(StatusType status, CCBitSet redun, int[] index,
      double[] values, double epsilon, double eta, double tau,
      DenseSymMatrix hessian, int strataIndex, double freq, double taui,
      double expEpsilon, double expEta, double expTaui) {
    // A single scalar, the per-observation second derivative times freq, feeds all three helpers.
    // The Hessian contribution is therefore that weight spread over the intercept, covariate and
    // intercept-covariate entries.
    double weight = update2ndDerivFun(status, epsilon, eta, tau, taui,
            expEpsilon, expEta, expTaui)
            * freq;

    FuncUpdateGradientAndHessian.updateForIntercept(hessian, weight, strataIndex);
    FuncUpdateGradientAndHessian.updateForAlpha(hessian.getMatrix(), index, redun, values, weight,
            strataOffset);
    FuncUpdateGradientAndHessian.updateInterceptAndAlpha(hessian.getMatrix(), index, redun, values,
            weight, strataOffset, strataIndex);
  }

  @Override
  public double getDensityFunction(double epsilon, double expEpsilon, double tau) {
    // Equals exp(epsilon) * exp(-exp(epsilon)) when expEpsilon holds exp(epsilon). tau does not
    // enter the result.
    return Math.exp(epsilon - expEpsilon);
  }

  @Override
  public double getSurvivorFunction(double expEpsilon) {
    // For example, expEpsilon = 1 gives e^-1 ≈ 0.368.
    return Math.exp(-expEpsilon);
  }

  public double update2ndDerivFun(StatusType status, double epsilon, double eta,
      double tau, double taui, double expEpsilon, double expEta, double expTaui) {
    // Failure and RightCensored both reduce to -expEpsilon. Only the left and interval branches
    // need the tolerance guard.
    double ret = 0.;

    if (status == StatusType.Failure) {
      ret -= expEpsilon;
    } else if (status == StatusType.RightCensored) {
      ret -= expEpsilon;
    } else if (status == StatusType.LeftCensored) {
      double denom = 1. - Math.exp(-expEta);

      if (denom == 0.)
        denom = tolerance;
      // Math.expm1(-expEta) keeps precision when expEta is near 0, where 1 - exp(-expEta) would
      // lose digits. The result is divided by denom squared.
      ret -= FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(expEta, Math
              .exp(-expEta)), expEta
              + Math.expm1(-expEta))
              / (denom * denom);
    } else if (status == StatusType.IntervalCensored) {
      double denom = Math.exp(-expEta) - Math.exp(-expEpsilon), lastItem;

      if (denom == 0.)
        denom = tolerance;

      // lastItem is the squared difference of the same two terms that form the interval-censored
      // gradient numerator.
      lastItem = Math.pow(FuncCompUtil.mulZeroInf(expEta, Math.exp(-expEta))
              - FuncCompUtil.mulZeroInf(expEpsilon, Math.exp(-expEpsilon)), 2.);
      ret -= ((Math.exp(-expEta) - Math.exp(-expEpsilon)) * (-FuncCompUtil.mulZeroInf(
              FuncCompUtil.mulZeroInf(expEta, Math.exp(-expEta)), expEta - 1.)
              + FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(expEpsilon, Math.exp(-expEpsilon)),
                      expEpsilon
                      - 1.)) + lastItem)
              / (denom * denom);
    }
    // The taui term enters with the opposite sign to its subtraction in the gradient methods.
    if (!MissingValue.isMissing(taui)) {
      ret += expTaui;
    }

    return ret;
  }
}
