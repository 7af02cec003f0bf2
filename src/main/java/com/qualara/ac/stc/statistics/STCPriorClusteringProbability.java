package com.qualara.ac.stc.statistics;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.stc.estimation.STCLocationStatistics;

import java.util.List;

/**
 * compute the prior clustering probabilities P(Zj |neighbor info)
 *
 */
public class STCPriorClusteringProbability {
	public String copyright(){
		return "Copyright Acme Analytics 2011";
	}
	
	private double theta = 0.5;
	private int numOfCluster = 3;
	/**
	 * constructor
	 * @param theta the parameter of weight of the neighborhood
	 */
	public STCPriorClusteringProbability(double theta){
		this.theta = theta;
	}
	
	/**
	 * compute it
	 * @param location
	 * @return
	 */
	public double[] compute(STCLocationStatistics location){
		// Softmax of Ujk, so the result sums to 1; e.g. U {0,0} gives {0.5,0.5}.
		double[] result = computeUjk(location);
		double total = 0;
		
		//exponential
		for(int i=0; i<result.length; i++){
			result[i] = Math.exp(result[i]);
			total += result[i];
		}
		
		//normalize
		for(int i=0; i<result.length; i++){
			result[i] /= total;
		}
		
		return result;
	}
	
	/**
	 * get the Ujk in the formula
	 * @return
	 */
	private double[] computeUjk(STCLocationStatistics location){
		List<Tuple2<Integer, double[]>> neighbors = location.getNeighborsInfo();
		// The cluster count comes from this location's zJ and overwrites the field.
		numOfCluster = location.getzJ().length;
		double[] result = new double[numOfCluster];
		
		//summarize
		for(int i=0; i<neighbors.size(); i++){
			double[] nz = neighbors.get(i).second;
			for(int j=0; j<nz.length; j++){
				result[j] += nz[j];
			}
		}
		
		// Ujk is the mean neighbour membership divided by theta + 0.01; the 0.01 keeps the divisor
		// nonzero when theta is 0.
		double coefficient = theta + 0.01;
		for(int i=0; i<result.length; i++){
			result[i] /= (double)neighbors.size();
			result[i] /= (coefficient); 
		}
		
		return result;
	}
}
