package com.qualara.math.random;

import org.apache.commons.math3.random.MersenneTwister;

/**
 * Uniform random number generator based on the Mersenne Twister (MT19937). The same seed always
 * gives the same sequence, so results that depend on random draws can be repeated.
 */
public class MCRNGUTwister {

    private final MersenneTwister twister;

    /**
     * Creates a generator seeded with seed.
     */
    public MCRNGUTwister(long seed) {
        twister = new MersenneTwister(seed);
    }

    /**
     * @return the next uniform value in [0, 1)
     */
    public double nextDouble() {
        return twister.nextDouble();
    }
}
