/*
 * Specializes the likelihood to a constant rate lamda = exp(-gamma). initAlgorithm turns each
 * observation's interval t1..t2 and its status into deltai and the sum_F totals that the base
 * class uses for Ci, Di and the Bessel values. getHValue returns lamda at every time. The
 * derivative overrides use the constant DADA0 times deltai in place of the base class's
 * sum_dAda0_delta, and the Hessian overrides read this class's own sum_ddFdda0.
 */
package com.qualara.ac.paramregresmodel.accumstats.rltmodel;

import com.qualara.math.matrix.DenseSymMatrix;

public class RLTInverseGaussianExp extends RLTInverseGaussian{
    
    /**
     * log lamda = -gamma, so it changes by -1 per unit of gamma.
     */
    private static final double DADA0 = -1;
    /**
     * update clamps gamma to at least 0, so this lies in (0, 1]; it underflows to 0.0 for very
     * large gamma, and computeLL then substitutes tolerance.
     */
    private double lamda = 0.0;
    /**
     * Hides the inherited field of the same name: initAlgorithm and the overrides here use this
     * copy, while the inherited one keeps the zero set by update.
     */
    private double sum_ddFdda0 = 0;
    
    public RLTInverseGaussianExp() {
    }
    
    /**
     * Runs inside update after the reset. For each observation, deltai adds status, sum_F adds
     * lamda*(t1 - t2), sum_dFda0 adds its gamma-derivative lamda*(t2 - t1), and sum_ddFdda0 adds
     * lamda*(t1 - t2) again. Example: lamda = 1, t1 = 0, t2 = 2 and status = 1 give deltai = 1,
     * sum_F = -2 and sum_dFda0 = 2.
     */
    void initAlgorithm() {
      lamda = Math.exp(-gamma);
      // Reset here because update's reset reaches only the inherited field.
      sum_ddFdda0 = 0;
      for (int i = 0; i < t2.length; i++) {
        deltai += status[i];

        double end = t2[i];
        double begin = t1[i];

        sum_F += lamda * (begin - end);
        sum_dFda0 += lamda * (end - begin);
        sum_ddFdda0 += lamda * (begin - end);

      }
    }
    
    double getGValue(double time) {
      return 0;
    }
    
    double getSValue(double time) {
      // For example, lamda = 0.5 at time 2 gives exp(-1) ≈ 0.368.
      return Math.exp(-lamda * time);
    }
    
    double getHValue(double time) {
      // Constant in time, so in computeLL each observation adds status*(-gamma + log Ci) unless
      // lamda underflows.
      return lamda; 
    }
    
    protected void update1stDerivForIntercept(double[] gradient) {
        double dBda0 = 0.5 * DiInv * dDda0 + bk1 * dDda0 / bk;
        // deltai*DADA0 = -deltai takes the place of sum_dAda0_delta, which this class never sets.
        gradient[0] += dBda0 + deltai * (CiInv * dCda0 + DADA0);
      }
      
        protected void update1stDerivForAlpha(double[] gradient) {
          for (int i = 1; i < index.length; i++) {
            double sum_dFdak = sum_dFda0 * values[i];
            double dCdak = theta * sum_dFdak * Ci3times;
            double dDdak = -CiInvSqr * thetaInv * dCdak;
            double dBdak = 0.5 * DiInv * dDdak + bk1 * dDdak / bk;
            // The log-lamda term scales by values[i] like every other intercept term, which gives
            // deltai*DADA0*values[i].
            double dAdak = DADA0 * values[i];

            gradient[index[i]] += dBdak + deltai * (dAdak + CiInv * dCdak);
          }
        }


        protected void update1stDerivForOmega(double[] gradient) {
          double dCdomega = theta * sum_F * Ci3times;
          double dDdomega = -CiInvSqr * thetaInv * (Ci + dCdomega);
          double dBdomega = -thetaInv + 0.5 * DiInv * dDdomega + bk1 * dDdomega / bk;
          gradient[gradient.length - 1] += dBdomega + deltai * CiInv * dCdomega;
        }

        protected void update2ndDerivForIntercept(DenseSymMatrix hessian) {
          // Reads this class's sum_ddFdda0. No sum_ddAdda0_delta term is added because log lamda
          // is linear in gamma. ddLdda0 is kept for update2ndDerivForAlpha.
          double ddCdda0 = theta * (sum_ddFdda0 * Ci3times + 3 * theta * Math.pow(sum_dFda0, 2) * Ci5times);
          double ddDdda0 = 2 * thetaInv * CiInvCube * Math.pow(dCda0, 2) - thetaInv * CiInvSqr * ddCdda0;
          double ddBdda0 = 0.5 * (DiInv * ddDdda0 - DiInvSqr * Math.pow(dDda0, 2)) + getBesselPart(Math.pow(dDda0, 2), ddDdda0);
          ddLdda0 = ddBdda0 + deltai * (CiInv * ddCdda0 - CiInvSqr * Math.pow(dCda0, 2));
          hessian.getMatrix()[0] += ddLdda0;
        }

        protected void update2ndDerivForInterceptAndAlpha(DenseSymMatrix hessian) {
          for (int i = 1; i < index.length; i++) {
            double sum_dFdak = sum_dFda0 * values[i];
            double dCdak = theta * sum_dFdak * Ci3times;
            double sum_ddFda0dak = sum_ddFdda0 * values[i];
            // Uses this class's sum_ddFdda0 scaled by values[i]; the log-lamda term adds nothing
            // because its second derivative is zero.
            double ddCda0dak = theta * (sum_ddFda0dak * Ci3times + 3 * theta * sum_dFda0 * sum_dFdak * Ci5times);
            double dDdak = -thetaInv * Math.pow(CiInv, 2) * dCdak;
            double ddDda0dak = 2 * thetaInv * CiInvCube * dCda0 * dCdak - thetaInv * CiInvSqr * ddCda0dak;
            double ddBda0dak = 0.5 * (-DiInvSqr * dDda0 * dDdak + DiInv * ddDda0dak) + getBesselPart(dDda0 * dDdak, ddDda0dak);
            hessian.getMatrix()[index[i] * (index[i] + 1) / 2] += ddBda0dak + deltai * (CiInv * ddCda0dak - CiInvSqr * dCda0 * dCdak);
          }
        }

        protected void update2ndDerivForInterceptAndOmega(DenseSymMatrix hessian) {
          double dCdomega = theta * sum_F * Ci3times;
          double ddCda0domega = sum_dFda0 * (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);
          double ddDda0domega = dCda0 * (thetaInv * Math.pow(CiInv, 2) + 2 * thetaInv * Math.pow(CiInv, 3) * dCdomega)
                  - thetaInv * Math.pow(CiInv, 2) * ddCda0domega;
          double dDdomega = -thetaInv * Math.pow(CiInv, 2) * (Ci + dCdomega);
          double ddBda0domega = 0.5 * (DiInv * ddDda0domega - Math.pow(DiInv, 2) * dDda0 * dDdomega) + getBesselPart(dDda0 * dDdomega, ddDda0domega);

          int pos = (hessian.getNRows() - 1) * hessian.getNRows() / 2;
          hessian.getMatrix()[pos] += ddBda0domega + deltai * (CiInv * ddCda0domega - Math.pow(CiInv, 2) * dCda0 * dCdomega);
        }

        /**
         * Relies on the ddLdda0 from update2ndDerivForIntercept, which computeHessian calls first.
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

        protected void update2ndDerivForAlphaAndOmega(DenseSymMatrix hessian) {
          int length = hessian.getNRows();
          double[] matrix = hessian.getMatrix();

          // Writes row n-1 at column index[i]; the omega factors are the same on every pass.
          for (int i = 1; i < index.length; i++) {
            double sum_dFdak = sum_dFda0 * values[i];
            double dCdak = theta * sum_dFdak * Ci3times;
            double dDdak = -thetaInv * Math.pow(CiInv, 2) * dCdak;
            double dCdomega = theta * sum_F * Ci3times;
            double dDdomega = -thetaInv * Math.pow(CiInv, 2) * (Ci + dCdomega);
            double ddCdakdomega = sum_dFdak * (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);
            double ddDdakdomega = dCdak * (thetaInv * Math.pow(CiInv, 2) + 2 * thetaInv * Math.pow(CiInv, 3) * dCdomega)
                    - thetaInv * Math.pow(CiInv, 2) * ddCdakdomega;
            double ddBdakdomega = 0.5 * (DiInv * ddDdakdomega - Math.pow(DiInv, 2) * dDdak * dDdomega) + getBesselPart(dDdak * dDdomega, ddDdakdomega);
            matrix[(length - 1) * length / 2 + index[i]] += ddBdakdomega + deltai * (CiInv * ddCdakdomega - Math.pow(CiInv, 2) * dCdak * dCdomega);
          }
        }

        protected void update2ndDerivForOmega(DenseSymMatrix hessian) {
          // Targets the last packed element, (n-1, n-1); the leading thetaInv matches the
          // -thetaInv in the first omega derivative.
          int pos = hessian.getMatrix().length - 1;

          double dCdomega = theta * sum_F * Ci3times;
          double dDdomega = -thetaInv * Math.pow(CiInv, 2) * (Ci + dCdomega);
          double ddCddomega = sum_F * (theta * Ci3times + 3 * theta * theta * sum_F * Ci5times);
          double ddDddomega = (thetaInv * CiInvSqr + 2 * thetaInv * Math.pow(CiInv, 3) * dCdomega) * (Ci + dCdomega) - thetaInv * CiInvSqr * (dCdomega + ddCddomega);
          double ddBddomega = 0.5 * (DiInv * ddDddomega - DiInvSqr * Math.pow(dDdomega, 2)) + getBesselPart(Math.pow(dDdomega, 2), ddDddomega);
          hessian.getMatrix()[pos] += thetaInv + ddBddomega + deltai * (CiInv * ddCddomega - CiInvSqr * Math.pow(dCdomega, 2));
        }

}
