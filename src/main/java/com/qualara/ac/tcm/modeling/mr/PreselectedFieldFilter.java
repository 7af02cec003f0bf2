/*
 * Decides during the first read which series to keep. It holds one list per complex field: the
 * list's first element is treated as the target and the rest as preselected predictors. accept
 * matches a field against every list. A target is always accepted, while a predictor is accepted
 * only while that list's count is below the limit. Counts persist across calls, and a list is
 * emptied once its target has been seen and its count has reached the limit.
 */
package com.qualara.ac.tcm.modeling.mr;

import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.modeling.parameter.ComplexField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * TCM MapReduce preselected field filter
 * 
 * @spssinterface 
 * 
 */

public class PreselectedFieldFilter {
	
	@SuppressWarnings("nls")
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	private int maxNumberOfPredictor = -1;
	@SuppressWarnings("nls")
	private List<List<FieldID>> preselectedPredictor = null;
	private int[] selectedPredictorCount = null;
	private boolean[] isTargetSelected = null;

	/**
	 * constructor
	 * @param complexFieldList
	 * @param maxNumberOfPredictor
	 */
	public PreselectedFieldFilter(List<ComplexField> complexFieldList, int maxNumberOfPredictor) {
		super();
		this.maxNumberOfPredictor = maxNumberOfPredictor;

		preselectedPredictor = new ArrayList<List<FieldID>>(complexFieldList.size());
		for (Iterator<ComplexField>iterator = complexFieldList.iterator(); iterator.hasNext();) {
			ComplexField cf = iterator.next();
			preselectedPredictor.add(cf.getPreselectedPredictorList());
		}

		int s =preselectedPredictor.size();
		selectedPredictorCount = new int[s];
		isTargetSelected = new boolean[s];
	}

	/**
	 * accept the field
	 * @param field
	 * @return true if the field is a target or a preselected predictor still within the limit
	 */
	public boolean accept(FieldID field){
		
		boolean ret = false;
		for (int i = 0; i < preselectedPredictor.size(); i++) {
			List<FieldID> ps = preselectedPredictor.get(i);
			if (ps.contains(field)){
				if (ps.get(0).equals(field)){
					ret=true;
					// The target counts toward the limit too. With a limit of 2 and the list [T,
					// A, B], records T then A reach a count of 2 and the list is emptied, so B is
					// rejected.
					selectedPredictorCount[i] += 1;
					isTargetSelected[i] = true;
				}
				else if (selectedPredictorCount[i] < maxNumberOfPredictor){
					ret=true;
					selectedPredictorCount[i] += 1;
				}
				
				// Swapping in an empty list keeps the indexes aligned with the count arrays while
				// making the list match no later field.
				if  ((selectedPredictorCount[i] >= maxNumberOfPredictor) && (isTargetSelected[i])){
					preselectedPredictor.remove(i);
					preselectedPredictor.add(i, new ArrayList<FieldID>(0));
				}
			}
		}
		
		return ret;
	}
}
