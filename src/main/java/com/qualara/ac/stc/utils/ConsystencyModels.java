/*
 * Aligns cluster labels across several STCModel fits so that matching clusters share a label.
 * adjustClusterLabel picks as template the model with the most non-empty clusters. adjustOne then
 * pairs each other model's non-empty clusters with the template's by repeatedly taking the closest
 * pairs of beta vectors, and addToValid settles clashes between tied pairs using cluster-center
 * distances. Finally, adjLabels swaps entries in that model's label array in place, so the result
 * is seen through the models themselves rather than returned.
 */
package com.qualara.ac.stc.utils;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.base.STCModel;

import java.util.ArrayList;
import java.util.List;

public class ConsystencyModels {
	public String copyright(){
		return "Copyright Acme Analytics 2011";
	}
	
	private STCModel[] models;
	/**
	 * Constructor
	 */
	public ConsystencyModels(STCModel[] models) {
		this.models = models;
	}
	
	public void adjustClusterLabel(){
		// Runs only with more than one model; with one, nothing changes.
		if(models.length>1){
			//get the template model
			int[] noEmptyClusterCount = new int[models.length];
			for(int i=0; i<models.length; i++){
				int count = getNoEmptyClusterCount(models[i].getClusterCase());
				noEmptyClusterCount[i] = count;
			}
			// The template is the model with the most non-empty clusters; the strict comparison
			// keeps the lowest index on ties, e.g. counts {3,4,4} pick model 1.
			int templateModelInd = 0;
			for(int i=1; i<noEmptyClusterCount.length; i++){
				if(noEmptyClusterCount[templateModelInd]<noEmptyClusterCount[i])
					templateModelInd = i;
			}
			List<double[]> templateBetas = models[templateModelInd].getBeta();
			int[] templateClusteLabel = models[templateModelInd].getClusterLabel();
			List<STPoint> templateClusterCenter = models[templateModelInd].getClusterCenter();
			int[] templateCases = models[templateModelInd].getClusterCase();
			// Every other model is aligned to the same template, whose labels stay unchanged.
			for(int k=0; k<models.length; k++){
				if(k != templateModelInd){
					adjustOne(templateBetas,templateClusteLabel, templateClusterCenter, templateCases, models[k]);
				}
			}
		}
		
	}
	
	/**
	 * adjust one model to the template model
	 * @param tpBetas the beta of the template model
	 * @param tpLabels
	 * @param tpCenter
	 * @param tpCases
	 * @param model
	 */
	void adjustOne(List<double[]> tpBetas, int[] tpLabels, List<STPoint> tpCenter, int[] tpCases, STCModel model){
		List<double[]> adjBetas = model.getBeta();
		int[] adjLabels = model.getClusterLabel();
		List<STPoint> adjCenter = model.getClusterCenter();
		int[] cases = model.getClusterCase();
		
		//caculate distances
		double[][] distances = new double[tpBetas.size()][adjBetas.size()];
		// Distances are filled only where both clusters have cases; the other entries stay 0, but
		// the search below skips empty clusters, so those entries are never read.
		for(int i=0; i<tpBetas.size(); i++){
			if(tpCases[i]>0){
				for(int j=0; j<adjBetas.size(); j++){
					if(cases[j]>0){
						distances[i][j] = euclideanDistance(tpBetas.get(i), adjBetas.get(j));
					}
				}
			}
		}
		
		//the result
		List<Tuple2<Integer, Integer>> finderResult = new ArrayList<Tuple2<Integer, Integer>>();
		
		// Each pass finds the smallest distance among unmatched non-empty clusters, keeps every
		// pair tied at it, and records them; the loop stops once no such pair is found.
		while(true){
			//find out the candiate
			double max = Double.MAX_VALUE;
			List<Tuple2<Integer, Integer>> temp = new ArrayList<Tuple2<Integer,Integer>>();
			boolean haveUpdate = false;
			for(int i=0; i<tpBetas.size(); i++){
				if(isIn(finderResult, i, -1) || tpCases[i]==0)
					continue;
				for(int j=0; j<adjBetas.size(); j++){
					if(isIn(finderResult, -1, j) || cases[j]==0)
						continue;
					
					// A NaN distance, which comes from betas of unequal length, never passes
					// either comparison, so such a pair is never chosen.
					if(max>distances[i][j]){
						max = distances[i][j];
						temp.clear();
						temp.add(new Tuple2<Integer, Integer>(i, j));
					}
					else if(max == distances[i][j]){
						temp.add(new Tuple2<Integer, Integer>(i, j));
					}
					haveUpdate = true;
					
				}
			}
			//no candidate 
			if(temp.size() == 0 || !haveUpdate){
				break;
			}else{
				//adjust the label
				for(int i=0; i<temp.size(); i++){
					// Tied pairs can share a cluster with each other, so each one goes through
					// addToValid to settle that clash.
					addToValid(finderResult, temp.get(i), tpCenter, adjCenter);
				}
			}
		}
		//change the labels
		adjLabels(finderResult, adjLabels, tpLabels);
	}
	
	/**
	 * change the labels 
	 * @param changeResult
	 * @param adjLabels
	 * @param tpLabels
	 */
	private void adjLabels(List<Tuple2<Integer, Integer>> changeResult, int[] adjLabels, int[] tpLabels){
		// For a match (i, j), the adjusted array is permuted so slot j holds the template's label
		// for cluster i, by swapping it with the slot that already holds that label; e.g. tpLabels
		// {0,1,2}, match (1,2) and adjLabels {0,1,2} give {0,2,1}.
		for(int i=0; i<changeResult.size(); i++){
			Tuple2<Integer, Integer> res = changeResult.get(i);
			int p = tpLabels[res.first];
			int j;
			for(j=0; j<adjLabels.length; j++){
				if(adjLabels[j] == p)
					break;
			}
			
			int temp = adjLabels[j];
			adjLabels[j] = adjLabels[res.second];
			adjLabels[res.second] = temp;
		}
	}
	
	/**
	 * add a possible pair to the final result
	 * @param validResult
	 * @param pair
	 * @param tpCenter
	 * @param center
	 * @return
	 */
	boolean addToValid(List<Tuple2<Integer, Integer>> validResult, Tuple2<Integer, Integer> pair, List<STPoint> tpCenter, List<STPoint> center){
		// A pair sharing no index with an accepted match is simply added. Otherwise it replaces
		// the matches it clashes with only if its center distance is smaller, or equal with the
		// lower index on the clashing side. Returns whether the pair was taken.
		boolean ret = false;
		if(isIn(validResult, pair.first, pair.second)){
			Tuple2<Integer, Integer> confilictF = null, confilictS = null;
			// confilictF is an accepted match with the same template index, and confilictS is one
			// with the same adjusted index.
			for(int i=0; i<validResult.size(); i++){
				if(validResult.get(i).first == pair.first){
					confilictF = validResult.get(i);
				}else if(validResult.get(i).second == pair.second){
					confilictS = validResult.get(i);
				}
			}
			//caculate the distance
			double distPair = tpCenter.get(pair.first).distance(center.get(pair.second));
			double distF = Double.NaN, distS = Double.NaN;
			if(confilictF != null){
				distF = tpCenter.get(confilictF.first).distance(center.get(confilictF.second));
			}
			if(confilictS != null){
				distS = tpCenter.get(confilictS.first).distance(center.get(confilictS.second));
			}
			// When there are clashes on both sides, the pair must win against both before either
			// match is removed.
			if(confilictF!= null && confilictS != null){
				if(distPair<distF && distPair<distS){
					validResult.remove(confilictF);
					validResult.remove(confilictS);
					validResult.add(pair);
					ret = true;
				}else{
					if(distPair == distF){
						if(pair.second<confilictF.second){
							if(distPair<distS){
								validResult.remove(confilictF);
								validResult.remove(confilictS);
								validResult.add(pair);
								ret = true;
							}
							else{
								if(distPair == distS){
									if(pair.first<confilictS.first){
										validResult.remove(confilictF);
										validResult.remove(confilictS);
										validResult.add(pair);
										ret = true;
									}
								}
							}
						}
					}
					else{
						if(distPair == distS){
							if(pair.first<confilictS.first){
								if(distPair<distF){
									validResult.remove(confilictF);
									validResult.remove(confilictS);
									validResult.add(pair);
									ret = true;
								}
								else{
									if(distPair == distF){
										if(pair.second<confilictF.second){
											validResult.remove(confilictF);
											validResult.remove(confilictS);
											validResult.add(pair);
											ret = true;
										}
									}
								}
							}
						}
					}
				}
			}
			else if(confilictF == null){
				if(distPair<distS){
					validResult.remove(confilictS);
					validResult.add(pair);
					ret = true;
				}
				else if (distPair == distS){
					if(pair.first<confilictS.first){
						validResult.remove(confilictS);
						validResult.add(pair);
						ret = true;
					}
				}
			}
			else{
				if(distPair<distF){
					validResult.remove(confilictF);
					validResult.add(pair);
					ret = true;
				}
				else{
					if(distPair == distF){
						if(pair.second<confilictF.second){
							validResult.remove(confilictF);
							validResult.add(pair);
							ret = true;
						}
					}
				}
			}
		}else{
			ret = true;
			validResult.add(pair);
		}
		
		return ret;
	}
	
	/**
	 * judge whether it is in
	 * @param finderResult
	 * @param i point i is valid
	 * @param j point j is valid
	 * @return
	 */
	private boolean isIn(List<Tuple2<Integer, Integer>> finderResult, int i, int j){
		// A -1 argument matches no stored index, so isIn(list, i, -1) tests only the template side
		// and isIn(list, -1, j) tests only the adjusted side.
		for(int t=0; t<finderResult.size(); t++){
			Tuple2<Integer, Integer> one = finderResult.get(t);
			if(one.first == i || one.second == j)
				return true;
		}
		
		return false;
	}
	
	private double euclideanDistance(double[] alpha, double[] beta){
		double ret = Double.NaN;
		
		// Returns NaN when either vector is null or the lengths differ; e.g. {0,0} and {3,4} give
		// 5.
		if(alpha != null && beta != null && alpha.length == beta.length){
			ret = 0;
			for(int i=0; i<alpha.length; i++){
				ret += Math.pow(alpha[i]-beta[i], 2);
			}
			
			ret = Math.sqrt(ret);
		}
		
		return ret;
	}
	
	/**
	 * Counts clusters with a nonzero case count, e.g. {5,0,2} gives 2.
	 */
	private int getNoEmptyClusterCount(int[] clusterCases){
		int ret = 0;
		for(int i=0; i<clusterCases.length; i++){
			if(clusterCases[i] != 0){
				ret ++;
			}
		}
		
		return ret;
	}
}
