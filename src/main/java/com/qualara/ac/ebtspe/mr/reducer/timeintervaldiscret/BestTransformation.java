/*
 * Either scores the four methods on the intervals or, through the second constructor, keeps a
 * method already chosen.
 */
package com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret;

import com.qualara.ac.ebtspe.setting.TransformMethod;

import java.util.List;

/**
 * Picks the transformation of the time intervals (none, log, square root, cube root) that makes
 * their distribution most symmetric: the one with the smallest absolute skewness.
 */
public class BestTransformation {
    private final TransformMethod transMethod;

    public BestTransformation(List<double[]> intervals) {
        TransformMethod best = TransformMethod.NONE;
        // Ties keep the earlier method, since only a strictly smaller skewness replaces it.
        double bestSkew = Double.MAX_VALUE;
        for (TransformMethod method : new TransformMethod[] { TransformMethod.NONE, TransformMethod.LOG,
                TransformMethod.SQUARE_ROOT, TransformMethod.CUBE_ROOT }) {
            Transformer transformer = Transformer.newInstance(method);
            double n = 0, sum = 0, sum2 = 0, sum3 = 0;
            for (double[] sequence : intervals) {
                for (double v : sequence) {
                    double t = transformer.transform(v);
                    n++;
                    sum += t;
                    sum2 += t * t;
                    sum3 += t * t * t;
                }
            }
            // n counts the same values for every method, so with fewer than three values the loop
            // stops at once and NONE stays.
            if (n < 3) {
                break;
            }
            double mean = sum / n;
            double variance = sum2 / n - mean * mean;
            // Third central moment over variance to the power 1.5. Values 1, 2, 6 give mean 3,
            // variance 14/3, third moment 6 and skewness about 0.6. Zero variance scores 0.
            double skew = variance > 0 ? (sum3 / n - 3 * mean * sum2 / n + 2 * mean * mean * mean)
                    / Math.pow(variance, 1.5) : 0;
            if (!Double.isNaN(skew) && Math.abs(skew) < bestSkew) {
                bestSkew = Math.abs(skew);
                best = method;
            }
        }
        transMethod = best;
    }

    public BestTransformation(TransformMethod transMethod) {
        this.transMethod = transMethod;
    }

    public TransformMethod getTransMethod() {
        return transMethod;
    }
}
