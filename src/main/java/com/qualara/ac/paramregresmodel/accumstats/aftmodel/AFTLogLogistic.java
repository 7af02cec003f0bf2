/*
 * Accumulates one observation's contributions to the gradient and Hessian of a log-logistic AFT
 * log-likelihood that has an intercept, covariate coefficients and a scale parameter tau. Each
 * calculate* method returns a scalar for the observation's censoring status, minus a term when
 * taui is present, multiplied by a power of tau. The update methods multiply each scalar by freq
 * and hand it to FuncUpdateGradientAndHessian, which places it by strataIndex and strataOffset.
 * update1stDeriv uses the alpha and tau first derivatives. update2ndDeriv uses the alpha-alpha,
 * alpha-tau and tau-tau second derivatives. Zero denominators are replaced by the constructor's
 * minValue.
 */
package com.qualara.ac.paramregresmodel.accumstats.aftmodel;

import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.paramregresmodel.accumstats.AFTDistFunc;
import com.qualara.ac.paramregresmodel.base.FuncCompUtil;
import com.qualara.ac.paramregresmodel.base.FuncUpdateGradientAndHessian;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

public class AFTLogLogistic extends AFTDistFunc{
  /**
   * Initial value Double.MIN_VALUE is always overwritten by the constructor's minValue.
   */
  private double tolerance = Double.MIN_VALUE;
  
  public AFTLogLogistic(double minValue, int strataOffset) {
    super(strataOffset);
    tolerance = minValue;
  }

  @Override
  public void update1stDeriv(StatusType status, CCBitSet redun, int[] index,
          double[] values, double epsilon, double eta, double tau,
          double[] gradient, int strataIndex, double freq, double taui, double eEpsilon, double eEta, double eTaui) {
    double weight;    
    
    // The same alpha weight goes to the intercept and to the covariate slots. Tau gets its own
    // weight from calculate1stDerivTau.
    weight = calculate1stDerivAlpha(status, epsilon, eta, tau, taui, eEpsilon, eEta, eTaui) * freq;
    FuncUpdateGradientAndHessian.update1stDerivForIntercept(gradient, weight, strataIndex);
    FuncUpdateGradientAndHessian.update1stDeriveForAlpha(redun, index, values, gradient, weight, strataOffset);
    weight = calculate1stDerivTau(status, epsilon, eta, tau, taui, eEpsilon, eEta, eTaui) * freq;
    FuncUpdateGradientAndHessian.update1stDeriveForTau(gradient, weight, strataOffset, strataIndex);
  }

  @Override
  public void update2ndDeriv(StatusType status, CCBitSet redun, int[] index,
          double[] values, double epsilon, double eta, double tau,
          DenseSymMatrix hessian, int strataIndex, double freq, double taui, double eEpsilon, double eEta, double eTaui) {
    double weight;
    
    // Three separate weights fill the three Hessian blocks: intercept/covariates with themselves,
    // those with tau, and tau with tau.
    weight = calculate2ndDerivAlpha(status, epsilon, eta, tau, taui, eEpsilon, eEta, eTaui) * freq;
    FuncUpdateGradientAndHessian.updateForIntercept(hessian, weight, strataIndex);
    FuncUpdateGradientAndHessian.updateForAlpha(hessian.getMatrix(), index, redun, values, weight,
            strataOffset);
    FuncUpdateGradientAndHessian.updateInterceptAndAlpha(hessian.getMatrix(), index, redun, values,
            weight, strataOffset, strataIndex);
    
    weight = calculate2ndDerivAlphaAndTau(status, epsilon, eta, tau, taui, eEpsilon, eEta, eTaui) * freq;
    FuncUpdateGradientAndHessian.updateForInterceptAndTau(hessian, weight, strataOffset, strataIndex);
    FuncUpdateGradientAndHessian.updateForAlphaAndTau(hessian, redun, index, values, weight, strataOffset,
            strataIndex);
    
    weight = calculate2ndDerivTau(status, epsilon, eta, tau, taui, eEpsilon, eEta, eTaui) * freq;
    FuncUpdateGradientAndHessian.updateForTau(hessian, weight, strataOffset, strataIndex);
  }
  
  /**
   * 2nd derivative of Tau*Tau
   */
  public double calculate2ndDerivTau(StatusType status, double epsilon,
      double eta, double tau, double taui, double eEp, double eEt, double eTaui) {
    
    // epEp and etEt are epsilon*eEp and eta*eEt formed through mulZeroInf, reused across the
    // interval-censored terms below.
    double epEp = FuncCompUtil.mulZeroInf(epsilon, eEp);
    double etEt = FuncCompUtil.mulZeroInf(eta, eEt);
    double ret = 0;

    if (status==StatusType.Failure) {
      ret += 2*(FuncCompUtil.mulZeroInf(epsilon, eEp*eEp)+2*FuncCompUtil.mulZeroInf(epsilon*epsilon, eEp) - epsilon )/
          ((eEp+1)*(eEp+1)) + epsilon*(eEp-1)/(1+eEp)- 1;
    }
    else if (status==StatusType.RightCensored) {
      ret += 2*FuncCompUtil.mulZeroInf(epEp,(eEp+epsilon)+1)/((eEp+1)*(eEp+1)) + epEp/(eEp+1);
    }
    else if (status==StatusType.LeftCensored) {
      ret -=(FuncCompUtil.mulZeroInf(2*eta, (eEt-etEt+1))/((1+eEt)*(1+eEt)) + eta/(1+eEt));
    }
    else if (status==StatusType.IntervalCensored) {
      double denom = eEp - eEt;
      // Interval censored: denom is 0 when the two ends coincide (eEp == eEt), and the tolerance
      // stands in.
      if (denom==0) {
        denom = tolerance;
      }
      double ep1 = 1+eEp;
      double et1 = 1+eEt;
      double epMet = eEp -eEt;
      double denomEta = et1*et1*denom*denom;
      // Squaring a tiny tolerance can underflow to 0 (Double.MIN_VALUE squared is 0), so each
      // squared product is guarded again before it is used as a divisor.
      if (denomEta==0) {
        denomEta = tolerance;
      }
      double denomEp = ep1*ep1*denom*denom;
      if (denomEp==0) {
        denomEp = tolerance;
      }
      double temp = (FuncCompUtil.mulZeroInf(etEt, ep1) + FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(eta*eta,eEt), ep1) +
                      FuncCompUtil.mulZeroInf(epEp, etEt)) * epMet;
      ret += temp /et1/denom/denom;
      
      temp = FuncCompUtil.mulZeroInf(etEt, ep1) * (FuncCompUtil.mulZeroInf(etEt, epMet) + FuncCompUtil.mulZeroInf(epEp-etEt, et1));
      ret -= temp/ denomEta;
      
      temp = (FuncCompUtil.mulZeroInf(epEp, et1) + FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(epsilon*epsilon,eEp), et1) +
                      epEp*etEt)*epMet;
      ret -= temp/ep1/denom/denom;
            
      temp = FuncCompUtil.mulZeroInf(epEp, et1) * (FuncCompUtil.mulZeroInf(epEp, epMet) + FuncCompUtil.mulZeroInf(epEp-etEt, ep1));
      ret += temp/denomEp;
      
      // The four interval terms are doubled before the last term is added. That last term divides
      // by denom only once, not squared.
      ret *= 2;
      ret += (FuncCompUtil.mulZeroInf(etEt, ep1*ep1) - FuncCompUtil.mulZeroInf(epEp,et1*et1)) /(et1*ep1*denom);

    }
    // When taui is not missing, its tau-tau contribution is subtracted before the common scaling.
    if (!MissingValue.isMissing(taui)) {
      ret -= (2*FuncCompUtil.mulZeroInf(taui, eTaui)*(eTaui+taui+1))/((eTaui+1)*(eTaui+1))+
          FuncCompUtil.mulZeroInf(taui, eTaui)/(eTaui + 1);
    }
    // Every branch shares the final factor -2/tau^2. For example, tau = 2 multiplies the sum by
    // -0.5.
    ret *= -2./Math.pow(tau,2);
    return ret;
  }
  /**
   * 2nd derivative of Tau*Alpha
   */
  public double calculate2ndDerivAlphaAndTau(StatusType status, double epsilon,
      double eta, double tau, double taui, double eEp, double eEt, double eTaui) {
    
    // eta1 = 1 + eEt and ep1 = 1 + eEp, together with their squares, are shared across the
    // branches.
    double eta1 = eEt+1;
    double ep1 = eEp +1;
    double eta1Pow = eta1*eta1;
    double ep1Pow = ep1*ep1;
    double ret = 0;

    if (status==StatusType.Failure) {
      ret +=  2*FuncCompUtil.mulZeroInf(epsilon, eEp)/ep1Pow +(eEp-1)/ep1;
    }
    else if (status==StatusType.RightCensored) {
      ret += FuncCompUtil.mulZeroInf(epsilon,eEp)/ep1Pow + eEp/ep1;
    }
    else if (status==StatusType.LeftCensored) {
      ret +=FuncCompUtil.mulZeroInf(eta,eEt)/eta1Pow - 1/eta1;
    }
    else if (status==StatusType.IntervalCensored) {
      double temp = FuncCompUtil.mulZeroInf(epsilon,eEp)+FuncCompUtil.mulZeroInf(eta,eEt)+
        FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(epsilon,eEp),eEt*eEt)+
        FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(eta,eEt),eEp*eEp)+
        2*FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(epsilon,eEp),eEt)+
        2*FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(eta,eEt),eEp);
      // The first fraction has denominator (1+eEp)^2 (1+eEt)^2. The second reuses the numerator
      // shape eEp*eEt - 1 from the interval branch of calculate1stDerivAlpha.
      ret += temp/(ep1Pow*eta1Pow) + (FuncCompUtil.mulZeroInf(eEp, eEt)-1)/(ep1*eta1);

    }
    if (!MissingValue.isMissing(taui)) {
      ret -= FuncCompUtil.mulZeroInf(taui, eTaui)/ ((1+eTaui)*(1+eTaui)) + eTaui/(eTaui+1);
    }
    // The final factor is -2/tau^3. Tau-tau uses -2/tau^2 and alpha-alpha carries its own -1/tau^4
    // inside each branch.
    ret *= -2./Math.pow(tau, 3);
    return ret;
  }

  @Override
  public double getDensityFunction(double epsilon, double eEpsilon, double tau) {
    // For example, eEpsilon = 1 and tau = 1 give 1/(1*2*2) = 0.25.
    return eEpsilon/(tau*tau*(1+eEpsilon)*(1+eEpsilon));
  }

  @Override
  public double getSurvivorFunction(double eEpsilon) {
    // For example, eEpsilon = 1 gives 0.5, and S falls toward 0 as eEpsilon grows.
    return 1/(1+eEpsilon);
  }
  
  public double calculate1stDerivAlpha(StatusType status, double epsilon,
      double eta, double tau, double taui, double eEp, double eEt, double eTaui) {
    double ret = 0;

    // Failure example: eEp = 3 gives (3 - 1)/4 = 0.5, and with tau = 2 the final scaling yields
    // 0.5/4 = 0.125.
    if (status == StatusType.Failure) {
      ret += (eEp - 1) / (eEp + 1);
    }
    else if (status == StatusType.RightCensored) {
      ret += eEp / (eEp + 1);
    }
    else if (status == StatusType.LeftCensored) {
      ret -= 1 / (eEt + 1);
    }
    else if (status == StatusType.IntervalCensored) {
      // The divisor expands (1+eEp)(1+eEt). For example, eEp = 2 and eEt = 1 give (2 - 1)/(3*2) =
      // 1/6. It never reaches 0 for non-negative inputs, so no tolerance guard is used.
      ret += (FuncCompUtil.mulZeroInf(eEp, eEt)-1)/(eEp*eEt+eEt+eEp+1);
    }
    
    if(!MissingValue.isMissing(taui)) {
      ret -= eTaui/(eTaui + 1);
    }
    // Multiplies every branch and the taui term by 1/tau^2.
    ret = ret * (1 /Math.pow(tau,2));
    return ret;
  }

  /**
   * F(y) = 1- (1+ exp(-y))^-1
   * f(y) = exp(-y)*(1+ exp(-y))^-2
   * m = exp(-y)
   * y = epsilon/tau
   * f(y) = exp(y)*tau^-2 *(1+ exp(y))^-2
   *
   * @see
   *      <blockquote>
   *      
   *      <pre>
   * Density Function
   * f(y) = m/(s^2 * (1+ m) ^2)
   * Survivor Function
   * S(y) = 1/(1+m)
   * </pre>
   *      
   *      </blockquote>
   */
  public double calculate1stDerivTau(StatusType status, double epsilon,
          double eta, double tau, double taui, double eEpsilon, double eEta, double eTaui) {
    double ret = 0;
    
    if (status == StatusType.Failure) {
      // Failure example: epsilon = 0 and eEpsilon = 1 give 0 - 1 = -1. With tau = 1 the final
      // scaling makes it -2.
      ret += ((FuncCompUtil.mulZeroInf(epsilon, eEpsilon) - epsilon)) / (1. + eEpsilon) - 1.;
    }
    else if (status == StatusType.RightCensored) {
      ret += FuncCompUtil.mulZeroInf(epsilon, eEpsilon) / (1. + eEpsilon);
    }
    else if (status == StatusType.LeftCensored) {
      ret -= eta / (1. + eEta);
    }
    else if (status == StatusType.IntervalCensored) {
      double temp;
      // This sum factors as (eEpsilon - eEta)(1 + eEpsilon)(1 + eEta), so it is 0 exactly when the
      // interval ends coincide, and the tolerance then stands in.
      double denom = FuncCompUtil.mulZeroInf(eEpsilon*eEpsilon, eEta) + eEpsilon*eEpsilon + eEpsilon
          - FuncCompUtil.mulZeroInf(eEta*eEta, eEpsilon) - eEta*eEta - eEta;
      
      if (denom == 0) {
        denom = tolerance;
      }
      
      // Built up in steps, temp equals eta*eEta*(1+eEpsilon)^2 minus epsilon*eEpsilon*(1+eEta)^2,
      // with each product formed through mulZeroInf.
      temp = FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(eta, eEta), eEpsilon*eEpsilon);
      temp = temp + 2*FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(eta, eEta),eEpsilon);
      temp = temp + FuncCompUtil.mulZeroInf(eta, eEta);
      temp = temp - FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(epsilon, eEpsilon), eEta*eEta);
      temp = temp - 2*FuncCompUtil.mulZeroInf(FuncCompUtil.mulZeroInf(epsilon, eEpsilon), eEta);
      temp = temp - FuncCompUtil.mulZeroInf(epsilon, eEpsilon);
      
      ret = ret + temp/denom;
    }
    
    if(!MissingValue.isMissing(taui)){
      ret -= FuncCompUtil.mulZeroInf(taui, eTaui)/(1. + eTaui );
    }
    // Multiplies all branches and the taui term by 2/tau.
    ret = ret * 2./tau;
    return ret;
  }

  /**
   * F(y) = 1- (1+ exp(-y))^-1 
   * f(y) = exp(-y)*(1+ exp(-y))^-2
   * m = exp(-y)
   * y = epsilon/tau
   * f(y) = exp(y)*tau^-2 *(1+ exp(y))^-2 
   * @see
   * <blockquote>
   * <pre>
   * Density Function
   * f(y) = m/(s^2 * (1+ m) ^2)
   * Survivor Function
   * S(y) = 1/(1+m)
   * </pre>
   * </blockquote>
   */
  public double calculate2ndDerivAlpha(StatusType status, double epsilon, double eta,
          double tau, double taui, double eEpsilon, double eEta, double eTaui) {
    double ret = 0;

    if (status == StatusType.Failure) {
      // Each branch carries its own -1/tau^4 factor, doubled for Failure. For example, eEpsilon =
      // 1 and tau = 1 give -2 * 1/4 = -0.5.
      ret += (-2./Math.pow(tau,4)) * eEpsilon / (Math.pow((1. + eEpsilon),2));
    }
    else if (status == StatusType.RightCensored) {
      ret += (-1./Math.pow(tau,4)) * eEpsilon / (Math.pow((1. + eEpsilon),2));
    }
    else if (status == StatusType.LeftCensored) {
      ret += (-1./Math.pow(tau,4)) * eEta / (Math.pow((eEta + 1.),2));
    }
    else if (status == StatusType.IntervalCensored) {
      // The numerator eEpsilon + eEta + eEpsilon^2 eEta + eEta^2 eEpsilon + 4 eEpsilon eEta is
      // divided by (1+eEpsilon)^2 (1+eEta)^2. That divisor is positive for non-negative inputs, so
      // no guard is needed.
      double num = eEpsilon + eEta + FuncCompUtil.mulZeroInf(eEpsilon*eEpsilon, eEta) +
              FuncCompUtil.mulZeroInf(eEta*eEta, eEpsilon) + 4
              * FuncCompUtil.mulZeroInf(eEpsilon, eEta);

      double denom = Math.pow((1. + eEpsilon),2) * Math.pow((1. + eEta),2);

      ret += (-1./Math.pow(tau,4)) * num / denom;
    }
    if(!MissingValue.isMissing(taui)){
      // Subtracting a negative factor means a present taui raises the result by eTaui/(tau^4
      // (1+eTaui)^2).
      ret -= (-1./Math.pow(tau,4)) *  eTaui / Math.pow(1. + eTaui, 2);
    }
    return ret;
  }

}
