/*
 * Accumulates, for each cluster, a membership-weighted sum of per-location coefficient vectors
 * plus the total weight, then turns the sums into weighted means. Callers feed every location
 * through update first. The first getBetaK or getBetaAll call divides the sums in place and sets
 * finished; after that, update does nothing and later getters return the stored means.
 */
package com.qualara.ac.stc.statistics;

import com.qualara.ac.stc.estimation.STCLocationStatistics;

import java.util.ArrayList;
import java.util.List;

public class STCClusterSpecificParameters {
	public String copyright(){
		return "Copyright Acme Analytics 2011";
	}
	
	/**
	 * One vector per cluster, holding sums while updating and means once finished; each is
	 * numBasisPolynomials long when isScale is true, else one longer.
	 */
	private List<double[]> beta;
	private double[] nK;
	
	private int numOfCluster = 3;
	private int numBasisPolynomials = 3;
	private boolean finished = false;
	private boolean isScale = true;
	/**
	 * 
	 * @param numOfCluster the count of clusters
	 * @param numBasisPolynomials count of basis polynomials
	 * @param isScale
	 */
	public STCClusterSpecificParameters(int numOfCluster, int numBasisPolynomials, boolean isScale){
		this.numOfCluster = numOfCluster;
		this.numBasisPolynomials = numBasisPolynomials;
		this.isScale = isScale;
		
		beta = new ArrayList<double[]>();
		for(int i=0; i<this.numOfCluster; i++){
			if(isScale){
				beta.add(new double[this.numBasisPolynomials]);
			}
			else{
				beta.add(new double[this.numBasisPolynomials+1]);
			}
		}
		
		nK = new double[this.numOfCluster];
	}
	
	/**
	 * update the beta
	 * @param locationInfo
	 */
	public void update(STCLocationStatistics locationInfo){
		if(!finished){
			double[] bJ = locationInfo.getbJ();
			double[] zJ = locationInfo.getzJ();
			for(int k=0; k<numOfCluster; k++){
				nK[k] += zJ[k];
				double[] betaJ = beta.get(k);
				for(int i=0; i<betaJ.length; i++){
					// With isScale, bJ[0] is skipped, so bJ[1..] maps onto betaJ[0..]; e.g. bJ
					// {9,2,4} with zJ[k] 0.5 adds {1,2}.
					if(isScale){
						betaJ[i] += bJ[i+1]*zJ[k];
					}
					else{
						betaJ[i] += bJ[i]*zJ[k];
					}
				}
			}
		}
	}
	
	/**
	 * get the beta of the k-th cluster. return null when anything wrong happened
	 * @param k
	 * @return
	 */
	public double[] getBetaK(int k){
		if(finished){
			if(k>=0 && k<beta.size()){
				return this.beta.get(k);
			}
			return null;
		}
		
		for(int j=0; j<beta.size(); j++){
			for(int i=0; i<beta.get(j).length; i++){
				// A cluster whose total weight is zero keeps its zero sums instead of being
				// divided by zero.
				if(nK[j] != 0){
					beta.get(j)[i] /= nK[j];
				}
			}
		}
		finished = true;
		
		if(k>=0 && k<beta.size()){
			return this.beta.get(k);
		}
		
		return null;
	} 
	
	/**
	 * get all betas
	 * @return
	 */
	public List<double[]> getBetaAll(){
		if(finished){
			return this.beta;
		}
		
		for(int j=0; j<beta.size(); j++){
			for(int i=0; i<beta.get(j).length; i++){
				if(nK[j] != 0){
					beta.get(j)[i] /= nK[j];
				} 
			}
		}
		finished = true;
		
		return this.beta;
	}
	
	//getter
	public double[] getnK(){
		return this.nK;
	}
}
