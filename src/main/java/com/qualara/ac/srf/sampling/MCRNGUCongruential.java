package com.qualara.ac.srf.sampling;

/**
 * Uniform random numbers from the multiplicative congruential generator
 * x(n+1) = 16807 x(n) mod (2^31 - 1) (Park and Miller's minimal standard). The same seed gives
 * the same sequence on every machine, so the trees of a forest and the cases each one samples
 * can be drawn again from their seeds. The seed is scrambled first (SplitMix64), so nearby
 * seeds, such as a tree's seed plus successive node ids, start unrelated sequences.
 */
public class MCRNGUCongruential {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	private static final long MODULUS = 2147483647L;
	private static final long MULTIPLIER = 16807L;

	private long state;

	/**
	 * @param seed any value
	 */
	public MCRNGUCongruential(long seed) {
		long z = seed + 0x9E3779B97F4A7C15L;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		z = z ^ (z >>> 31);
		long s = z % MODULUS;
		if (s < 0) {
			s += MODULUS;
		}
		this.state = s == 0 ? 1 : s;
	}

	/**
	 * @return the next value in (0, 1)
	 */
	public double nextDouble() {
		state = (MULTIPLIER * state) % MODULUS;
		return state / (double) MODULUS;
	}
}
