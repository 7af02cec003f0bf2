/*
 * Supplies the exponential-baseline pieces of an inverse-Gaussian model's likelihood and its
 * derivatives: a constant hazard lamda = exp(-gamma), survival exp(-lamda*t) and a G value of
 * zero. initAlgorithm must run first, because it fills lamda and the interval sums that the
 * updates read alongside inherited quantities such as Ci, DiInv and bk. Gradient updates add into
 * a flat array whose last slot is theta. Hessian updates add into a packed lower-triangular
 * DenseSymMatrix. Each covariate's derivatives are the intercept's derivatives scaled by
 * values[i].
 */
package com.qualara.ac.paramregresmodel.accumstats.rltmodel;

import com.qualara.math.matrix.DenseSymMatrix;

public class RLTInverseGaussianExp extends RLTInverseGaussian
{
    /**
     * Constant hazard exp(-gamma), set in initAlgorithm and read by getSValue and getHValue.
     */
    private double lamda = 0.0;
    /**
     * Second intercept derivative of the summed F term. Because d(lamda)/da0 = -lamda, it equals
     * sum_F, just as sum_dFda0 equals -sum_F.
     */
    private double sum_ddFdda0 = 0.0;

    /**
     * Derivative of the log hazard -gamma with respect to the intercept. The alpha terms reuse it
     * scaled by values[i].
     */
    private static final double DADA0 = -1.0;

    @Override
    void initAlgorithm()
    {
        lamda = Math.exp(-gamma);
        // Only this sum is reset here. deltai, sum_F and sum_dFda0 accumulate onto their inherited
        // values.
        sum_ddFdda0 = 0.0;
        for (int i = 0; i < t2.length; i++)
        {
            deltai += status[i];
            double end = t2[i];
            double begin = t1[i];
            // Example: with gamma = 0, lamda = 1, and an interval from 0 to 2 adds -2 to sum_F, 2
            // to sum_dFda0 and -2 to sum_ddFdda0.
            sum_F += lamda * (begin - end);
            sum_dFda0 += lamda * (end - begin);
            sum_ddFdda0 += lamda * (begin - end);
        }
    }

    @Override
    double getGValue(double time)
    {
        return 0.0;
    }

    @Override
    double getSValue(double time)
    {
        return Math.exp(-lamda * time);
    }

    @Override
    double getHValue(double time)
    {
        return lamda;
    }

    @Override
    double getLogHValue(double time)
    {
        return -gamma;
    }

    @Override
    protected void update1stDerivForIntercept(double[] tmpDerivate)
    {
        double dBda0 = 0.5 * DiInv * dDda0 + bk1 * dDda0 / bk;
        // The log-hazard term DADA0 counts once per failure, so it is weighted by deltai along
        // with the C term.
        tmpDerivate[0] = tmpDerivate[0] + dBda0 + deltai * (CiInv * dCda0 + DADA0);

    }

    @Override
    protected void update1stDerivForAlpha(double[] tmpDerivate)
    {
        // Entry 0 of index is the intercept, so covariates start at 1, and index[i] is each
        // covariate's slot in the gradient.
        for (int i = 1; i < index.length; i++)
        {
            double sum_dFdak = sum_dFda0 * values[i];
            double dCdak = theta * sum_dFdak * Ci3times;
            double dDdak = -CiInvSqr * thetaInv * dCdak;
            double dBdak = 0.5 * DiInv * dDdak + bk1 * dDdak / bk;
            double dAdak = DADA0 * values[i];

            tmpDerivate[index[i]] = tmpDerivate[index[i]] + dBdak + deltai * (dAdak + CiInv * dCdak);
        }
    }

    @Override
    protected void update1stDerivForOmega(double[] tmpDerivate)
    {
    }

    @Override
    protected void update1stDerivForTheta(double[] tmpDerivate)
    {
        // dC/dtheta is sum_F times Ci cubed, and the result is added into the final gradient slot,
        // which holds theta.
        double dCdtheta = sum_F * Ci3times;
        double dDdtheta = -CiInvSqr * thetaInvSqr * (Ci + dCdtheta * theta);

        double dBdtheta = -thetaInvSqr + 0.5 * DiInv * dDdtheta + bk1 * dDdtheta / bk;

        tmpDerivate[tmpDerivate.length - 1] = tmpDerivate[tmpDerivate.length - 1] + dBdtheta + deltai * CiInv * dCdtheta;

    }

    @Override
    protected void update2ndDerivForIntercept(DenseSymMatrix tmpDerivate)
    {
        // Built from sum_ddFdda0 and the square of sum_dFda0, the second intercept derivatives of
        // F.
        double ddCdda0 = theta * (sum_ddFdda0 * Ci3times + 3 * theta * Math.pow(sum_dFda0, 2) * Ci5times);
        double ddDdda0 = 2 * thetaInv * CiInvCube * Math.pow(dCda0, 2) - thetaInv * CiInvSqr * ddCdda0;
        double ddBdda0 = 0.5 * (DiInv * ddDdda0 - DiInvSqr * Math.pow(dDda0, 2))
                + getBesselPart(Math.pow(dDda0, 2), ddDdda0);
        // Kept in the field so that update2ndDerivForAlpha can scale it, so this method must run
        // before that one.
        ddLdda0 = ddBdda0 + deltai * (CiInv * ddCdda0 - CiInvSqr * Math.pow(dCda0, 2));
        tmpDerivate.getMatrix()[0] = tmpDerivate.getMatrix()[0] + ddLdda0;
    }

    @Override
    protected void update2ndDerivForInterceptAndAlpha(DenseSymMatrix tmpDerivate)
    {
        for (int i = 1; i < index.length; i++)
        {
            double sum_dFdak = sum_dFda0 * values[i];
            double dCdak = theta * sum_dFdak * Ci3times;

            double sum_ddFda0dak = sum_ddFdda0 * values[i];
            double ddCda0dak = theta * (sum_ddFda0dak * Ci3times + 3 * theta * sum_dFda0 * sum_dFdak * Ci5times);

            double dDdak = -thetaInv * Math.pow(CiInv, 2) * dCdak;
            double ddDda0dak = 2 * thetaInv * CiInvCube * dCda0 * dCdak - thetaInv * CiInvSqr * ddCda0dak;

            double ddBda0dak = 0.5 * (-DiInvSqr * dDda0 * dDdak + DiInv * ddDda0dak)
                    + getBesselPart(dDda0 * dDdak, ddDda0dak);

            // Packed cell (index[i], 0) sits at index[i]*(index[i]+1)/2. For example, covariate
            // slot 3 maps to position 6.
            tmpDerivate.getMatrix()[index[i] * (index[i] + 1) / 2] = tmpDerivate.getMatrix()[index[i] * (index[i] + 1) / 2]
                    + ddBda0dak + deltai * (CiInv * ddCda0dak - CiInvSqr * dCda0 * dCdak);

        }
    }

    @Override
    protected void update2ndDerivForInterceptAndOmega(DenseSymMatrix tmpDerivate)
    {
    }

    @Override
    protected void update2ndDerivForInterceptAndTheta(DenseSymMatrix tmpDerivate)
    {
        double dCdtheta = sum_F * Ci3times;
        double ddCda0dtheta = sum_dFda0 * (Ci3times + 3 * theta * sum_F * Ci5times);
        double ddDda0dtheta = dCda0 * (thetaInvSqr * CiInvSqr + 2 * thetaInv * CiInvCube * dCdtheta)
                - thetaInv * CiInvSqr * ddCda0dtheta;
        double dDdtheta = -thetaInvSqr * CiInvSqr * (Ci + dCdtheta * theta);
        double ddBda0dtheta = 0.5 * (DiInv * ddDda0dtheta - DiInvSqr * dDda0 * dDdtheta)
                + getBesselPart(dDda0 * dDdtheta, ddDda0dtheta);
        // Cell (n-1, 0) couples theta with the intercept. For example, with n = 4 rows it is
        // position 6.
        int pos = (tmpDerivate.getNRows() - 1) * tmpDerivate.getNRows() / 2;
        tmpDerivate.getMatrix()[pos] = tmpDerivate.getMatrix()[pos] + ddBda0dtheta
                + deltai * (CiInv * ddCda0dtheta - CiInvSqr * dCda0 * dCdtheta);
    }

    @Override
    protected void update2ndDerivForAlpha(DenseSymMatrix tmpDerivate)
    {
        // Each alpha pair equals ddLdda0 * values[i] * values[j], because F depends on each
        // covariate only through values[i] times the intercept effect.
        double[] matrix = tmpDerivate.getMatrix();
        for (int i = 1; i < index.length; i++)
        {
            int iRow = index[i];
            int iFst = (iRow * (iRow + 1)) / 2;
            // Here j only runs up to i, so each pair is written once into row index[i] of the
            // packed triangle.
            for (int j = 1; j <= i; j++)
            {
                int iCol = index[j];
                matrix[iFst + iCol] += ddLdda0 * values[i] * values[j];
            }
        }

    }

    @Override
    protected void update2ndDerivForAlphaAndOmega(DenseSymMatrix tmpDerivate)
    {
    }

    @Override
    protected void update2ndDerivForAlphaAndTheta(DenseSymMatrix tmpDerivate)
    {
        int length = tmpDerivate.getNRows();
        double[] matrix = tmpDerivate.getMatrix();
        for (int i = 1; i < index.length; i++)
        {
            double sum_dFdak = sum_dFda0 * values[i];
            double dCdak = theta * sum_dFdak * Ci3times;

            double dDdak = -thetaInv * CiInvSqr * dCdak;
            double dCdtheta = sum_F * Ci3times;
            double dDdtheta = -CiInvSqr * thetaInvSqr * (Ci + dCdtheta * theta);

            double ddCdakdtheta = sum_dFdak * (Ci3times + 3 * theta * sum_F * Ci5times);
            double ddDdakdtheta = dCdak * (thetaInvSqr * CiInvSqr + 2 * thetaInv * CiInvCube * dCdtheta)
                    - thetaInv * CiInvSqr * ddCdakdtheta;
            double ddBdakdtheta = 0.5 * (DiInv * ddDdakdtheta - DiInvSqr * dDdak * dDdtheta)
                    + getBesselPart(dDdak * dDdtheta, ddDdakdtheta);

            // Row n-1 belongs to theta, so this adds the cross term at column index[i].
            matrix[(length - 1) * length / 2 + index[i]] = matrix[(length - 1) * length / 2 + index[i]] + ddBdakdtheta
                    + deltai * (CiInv * ddCdakdtheta - CiInvSqr * dCdak * dCdtheta);
        }
    }

    @Override
    protected void update2ndDerivForOmega(DenseSymMatrix tmpDerivate)
    {
    }

    @Override
    protected void update2ndDerivForTheta(DenseSymMatrix tmpDerivate)
    {
        // The last packed element is the diagonal cell (n-1, n-1). For example, with 4 rows the
        // packed length is 10 and pos is 9.
        int pos = tmpDerivate.getMatrix().length - 1;
        double dCdtheta = sum_F * Ci3times;

        double dDdtheta = -CiInvSqr * thetaInvSqr * (Ci + dCdtheta * theta);
        double ddCddtheta = sum_F * (3 * sum_F * Ci5times);
        double ddDddtheta = thetaInvSqr * (thetaInv * CiInvSqr + 2 * CiInvCube * dCdtheta) * (Ci + theta * dCdtheta)
                - thetaInvSqr * CiInvSqr * (2 * dCdtheta + theta * ddCddtheta) - thetaInv * dDdtheta;

        double dBdtheta = dDdtheta + 0.5 * DiInv * dDdtheta + bk1 * dDdtheta / bk;
        double dEdtheta = -thetaInvSqr - dDdtheta;

        double ddBddtheta = ddDddtheta + 0.5 * (DiInv * ddDddtheta - DiInvSqr * Math.pow(dDdtheta, 2))
                + getBesselPart(Math.pow(dDdtheta, 2), ddDddtheta);
        double dLdtheta = dEdtheta + dBdtheta + deltai * CiInv * dCdtheta;

        double ddEddtheta = 2 * Math.pow(thetaInv, 3) - ddDddtheta;

        // The thetaInv times dEdtheta, dBdtheta and dCdtheta terms add up to thetaInv times
        // dLdtheta, which is then subtracted. The net increment is therefore ddEddtheta +
        // ddBddtheta + deltai*(CiInv*ddCddtheta - CiInvSqr*dCdtheta^2).
        tmpDerivate.getMatrix()[pos] = tmpDerivate.getMatrix()[pos] + ddEddtheta + thetaInv * dEdtheta + ddBddtheta
                + thetaInv * dBdtheta + deltai * (CiInv * (ddCddtheta + thetaInv * dCdtheta) - CiInvSqr
                        * Math.pow(dCdtheta, 2)) - thetaInv * dLdtheta;
    }
}
