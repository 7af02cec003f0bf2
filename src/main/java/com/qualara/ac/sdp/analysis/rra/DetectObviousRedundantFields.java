/*
 * Flags input fields and targets whose correlation exceeds the configured threshold. detect walks
 * inputFields alongside corrFieldsTargets and targetList alongside corrBetTargets, matched by
 * index, and the getters return the two lists it builds.
 */
package com.qualara.ac.sdp.analysis.rra;

import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.stat.corr.CorrStat;

import java.util.ArrayList;
import java.util.List;

public class DetectObviousRedundantFields{
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	//input
	protected SDPSettings settings;
	protected List<String> targetList;
	protected List<String> inputFields;
	protected List<CorrStat> corrFieldsTargets;
	protected List<CorrStat> corrBetTargets;	
	
	//results
	protected List<String> redInputFields;
	protected List<String> redTargets;
	

	public DetectObviousRedundantFields(SDPSettings settings, List<String> targetList, 
			List<String> inputFields, List<CorrStat> corrFieldsTargets, List<CorrStat> corrBetTargets){
		this.settings = settings;
		this.targetList = targetList;
		this.inputFields = inputFields;
		this.corrFieldsTargets = corrFieldsTargets;
		this.corrBetTargets = corrBetTargets;
	}
	
	/*
	 * Detect obvious redundant fields and targets
	 */
	public void detect(){		
		redInputFields = new ArrayList<String>();			
		// corrFieldsTargets must be at least as long as inputFields; the comparison is strict, so
		// a correlation equal to the threshold is not flagged, unlike the inclusive check in
		// DetectInsights.
		for (int i = 0; i < inputFields.size(); i++) {
			if (corrFieldsTargets.get(i).getCorrelation() > settings.getCorrelationThreshold()){
				redInputFields.add(inputFields.get(i));
			}
		}
		
		redTargets = new ArrayList<String>();	
		for (int i = 0; i < targetList.size(); i++) {
			if (corrBetTargets.get(i).getCorrelation() > settings.getCorrelationThreshold()){
				redTargets.add(targetList.get(i));
			}
		}

	}


	
	/**
	 * Both getters return null until detect has run.
	 */
	public List<String> getRedInputFields() {
		return redInputFields;
	}

	public List<String> getRedTargets() {
		return redTargets;
	}

	
}
