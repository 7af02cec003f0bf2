/*
 * Produces random one-hot vectors of length nCluster from a seeded Random, so equal seeds repeat
 * the sequence; with 3 clusters a draw might be [0, 1, 0].
 */
package com.qualara.ac.stc.estimation;

import java.util.Random;

public class STCRandomClusterGenerator {
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	private Random random = null;
	private int cluster = 0;

	public STCRandomClusterGenerator(int nCluster, long randomSeed){
		// A non-positive nCluster leaves cluster at 0, and nextPoint then throws from
		// Random.nextInt(0).
		if(nCluster > 0){
			cluster = nCluster;
		}
		random = new Random();
		random.setSeed(randomSeed);
	}
	
	public double[] nextPoint(){
		double[] retval = new double[cluster];
		int idx = random.nextInt(retval.length);
		retval[idx] = 1;
		return retval;
	}
}
