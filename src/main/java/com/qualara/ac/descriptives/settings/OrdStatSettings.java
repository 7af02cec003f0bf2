/*
 * Collects the accuracy level, bin, cluster and distinct-value limits, and the sorted list of
 * percentile ranks for ordinal statistics. The constructor seeds the quartile ranks.
 * parseParameters then resolves the accuracy from two string parameters, appends the
 * all-percentile and custom ranks, removes near-duplicates and reads the numeric limits.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrdStatSettings {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/**
	 * Stays "approximate" unless parseParameters assigns it, and isComputeOrdStat treats only
	 * "none" as off.
	 */
	protected String accurayLevel = "approximate";	
	protected int maxNumOfBins = 10000;
	protected int maxNumOfCachedBins = 3000;
	protected int maxNumOfClusters = 200;
	protected int maxNumOfDistinctValuesInMap = 10000;
	protected int maxNumOfDistinctValuesInRed = 100000;
	protected double compressRangeThreshold = 0.01;
	
	/**
	 * Ranks are stored as fractions, such as 0.25 for the 25th percentile.
	 */
	protected List<Double> percentages = new ArrayList<Double>();
	
	public OrdStatSettings() {
		// force to have 25, 50, 75 percentage rank
		percentages.add(0.25);
		percentages.add(0.5);
		percentages.add(0.75);
	}
	
	public void parseParameters(Parameters params) {
		ParamParser parser = ParamParser.getParser(params);
		String percentileAccuracy = parser.getString("customPercentilesAccuracy");
		String distAccuracy = parser.getString("computeDistSummaryForNumeric");
		
		// An "exact" custom-percentile request wins, "approximate" is raised to "exact" when the
		// distribution summary asks for it, and "none" defers to the distribution setting; any
		// other value leaves the previous level.
		if(percentileAccuracy.equals("exact")) {
			this.accurayLevel = percentileAccuracy;
		} else if(percentileAccuracy.equals("approximate")) {
			if("exact".equals(distAccuracy)) {
				this.accurayLevel = distAccuracy;
			} else {
				this.accurayLevel = percentileAccuracy;
			}
		} else if(percentileAccuracy.equals("none")) {
			this.accurayLevel = distAccuracy;
		}
		
		boolean computeAllPercentiles = parser.getBool("computeAllPercentiles");
		if(computeAllPercentiles) {
			for(int i = 1; i < 100; i++) {
				// Adds 0.01 through 0.99, where 0.25, 0.5 and 0.75 repeat the seeded quartiles and
				// are removed by the dedup below.
				percentages.add(i / 100.0);
			}
		}
		
		boolean computeCustomPercentiles = parser.getBool("computeCustomPercentiles");
		if(computeCustomPercentiles) {
			List<Double> customPercentiles = parser.getDoubleList("customPercentileList");
			for(Double perct: customPercentiles) {
				// Custom values arrive as percents, so 90 becomes 0.9.
				percentages.add(perct / 100);
			}			
		}
		eraseDuplicatedPercentages();
		
		this.maxNumOfBins = parser.getInt("maxNumOfBins");
		this.maxNumOfCachedBins = parser.getInt("maxNumCachedBins");
		this.maxNumOfClusters = parser.getInt("maxNumOfClusters");
		this.maxNumOfDistinctValuesInMap = parser.getInt("maxNumOfDistinctValuesInMap");
		this.maxNumOfDistinctValuesInRed = parser.getInt("maxNumOfDistinctValuesInRed");
		this.compressRangeThreshold = parser.getDouble("compressRangeThreshold");
	}
	
	public boolean isComputeOrdStat() {
		return !accurayLevel.equals("none");
	}

	public String getAccurayLevel() {
		return accurayLevel;
	}

	public int getMaxNumOfBins() {
		return maxNumOfBins;
	}

	public int getMaxNumOfCachedBins() {
		return maxNumOfCachedBins;
	}

	public int getMaxNumOfClusters() {
		return maxNumOfClusters;
	}

	public int getMaxNumOfDistinctValuesInMap() {
		return maxNumOfDistinctValuesInMap;
	}

	public int getMaxNumOfDistinctValuesInRed() {
		return maxNumOfDistinctValuesInRed;
	}

	public double getCompressRangeThreshold() {
		return compressRangeThreshold;
	}

	public List<Double> getPercentages() {
		return percentages;
	}
	
	/**
	 * Sorts the list, then drops any rank within 1e-14 of its left neighbour. Because i stays in
	 * place after a removal, runs of three or more collapse; for example [0.5, 0.25, 0.25] sorts
	 * to [0.25, 0.25, 0.5] and ends as [0.25, 0.5].
	 */
	private void eraseDuplicatedPercentages() {
		Collections.sort(percentages);
	    int i = 0;
	    while(i < percentages.size() - 1) {
	    	if( percentages.get(i + 1) - percentages.get(i) < 1e-14) {
	    		percentages.remove(i + 1);
	    	} else {
	    		i++;
	    	}
	    }			    
	}
}
