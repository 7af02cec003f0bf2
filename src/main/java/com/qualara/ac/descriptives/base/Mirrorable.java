package com.qualara.ac.descriptives.base;

/**
 * A bivariate statistic of a pair (A, B) that can give the same statistic for the pair (B, A),
 * so a symmetric matrix can answer both orders (see MirroredSymMatrix).
 */
public interface Mirrorable {

    /**
     * The statistic with the roles of the two fields swapped.
     */
    Object getMirroredObject();
}
