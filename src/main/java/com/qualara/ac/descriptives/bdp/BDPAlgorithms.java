package com.qualara.ac.descriptives.bdp;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.descriptives.settings.BDPSettings;
import com.qualara.ac.descriptives.statistics.bivariate.CatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.Crosstabulation;
import com.qualara.ac.descriptives.statistics.bivariate.ScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.UniStatByCat;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.ac.descriptives.statistics.test.FTest;
import com.qualara.ac.descriptives.statistics.test.TTest;
import com.qualara.ac.acbase.efbining.Percentile;
import com.qualara.ac.acbase.efbining.PercentileList;
import com.qualara.ac.descriptives.transformationrules.BinningRule;
import com.qualara.ac.descriptives.transformationrules.MissingImputingRule;
import com.qualara.ac.descriptives.transformationrules.SupervisedMergeRule;
import com.qualara.math.MissingValue;

import java.util.HashMap;
import java.util.Map;

// Algorithms used in BDP and its related transformation rules
public class BDPAlgorithms {	
	// Equal frequency binning tolerance
    private static final double BINNING_TOL = 0D;
    
    // BDP related settings
    private BDPSettings bdpSettings;
	
	public String copyright() {
		return "Copyright Example Software Ltd. 2011";		
	}	

	public BDPAlgorithms(BDPSettings bdpSettings) {
		this.bdpSettings = bdpSettings;
	}
	
	public BinningRule handleEFBinning(PercentileList percentiles, double maxValue) {
		BinningRule cutPoints = new BinningRule();
		
		// Calculate percentiles for cut points based on the percentages				 
		PercentileList percts = percentiles.getPercentiles(bdpSettings.getPercentages4EFBinning());
		
		for (Percentile perct : percts) 
			cutPoints.add(perct.getValue());
		
		// Remove repeated values
		cutPoints.removeRepeatedValues();
		
		// Remove possible Empty Bins 
		cutPoints.removePossibleEmptyBins(maxValue, BINNING_TOL);
		
		return cutPoints;
	}	
	
	// Calculate Missing Imputing Rule for Scale to Scale Predictor based on Best-Fit Linear Regressor
	public MissingImputingRule getScaByScaMissingRule(ScaBivStat stat) {
		MissingImputingRule result = null;
		
		// Returns null when covariance or first variance is missing.
		if (!MissingValue.isMissing(stat.getCovariance()) && 
			!MissingValue.isMissing(stat.getFirstVariance())){
			
			double beta1; 
			// Near-zero first variance forces a flat slope, so the imputed value is the second
			// mean. For example, covariance 6 and variance 2 give beta1 3, and means 1 (first) and
			// 5 (second) give beta0 2.
			if (stat.getFirstVariance() > 1e-14)
				beta1 = stat.getCovariance() / stat.getFirstVariance();
			else
				beta1 = 0D;
			
			double beta0 = stat.getSecondMean() - beta1 * stat.getFirstMean();		
			
			result = 
			   new MissingImputingRule(new MissingImputingRule.ScaByScaRule(beta1, beta0), null, null, null);			
		}							
		
		return result;
	}
	
	// Calculate Missing Imputing Rule for Scale to Category Predictor based on single Gaussian distribution in each category
	public MissingImputingRule getScaByCatMissingRule(ScaByCatBivStat stat) {
		// Convert the list to map
		int size = stat.getUniStatByCatList().size();
		Map<Integer, UniStatByCat> uniStatByCatMap = new HashMap<Integer, UniStatByCat>(size);
		
		int i = 0;
		for (UniStatByCat uniStat : stat.getUniStatByCatList()){
			// Categories with non-positive weight get no entry in the map.
			if (uniStat.getWeight() > 0D){
				
				// The negated comparison also catches NaN. Missing or near-zero variance is
				// replaced by 1e-11 so the category keeps an entry in the map.
				if (MissingValue.isMissing(uniStat.getVariance()) || !(uniStat.getVariance() > 1e-14))
					// We have to replace variance to keep its entry inside the map
					uniStatByCatMap.put(i, new UniStatByCat(uniStat.getWeight(), uniStat.getMean(), 1e-11));
				else
					uniStatByCatMap.put(i, uniStat);
			}				
			
			// Advances for every category, including skipped zero-weight ones, so map keys stay
			// equal to list positions.
			i++;
		}
		
		MissingImputingRule result = 
			new MissingImputingRule(null, new MissingImputingRule.ScaByCatRule(uniStatByCatMap), null, null);	
		
		return result;
	}
	
	// Calculate Missing Imputing Rule for Category to Scale Predictor based on its conditional mean
	public MissingImputingRule getCatByScaMissingRule(ScaByCatBivStat stat) {
		int numCats = stat.getUniStatByCatList().size();
		
		Map<Integer, Double> valueMap = new HashMap<Integer, Double>(numCats);
		
		int i = 0;
		for (UniStatByCat uniStat : stat.getUniStatByCatList()){
			// Categories with a missing mean get no entry. Keys are list positions because i
			// advances for every category.
			if (!MissingValue.isMissing(uniStat.getMean()))
				valueMap.put(i, uniStat.getMean());
			i++;
		}
		
		MissingImputingRule result = 
			new MissingImputingRule(null, null, new MissingImputingRule.CatByScaRule(valueMap), null);			
		
		return result;
	}

	// Calculate Missing Imputing Rule for Category to Category Predictor based on the most frequent CatID
	public MissingImputingRule getCatByCatMissingRule(Crosstabulation stat) {
		int targetNumCats = stat.getNumRows(); 
		int inputNumCats = stat.getNumCols();
		
		// Keys are target (row) category indexes, and values are the most frequent input (column)
		// index for that row.
		Map<Integer, Integer> valueMap = new HashMap<Integer, Integer>(targetNumCats);
		
		for (int i = 0; i < targetNumCats; i++){
			int maxj = -1;
			double maxDist = Double.NEGATIVE_INFINITY;
			
			for (int j = 0; j < inputNumCats; j++){
				double catFreq = stat.get(i,j);
				// Only positive counts qualify. The strict comparison keeps the first column on
				// ties, and a row with no positive count leaves maxj at -1 and gets no entry.
				if (catFreq > 0D && catFreq > maxDist){
					maxDist = stat.get(i, j);
					maxj = j;
				}
			}
			
			if (maxj != -1)
				valueMap.put(i, maxj);
		}
		
		return new MissingImputingRule(null, null, null, new MissingImputingRule.CatByCatRule(valueMap));
	}
	
	// Supervised Merging based on Scale by Category Bivariate Statistics
	public SupervisedMergeRule getScaByCatSupervisedMergeRule(ScaByCatBivStat bivStat, MeasureLevel predictorMeasure) {			
		// Built on each call from the current merge p-value and maximum-category settings.
		SupervisedMerge supMerge = 
			new SupervisedMerge(bdpSettings.getSupMergingPValue(), bdpSettings.getSupMergingMaxCats());
								
		return supMerge.getScaByCatSupervisedMergeRule(bivStat.getUniStatByCatList(), predictorMeasure);		
	}
	
	// Supervised Merging based on Category by Category Bivariate Statistics
	public SupervisedMergeRule getCatByCatSupervisedMergeRule(CatBivStat bivStat, MeasureLevel targetMeasure, MeasureLevel predictorMeasure) {				
		SupervisedMerge supMerge = 
			new SupervisedMerge(bdpSettings.getSupMergingPValue(), bdpSettings.getSupMergingMaxCats());
								
		return supMerge.getCatByCatSupervisedMergeRule(bivStat.getCrossTable(), targetMeasure, predictorMeasure);
	}
	
	// Feature Selection for Category over Category Bivariate Statistics
	public boolean getCatByCatFeatureSelect(CatBivStat bivStat){
		boolean result = false;
		
		ChiSquareTest test = bivStat.getPearsonChiTest();
		// Returns true only when the p-value exceeds the threshold. A null test or a missing
		// p-value gives false.
		if (test != null && !MissingValue.isMissing(test.getpValue()) && 
			test.getpValue() > bdpSettings.getFeaSelectionPValue()) 
			result = true;
		
		return result;
	}
	
	// Feature Selection for Scale over Category Bivariate Statistics
	public boolean getScaByCatFeatureSelect(ScaByCatBivStat bivStat){
		boolean result = false;
		
		FTest test = bivStat.getOneWayFtest();
		if (test != null && !MissingValue.isMissing(test.getpValue()) && 
			test.getpValue() > bdpSettings.getFeaSelectionPValue()) 
			result = true;
		
		return result;
	}
	
	// Feature Selection for Category over Scale Bivariate Statistics
	public boolean getCatByScaFeatureSelect(ScaByCatBivStat bivStat){
		// Uses the same one-way F test as the scale-over-category case.
		return getScaByCatFeatureSelect(bivStat);
	}
	
	// Feature Selection for Scale over Scale Bivariate Statistics
	public boolean getScaByScaFeatureSelect(ScaBivStat bivStat){
		boolean result = false;
		
		TTest test = bivStat.getFisherTransT();
		if (test != null && !MissingValue.isMissing(test.getpValue()) &&  				
			test.getpValue() > bdpSettings.getFeaSelectionPValue()) 									
			result = true;				
					
		return result;
	}
}
