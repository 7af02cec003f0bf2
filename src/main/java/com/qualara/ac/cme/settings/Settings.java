/*
 * Holds the clustering evaluation settings with their defaults; SettingParser fills it in. Fields
 * are stored as integer positions into the input variable list: evaluation fields in continuous
 * and categorical arrays, and one OneModelFieldIndex per clustering model. createAllFields passes
 * the evaluation arrays to every model entry. createDistance picks a distance implementation from
 * distMeasure and hands it this object.
 */
package com.qualara.ac.cme.settings;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cme.stats.dist.Distance;
import com.qualara.ac.cme.stats.dist.EuclideanDist;
import com.qualara.ac.cme.stats.dist.LogLikelihoodDist;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that holds setting values. 
 */
public class Settings{
	
	/**
	 * Significance level
	 */
	private double sigLevel = 0.05;
	private double constantDeltaK = 0.01;
	
	/**
	 * LOGLIKELIHOOD is also the branch createDistance takes for any measure other than EUCLIDEAN.
	 */
	private DistMeasure distMeasure = DistMeasure.LOGLIKELIHOOD;
	
	/**
	 * These stay null when no evaluation field of that type is given, so readers must handle null.
	 */
	private int[] evaluationContIndex;
	private int[] evaluationCatIndex;
	
	/**
	 * One entry per clustering model, added through getModelSetting, which returns this list
	 * itself rather than a copy.
	 */
	private List<OneModelFieldIndex> modelSetting = new ArrayList<OneModelFieldIndex>();
	
	private int topNfields = 3;
	private int topNQValues = 5;
	
	private double Fmeasure_beta = 1.0;
	private double BCubed_alpha = 0.5;

	/**
	 * the numbers of bins for both categorical and continuous variables to compute their distributions
	 */
	private int numBinsOfDistribution = 40;
	
	private int numBinsOfExternalEvaluation = 5;
	
	/**
	 * Cache for getConts4AllModels. Once filled it is never rebuilt, so models added later do not
	 * appear in it.
	 */
	private int[] allConts = null;
	
	private int[] groupAndProfileFields = null;
	
	
	/**
	 * Call this only after all model entries are added and the evaluation arrays are set, because
	 * each entry gets the arrays as they are at call time, possibly null.
	 */
	public void createAllFields(VarList varList){
		for(OneModelFieldIndex oneModel : modelSetting){
			oneModel.createCntIndex(evaluationContIndex, evaluationCatIndex, varList);
		}
	}
	
	public double getConstantDeltaK(){
		return constantDeltaK;
	}
	
	public Distance createDistance(){
		Distance result = null;
		switch(distMeasure){
		case EUCLIDEAN:
		{
			result = new EuclideanDist(this);
			break;
		}
		// Any value other than EUCLIDEAN, including LOGLIKELIHOOD, yields a log-likelihood
		// distance.
		default: { // as LOGLIKELIHOOD as default
			result = new LogLikelihoodDist(this);
			break;
		}
	
		}
		return result;
	}

	/** 
	 *  Get significance level 
	 */
	public double getSigLevel(){
	    return sigLevel;
	}
	
	/** 
	 *  Set significance level 
	 */
	public void setSigLevel(double sigLevel){
	    this.sigLevel = sigLevel;
	}
	
	public int[] getEvaluationContIndex() {
		return evaluationContIndex;
	}
	public void setEvaluationContIndex(int[] evaluationContIndex) {
		this.evaluationContIndex = evaluationContIndex;
	}
	public int[] getEvaluationCatIndex() {
		return evaluationCatIndex;
	}
	public void setEvaluationCatIndex(int[] evaluationCatIndex) {
		this.evaluationCatIndex = evaluationCatIndex;
	}
	
	public int getTopNfields() {
		return topNfields;
	}
	public void setTopNfields(int topNfields) {
		this.topNfields = topNfields;
	}
	
	public void setConstantDeltaK(double constantDeltaK) {
		this.constantDeltaK = constantDeltaK;
	}

	public int getNumBinsOfDistribution() {
		return numBinsOfDistribution;
	}
	
	public void setNumBinsOfDistribution(int numBinsOfDistribution) {
		this.numBinsOfDistribution = numBinsOfDistribution;
	}
	
	public int getNumBinsOfExternalEvaluation() {
		return numBinsOfExternalEvaluation;
	}

	public void setNumBinsOfExternalEvaluation(int numBinsOfExternalEvaluation) {
		this.numBinsOfExternalEvaluation = numBinsOfExternalEvaluation;
	}

	public DistMeasure getDistMeasure() {
		return distMeasure;
	}

	public void setDistMeasure(DistMeasure distMeasure) {
		this.distMeasure = distMeasure;
	}

	public List<OneModelFieldIndex> getModelSetting() {
		return modelSetting;
	}

	public int[] getConts4AllModels() {
		// Builds the union of continuous indexes across all models, in first-seen order and
		// without duplicates. For example, models with [2,5] and [5,7] give [2,5,7].
		if(null == allConts){
			List<Integer> all = new ArrayList<Integer>();
			for(OneModelFieldIndex oneModel : modelSetting){
				// Model entries whose continuous array is null contribute nothing.
				if(oneModel.getContVarIndex() !=null){
					for(int oneInd:oneModel.getContVarIndex()){
						if(!all.contains(oneInd)){
							all.add(oneInd);
						}
					}
				}
				
			}
				
			allConts = new int[all.size()];
			for(int i =0; i<all.size(); i++){
				allConts[i] = all.get(i);
			}
		}
		return allConts;
	}

	public int[] getGroupAndProfileFields() {
		return groupAndProfileFields;
	}

	public void setGroupAndProfileFields(int[] groupAndProfileFields) {
		this.groupAndProfileFields = groupAndProfileFields;
	}

	public int getTopNQValues() {
		return topNQValues;
	}

	public void setTopNQValues(int topNQValues) {
		this.topNQValues = topNQValues;
	}

	public double getFmeasure_beta() {
		return Fmeasure_beta;
	}

	public void setFmeasure_beta(double fmeasure_beta) {
		Fmeasure_beta = fmeasure_beta;
	}

	public double getBCubed_alpha() {
		return BCubed_alpha;
	}

	public void setBCubed_alpha(double bCubed_alpha) {
		BCubed_alpha = bCubed_alpha;
	}
	

}
