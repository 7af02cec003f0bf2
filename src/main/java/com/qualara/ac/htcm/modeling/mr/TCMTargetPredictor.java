package com.qualara.ac.htcm.modeling.mr;

import com.qualara.ac.htcm.modeling.setting.TargetPredictorMetric;

import java.util.ArrayList;
import java.util.List;

/** 
 * Convert metric name list to field list 
 */
 
public class TCMTargetPredictor {
	public String copyright(){
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}
		
	private TargetPredictorMetric targetPredictorMetric = null;
	private List<String> segment =null;

	/** 
	 * Construction method 
	 *
	 */ 
	public TCMTargetPredictor(List<String> segment, TargetPredictorMetric targetPredictorMetric) {
		this.segment = segment;
		this.targetPredictorMetric = targetPredictorMetric;
	} 
	

	/**
	 * Tranform target list from e.g. RawObjSizeMB to ["a","b","RawObjSizeMB"]
	 */
	public List<ArrayList<String>> getTargetList() {
		return combine(segment, targetPredictorMetric.getTargetList());		
	}

	/**
	 * Transform predictor list from e.g. RawObjSizeMB to ["a","b","RawObjSizeMB"]
	 */
	public List<ArrayList<String>> getPredictorList() {
		return combine(segment, targetPredictorMetric.getPredictorCandidateList());
	}
	
	/**
	 * Each metric gets its own copy of the segment followed by the metric name. Segment [a,b] with
	 * metrics [X,Y] gives [[a,b,X],[a,b,Y]]. The segment itself is left unchanged, and no metrics
	 * gives an empty list.
	 */
	private List<ArrayList<String>> combine(List<String> base, List<String> metrics) {
		ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
		for (String m : metrics) {
			ArrayList<String> t = new ArrayList<String>(base);
			t.add(m);
			ret.add(t);
		}
		return ret;
	}
	
}
