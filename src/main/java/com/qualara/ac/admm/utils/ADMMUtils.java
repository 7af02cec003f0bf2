package com.qualara.ac.admm.utils;

import com.qualara.ac.acbase.tuple.Tuple4;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.MathFun;

import java.util.List;

/**
 * Static helpers for the ADMM solver: penalty values, z-update shrinkage steps, convergence tests
 * and per-block updates of the multipliers held in element fourth of each Tuple4.
 */
public class ADMMUtils {
    public static void daxpyWCon(final int n, final double alpha, final double[] x, final double[] y,
                                 final int[] adjInds, final boolean isNonNeg, final boolean isIntercept) {
        int i = 0;

        // With n <= 0 or alpha of 0, neither y nor adjInds is touched, so adjInds keeps whatever
        // the caller left in it.
        if ((n > 0) && (alpha != 0.0d)) {

            // alpha of exactly +1 or -1 takes the add or subtract loops without a multiply; the
            // results match the general loop.
            if (Math.abs(alpha) != 1.0d) {
                for (i = 0; i <= (n - 1); i++) {
                    y[i] = y[i] + (alpha * x[i]);
                }
            } else if (alpha != 1.0d) {
                for (i = 0; i <= (n - 1); i++) {
                    y[i] = y[i] - x[i];
                }
            } else {
                for (i = 0; i <= (n - 1); i++) {
                    y[i] = y[i] + x[i];
                }
            }

            // adjInds is written only here. It marks each entry clamped to zero with 1 and the
            // others with 0, so it needs at least n entries.
            if(isNonNeg) {
                for (i = 0; i <= (n - 1); i++) {
                    // When isIntercept is set, index 0 is the intercept and stays unclamped even
                    // when negative.
                    if (y[i] < 0d && !(i == 0 && isIntercept)) {
                        y[i] = 0d;
                        adjInds[i] = 1;
                    } else adjInds[i] = 0;
                }
            }
        }
    }

    //compute the non-smooth part of the Lagrangian: p(z)
    public static double computePenaltyNone(){
        return 0d;
    }

    public static double computePenaltyL1(double[] vecZ, double lambda, int[] groupStart, int[] groupLength, int[] noPenaltyGroups) {
        double groupNormSum = 0d;
        if (groupStart == null) {
            for(int i=0; i<vecZ.length; i++){
                groupNormSum += Math.abs(vecZ[i]); //sum ||z[i]||
            }
            return lambda*groupNormSum;
        }
        //===========================================
        int nGroups = groupStart.length;// number of groups
        if (noPenaltyGroups == null) {//no groups excluded
            for (int iGroup = 0; iGroup < nGroups; iGroup++) {//sum over the groups
                int start = groupStart[iGroup];
                int length = groupLength[iGroup];
                // A length-1 group's L2 norm equals its absolute value, so this branch gives the
                // same sum as the square-root path.
                if (length > 1) {
                    double ssq = computeL2Squared(vecZ, start, length);
                    groupNormSum += Math.sqrt(ssq); //sum ||z[i]||
                } else {// L1 penalty for a group of length 1
                    groupNormSum += Math.abs(vecZ[start]);
                }
            }
            return lambda * groupNormSum;
        } else {// 0 <= nNoPenalty < nGroups
            int nNoPenalty = noPenaltyGroups.length;
            int iCur = 0;//index goes over the array noPenaltyGroups
            // noPenaltyGroups must be non-empty and sorted ascending. Only the next expected index
            // is compared, so an out-of-order index is passed over and its group is penalized.
            // After the last entry, curNoPenalty becomes -1, which no group index matches.
            int curNoPenalty = noPenaltyGroups[iCur];//get or reset current unpenalized group
            for (int iGroup = 0; iGroup < nGroups; iGroup++) {//sum over all the groups
                if (iGroup == curNoPenalty) {//unpenalized group index
                    iCur++;//get the next unpenalized group index
                    if (iCur < nNoPenalty) {//advance index
                        curNoPenalty = noPenaltyGroups[iCur];
                    } else {
                        curNoPenalty = -1;
                    }
                } else {//penalized group
                    int start = groupStart[iGroup];
                    int length = groupLength[iGroup];
                    if (length > 1) {
                        double ssq = computeL2Squared(vecZ, start, length);
                        groupNormSum += Math.sqrt(ssq); //sum ||z[i]||
                    } else {// L1 penalty for a group of length 1
                        groupNormSum += Math.abs(vecZ[start]);
                    }
                }
            }
            return lambda * groupNormSum;
        }
    }

    public static double computePenaltyL2(double[] vecZ, double lambda, int[] groupStart, int[] groupLength, int[] noPenaltyGroups) {
        double groupNormSum = 0d;
        if (groupStart == null) {
            // The L2 penalty is the squared norm with no square root, so without groups it is
            // lambda times the sum of squares.
            groupNormSum = computeL2Squared(vecZ);
            return lambda * groupNormSum;
        }

        //-----------------------------------------------------
        int nGroups = groupStart.length;// number of groups
        if (noPenaltyGroups == null) {// no no-penalized groups
            for (int iGroup = 0; iGroup < nGroups; iGroup++) {//sum over the groups
                int start = groupStart[iGroup];
                int length = groupLength[iGroup];
                double ssq = computeL2Squared(vecZ, start, length);
                groupNormSum += computeL2Squared(vecZ, start, length);
            }
            return lambda * groupNormSum;
        } else {//0 <= nNoPenalty < nGroups
            int nNoPenalty = noPenaltyGroups.length;
            int iCur = 0;//no penalty group ID
            // Same rule as in computePenaltyL1: noPenaltyGroups must be non-empty and ascending.
            int curNoPenalty = noPenaltyGroups[iCur];

            for (int iGroup = 0; iGroup < nGroups; iGroup++) {//sum over the groups
                if (iGroup == curNoPenalty) {//unpenalized group
                    iCur += 1;//next unpenalized group
                    if (iCur < nNoPenalty) {//advance group ID
                        curNoPenalty = noPenaltyGroups[iCur];
                    } else {
                        curNoPenalty = -1;
                    }
                } else {//penalized group
                    int start = groupStart[iGroup];
                    int length = groupLength[iGroup];
                    double ssq = computeL2Squared(vecZ, start, length);
                    // Squared norms add across groups, so grouping changes the result only through
                    // the excluded groups.
                    groupNormSum += ssq; //sum ||z[i]||^2
                }
            }
            return lambda * groupNormSum;
        }
    }

    public static double computePenaltyL1PlusL2(double[] vecZ, double lambda1, double lambda2, int[] groupStart, int[] groupEnd, int[] noPenaltyGroups) {
        double penaltyL1 = computePenaltyL1(vecZ, lambda1, groupStart, groupEnd, noPenaltyGroups);
        double penaltyL2 = computePenaltyL2(vecZ, lambda2, groupStart, groupEnd, noPenaltyGroups);
        return penaltyL1 + penaltyL2;
    }

    //compute common z with p(z) = 0
    public static void computeCommonZNone(double[] vecZ, double[] vecXHat, double[] vecUHat) {
        int vLen = vecZ.length;
        for (int i = 0; i < vLen; i++) {
            vecZ[i] = vecXHat[i] + vecUHat[i];
        }
    }

    //common z with p(z) = lambda*sum(||z[i]||_1)
    public static void computeCommonZL1(double[] vecZ, double[] vecXHat, double[] vecUHat, double lambda, int paramN, double rho, int[] groupStart, int[] groupLength, int[] noPenaltyGroups) {
        // Shrinkage threshold. For example, lambda=1, paramN=4 and rho=0.5 give 1/(4*0.5) = 0.5.
        double paramK = lambda / (paramN * rho);
        //no groups
        if (groupStart == null) {
            for (int i = 0; i < vecZ.length; i++) {
                double arg = vecXHat[i] + vecUHat[i];
                vecZ[i] = computeSoftThesholding(paramK, arg);
            }
            return;
        }

        //--------------------------------------------------------------
        //z, x and u are assumed to have the same structure and to be divided into the same groups

        int nGroups = groupStart.length;// number of groups
        if (noPenaltyGroups == null) {//no groups excluded
            for (int iGroup = 0; iGroup < nGroups; iGroup++) {//sum over the groups
                int start = groupStart[iGroup];
                int length = groupLength[iGroup];
                computeSoftThesholding(vecZ, start, length, paramK, vecXHat, vecUHat, 1d);
            }
            return;
        } else {// 0 <= nNoPenalty < nGroups
            int nNoPenalty = noPenaltyGroups.length;
            int iCur = 0;//index goes over the array noPenaltyGroups
            // Same rule again: noPenaltyGroups must be non-empty and ascending, or an excluded
            // group gets shrunk.
            int curNoPenalty = noPenaltyGroups[iCur];//get or reset current unpenalized group
            for (int iGroup = 0; iGroup < nGroups; iGroup++) {//sum over all the groups
                int start = groupStart[iGroup];
                int length = groupLength[iGroup];
                if (iGroup == curNoPenalty) {//unpenalized group index
                    iCur++;//get the next unpenalized group index
                    if (iCur < nNoPenalty) {//advance index
                        curNoPenalty = noPenaltyGroups[iCur];
                    } else {
                        curNoPenalty = -1;
                    }
                    // Unpenalized groups take x+u with no shrinkage.
                    for (int i = start; i < start+length; i++) {
                        vecZ[i] = vecXHat[i] + vecUHat[i];
                    }
                } else {//penalized group
                    computeSoftThesholding(vecZ, start, length, paramK, vecXHat, vecUHat, 1d);
                }
            }
            return;
        }
    }

    public static void computeCommonZL2(double[] vecZ, double[] vecXHat, double[] vecUHat, double lambda, int paramN, double rho, int[] groupStart, int[] groupLength, int[] noPenaltyGroups) {
        int vLen = vecZ.length;
        // Ridge scaling factor. For example, paramN=4, rho=0.5 and lambda=1 give 2/(2+2) = 0.5;
        // lambda=0 gives 1, a plain copy.
        double coef = paramN * rho / (paramN*rho + 2*lambda);
        // Without groups, or without excluded groups, every entry gets the same scaling, so one
        // loop covers both cases.
        if (groupStart == null || noPenaltyGroups == null){// all the parameters are penalized
            for (int i = 0; i < vLen; i++) {
                vecZ[i] = coef * (vecXHat[i] + vecUHat[i]);
            }
            return;
        }

        //groups are not null
        int nGroups = groupStart.length;// number of groups
        int nNoPenalty = noPenaltyGroups.length;
        int iCur = 0;//index goes over the array noPenaltyGroups
        // Reached only with noPenaltyGroups non-null, and it must be non-empty and ascending.
        int curNoPenalty = noPenaltyGroups[iCur];//get or reset current unpenalized group
        for (int iGroup = 0; iGroup < nGroups; iGroup++) {//sum over all the groups
            int start = groupStart[iGroup];
            int length = groupLength[iGroup];
            if (iGroup == curNoPenalty) {//unpenalized group index
                iCur++;//get the next unpenalized group index
                if (iCur < nNoPenalty) {//advance index
                    curNoPenalty = noPenaltyGroups[iCur];
                } else {
                    curNoPenalty = -1;
                }
                //simply copy the group for this parameter
                for (int i = start; i < start+length; i++) {
                    vecZ[i] = vecXHat[i] + vecUHat[i];
                }
            } else {//penalized group
                //scale
                for (int i = start; i < start+length; i++) {
                    vecZ[i] = coef * (vecXHat[i] + vecUHat[i]);
                }
            }
        }
    }

    //common z with p(z) = lambda*sum(||z[i]||_1) and lambda*sum(||z[i]||_2)
    public static void computeCommonZL1PlusL2(double[] vecZ, double[] vecXHat, double[] vecUHat, double lambda1, double lambda2, int paramN, double rho, int[] groupStart, int[] groupLength, int[] noPenaltyGroups) {
        //vecZ is a completely separate new vector

        //new definition of K, coefficient and z
        double denom = (2*lambda2 + paramN * rho);
        // With lambda2=0 the denominator is paramN*rho, coef is 1, and this reduces to
        // computeCommonZL1.
        double paramK = lambda1 / denom;// denominator is different
        double coef = paramN * rho / denom;// scaling applied before the shrinkage

        if (groupStart == null) {
            for (int i = 0; i < vecZ.length; i++) {
                // The scaling is applied before the threshold, so paramK acts on the scaled value.
                double arg = coef*(vecXHat[i] + vecUHat[i]);
                vecZ[i] = computeSoftThesholding(paramK, arg);
            }
            return;
        }

        int nGroups = groupStart.length;// number of groups
        if (noPenaltyGroups == null) {//no groups excluded
            for (int iGroup = 0; iGroup < nGroups; iGroup++) {//sum over the groups
                int start = groupStart[iGroup];
                int length = groupLength[iGroup];
                computeSoftThesholding(vecZ, start, length, paramK, vecXHat, vecUHat, coef);
            }
            return;
        } else {// 0 <= nNoPenalty < nGroups
            int nNoPenalty = noPenaltyGroups.length;
            int iCur = 0;//index goes over the array noPenaltyGroups
            // noPenaltyGroups must be non-empty and ascending, as in the other penalty routines.
            int curNoPenalty = noPenaltyGroups[iCur];//get or reset current unpenalized group
            for (int iGroup = 0; iGroup < nGroups; iGroup++) {//sum over all the groups
                int start = groupStart[iGroup];
                int length = groupLength[iGroup];
                if (iGroup == curNoPenalty) {//unpenalized group index
                    iCur++;//get the next unpenalized group index
                    if (iCur < nNoPenalty) {//advance index
                        curNoPenalty = noPenaltyGroups[iCur];
                    } else {
                        curNoPenalty = -1;
                    }
                    for (int i = start; i < start+length; i++) {
                        vecZ[i] = vecXHat[i] + vecUHat[i];//simply copy the group for this parameter
                    }
                } else {//penalized group
                    computeSoftThesholding(vecZ, start, length, paramK, vecXHat, vecUHat, coef);
                }
            }
            return;
        }
    };

    private static double computeSoftThesholding(double paramK, double argA) {
        double result = 0.0;
        double absA = Math.abs(argA);
        // Guards paramK/absA against division by zero; a zero argument stays zero.
        if (absA > 0d) {
            // Moves argA toward zero by paramK, or to zero when |argA| <= paramK. For example,
            // paramK=0.5 and argA=2 give 0.75*2 = 1.5, while argA=-0.3 gives 0.
            result = Math.max(0, 1 - paramK / absA) * argA;//shrink argA towards 0 by paramK
        }
        return result;
    }

    private static void computeSoftThesholding(double[] vecZ, int subStart, int subLength, double paramK, double[] vecXHat, double[] vecUHat, double coef) {
        //1. Compute the norm
        double norm = 0;
        for (int i = subStart; i < subStart + subLength; i++) {
            // coef is applied before the norm so the threshold is compared against the scaled
            // vector; the L1 update passes coef 1.
            double xu = coef*(vecXHat[i] + vecUHat[i]);
            norm += xu * xu;
        }
        norm = Math.sqrt(norm);

        //2. Multiplier
        double mult = 0d;
        // A zero group norm would divide by zero, so mult stays 0 and the whole group becomes
        // zero.
        if (norm > 0d) {
            // The whole group shrinks by one factor. For example, xu=(3,4) has norm 5, and
            // paramK=1 gives mult 0.8 and z=(2.4,3.2).
            mult = 1d - paramK/norm;
            mult = Math.max(0, mult);
        }

        //3.shrinkage of x
        for (int i = subStart; i < subStart + subLength; i++) {
            double xu = coef*(vecXHat[i] + vecUHat[i]);
            vecZ[i] = mult * xu;
        }
    }

    public static boolean checkForHessianConvergence(double[] gradient, DenseSymMatrix invH, double objFun, double denomIncr, double converCrit, boolean absChange) {
        // Only the size of g^T*invH*g is compared, not its sign.
        double compare = invH.computeVSV(gradient);//v^T*S*v
        compare = Math.abs(compare);
        if (!absChange) {//relative change
            // denomIncr keeps the denominator away from zero when objFun is near zero.
            compare /= (Math.abs(objFun) + denomIncr);
        }
        return (compare < converCrit);
    }

    //L2^2 norm
    public static double computeL2Squared(double[] vector) {
        double norm = 0d;
        for (int i = 0; i < vector.length; i++) {
            norm += vector[i] * vector[i];
        }
        return norm;
    }
    public static double computeL2Squared(double[] vector, int start, int length) {
        double norm = 0d;
        for (int i = start; i < start+length; i++) {
            norm += vector[i] * vector[i];
        }
        return norm;
    }
    public static double computeL2SquaredDiff(double[] vector1, double[] vector2) {
        double normL2SqDiff = 0d;
        double diff;
        // vector2 must be at least as long as vector1; any extra entries in vector2 are ignored.
        for (int i = 0; i < vector1.length; i++) {
            diff = vector1[i] - vector2[i];
            normL2SqDiff += diff * diff;
        }
        return normL2SqDiff;
    }

    /*
     * checks for the primal and dual convergence
     */
    //estimate the left hand side 
    public static double lhsPrimalConv(int nBlocks, int nParams,
            List<Tuple4<Integer, double[], CCBitSet, double[]>> dataList, double[] globalParams) {
        //Primal convergence check
        double sumSqXZDiffNorm = 0d;
        for (int i = 0; i < nBlocks; i++) {//sum over the blocks
            // Element second holds the block estimate x[b]; the difference runs over its length,
            // so globalParams must be at least as long.
            double[] estParams = dataList.get(i).second;
            sumSqXZDiffNorm += computeL2SquaredDiff(estParams, globalParams);//accumulate ||x[b]-z||^2
        }
        return Math.sqrt(sumSqXZDiffNorm);//||X - Z||
    }

    //estimate the dual convergence
    public static double lhsDualConv(int nBlocks, int nParams, double rho, double[] globalParams, double[] globalParamsPrev) {
        //Dual convergence check
        double sqZDiffNorm = 0d;
        sqZDiffNorm += computeL2SquaredDiff(globalParams, globalParamsPrev);//||z_{k+1} - z_{k}||^2
        // Every block shares the one global z, so summing ||z_{k+1} - z_k||^2 over the blocks
        // gives nBlocks times the single difference. For example, nBlocks=4, squared difference
        // 0.25 and rho=2 give 2*sqrt(1) = 2.
        return rho * Math.sqrt(nBlocks * sqZDiffNorm);//rho*sqrt(nBlocks)*||(z_{k+1} - z_{k})||
    }

    public static boolean checkPrimalConv(int nBlocks, int nParams, double epsilonAbsolute, double epsilonRelative,
            List<Tuple4<Integer, double[], CCBitSet, double[]>> dataList, double[] globalParams, double[] globalParamsPrev) {
        //estimate the left hand side for the primal convergence
        double lhs = lhsPrimalConv(nBlocks, nParams, dataList, globalParams); //used for the primal convergence
      
        // Epsilon relative
    	double sumSqXNorm = 0d;
        for (int i = 0; i < nBlocks; i++) {//sum over the blocks
            double[] estParams = dataList.get(i).second;
            sumSqXNorm += computeL2Squared(estParams);//accumulate ||x[b]||^2
        }
        
        double sqZNorm = 0d;
        sqZNorm += computeL2Squared(globalParams);
        
        // sqrt(nBlocks)*||z|| is the norm of z repeated once per block, matching the stacked
        // ||X||.
        double max = Math.max(Math.sqrt(sumSqXNorm), Math.sqrt(nBlocks) * Math.sqrt(sqZNorm));
        // The absolute tolerance scales with the square root of the total parameter count over all
        // blocks. For example, nParams=10, nBlocks=4 and epsilonAbsolute=1e-4 give 2e-3 before the
        // relative term.
        double rhs = Math.sqrt(nParams * nBlocks) * epsilonAbsolute + epsilonRelative * max;//right hand side for the primal convergence

        return ((lhs < rhs)); //primal criterion
    }

    public static boolean checkPrimalConv(int nBlocks, int nParams, double epsilonAbsolute, double epsilonRelative,
            List<Tuple4<Integer, double[], CCBitSet, double[]>> dataList, double[] globalParams, double[] globalParamsPrev, double[] lhsV1) {
        //estimate the left hand side for the primal convergence
        lhsV1[0] = lhsPrimalConv(nBlocks, nParams, dataList, globalParams); //used for the primal convergence
      
        // Epsilon relative
    	double sumSqXNorm = 0d;
        for (int i = 0; i < nBlocks; i++) {//sum over the blocks
            double[] estParams = dataList.get(i).second;
            sumSqXNorm += computeL2Squared(estParams);//accumulate ||x[b]||^2
        }
        
        double sqZNorm = 0d;
        sqZNorm += computeL2Squared(globalParams);
        
        double max = Math.max(Math.sqrt(sumSqXNorm), Math.sqrt(nBlocks) * Math.sqrt(sqZNorm));
        double rhs = Math.sqrt(nParams * nBlocks) * epsilonAbsolute + epsilonRelative * max;//right hand side for the primal convergence

        return (lhsV1[0] < rhs); //primal criterion
    }
    
    public static boolean checkDualConv(int nBlocks, int nParams, double epsilonAbsolute, double epsilonRelative, double rho,
            List<Tuple4<Integer, double[], CCBitSet, double[]>> dataList, double[] globalParams, double[] globalParamsPrev) {
        //estimate the left hand side for the dual convergence
        double lhs = lhsDualConv(nBlocks, nParams, rho, globalParams, globalParamsPrev); //used for the dual convergence

      
        // Epsilon relative
    	double sumSqUNorm = 0d;
        for (int i = 0; i < nBlocks; i++) {//sum over the blocks
            // Element fourth holds the block multipliers u[b].
            double[] lagMuls = dataList.get(i).fourth;
            sumSqUNorm += computeL2Squared(lagMuls);//accumulate ||u[b]||^2
        }
        // The relative term uses rho times the stacked norm of all block multipliers u[b].
        double rhs = Math.sqrt(nParams * nBlocks) * epsilonAbsolute + epsilonRelative * rho * Math.sqrt(sumSqUNorm);

        return ((lhs < rhs) ); //dual criterion
    }
    
    public static boolean checkDualConv(int nBlocks, int nParams, double epsilonAbsolute, double epsilonRelative, double rho,
            List<Tuple4<Integer, double[], CCBitSet, double[]>> dataList, double[] globalParams, double[] globalParamsPrev, double[] lhsV1) {
        //estimate the left hand side for the dual convergence
        lhsV1[0] = lhsDualConv(nBlocks, nParams, rho, globalParams, globalParamsPrev); //used for the dual convergence

      
        // Epsilon relative
    	double sumSqUNorm = 0d;
        for (int i = 0; i < nBlocks; i++) {//sum over the blocks
            double[] lagMuls = dataList.get(i).fourth;
            sumSqUNorm += computeL2Squared(lagMuls);//accumulate ||u[b]||^2
        }
        double rhs = Math.sqrt(nParams * nBlocks) * epsilonAbsolute + epsilonRelative * rho * Math.sqrt(sumSqUNorm);

        return (lhsV1[0] < rhs); //dual criterion
    }

    //y += alpha*(y - x)
    public static void incrByDiff(double[] vecY, double[] vecX, double alpha) {
        for (int i = 0; i < vecY.length; i++) {
            // Moves y further away from x by alpha times their gap. For example, y=3, x=2 and
            // alpha=0.5 give 3.5; alpha=0 leaves y unchanged.
            vecY[i] += alpha*(vecY[i] - vecX[i]);
        }
    }

    //copy the current u's to their previous values: uPrev[b] = u[b] for all b
    public static void copy4FromTuple4(List<Tuple4<Integer, double[], CCBitSet, double[]>> tuple4List,
            List<double[]> vectorList) {
        // vectorList needs one array per block. Call this before updating u, so the previous
        // values are still there for incr4Tuple4ByDiff.
        for (int i = 0; i < tuple4List.size(); i++) {// over the ADMM blocks
            double[] from = tuple4List.get(i).fourth;
            double[] to = vectorList.get(i);
            MathFun.dCopy(from, to);
        }
    }

    //accumulate over ADMM blocks: u[b] += alpha*(u[b] - uPrev[b])
    public static void incr4Tuple4ByDiff(
            List<Tuple4<Integer, double[], CCBitSet, double[]>> tuple4List,
            List<double[]> vectorList, double alpha) {
        for (int i = 0; i < tuple4List.size(); i++) {// over the ADMM blocks
            double[] vecY = tuple4List.get(i).fourth;
            double[] vecX = vectorList.get(i);
            incrByDiff(vecY, vecX, alpha);
        }
    }

    //scale over ADMM blocks: u[b] *= coef
    public static void scaleU(double coef,
            List<Tuple4<Integer, double[], CCBitSet, double[]>> dataList) {
        for (int i = 0; i < dataList.size(); i++) {// over the ADMM blocks
            double[] lagMuls = dataList.get(i).fourth;
            // Scales the multipliers in place, so every holder of the same array sees the change.
            scaleVec(lagMuls, coef);
        }
    }
    //vec[] *= coef
    private static void scaleVec(double[] vec, double coef) {
        for (int i = 0; i < vec.length; i++) {
            vec[i] *= coef;
        }
    }
}
