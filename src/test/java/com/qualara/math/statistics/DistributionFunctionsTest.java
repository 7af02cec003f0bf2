/*
 * Checks DistributionFunctions against reference values. It covers the normal, t, chi-square and F
 * distribution functions, two inverses at known critical points, and one log-gamma value. It also
 * checks that arguments outside a function's domain give the MissingValue marker.
 */
package com.qualara.math.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.math.MissingValue;

import org.junit.jupiter.api.Test;

/**
 * Distribution functions against tabulated values.
 */
class DistributionFunctionsTest {

    @Test
    void cdfAndInverseMatchTables() {
        assertEquals(0.975002104851780, DistributionFunctions.cdfStdNorm(1.96), 1e-12);
        assertEquals(1.959963984540054, DistributionFunctions.idfStdNorm(0.975), 1e-9);
        // t(10) two-sided 5% critical value
        assertEquals(2.228138851986522, DistributionFunctions.idfT(0.975, 10), 1e-8);
        assertEquals(0.975, DistributionFunctions.cdfT(2.228138851986522, 10), 1e-10);
        // chi-square(1) 5% critical value; chi-square(2): P(X <= x) = 1 - exp(-x/2)
        assertEquals(0.95, DistributionFunctions.cdfChi(3.841458820694124, 1), 1e-12);
        assertEquals(1 - Math.exp(-1.5), DistributionFunctions.cdfChi(3.0, 2), 1e-12);
        // F(2, 10): P(X <= x) = 1 - (1 + 2x/10)^-5
        assertEquals(1 - Math.pow(1.8, -5), DistributionFunctions.cdfF(4.0, 2, 10), 1e-12);
        // The expected value is ln 24, the logarithm of 4! = Γ(5).
        assertEquals(Math.log(24), DistributionFunctions.spssdnlgam(5), 1e-12);
    }

    @Test
    void outOfDomainGivesMissing() {
        // Zero degrees of freedom, and a probability of 1.5, which is above 1, both fall outside
        // the domain.
        assertTrue(MissingValue.isMissing(DistributionFunctions.cdfT(1.0, 0)));
        assertTrue(MissingValue.isMissing(DistributionFunctions.idfChi(1.5, 3)));
    }
}
