/*
 * Accumulates evaluation output from the two reducer results. Whole-data statistics go into one
 * WholeDataStats, and per-model statistics go into a OneModelOutputStats for each model index.
 * Each per-model object is created the first time either job reports that index, and the getters
 * return these same objects.
 */
package com.qualara.ac.cme.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIOneModelResult;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIReducerResult;
import com.qualara.ac.cme.mapreduce.InterEvalDSOneModelResult;
import com.qualara.ac.cme.mapreduce.InterEvalDSReducerResult;
import com.qualara.ac.cme.settings.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * It collects all the output stats.
 */
public class AllOutputStats {
	private VarList varList = null;
	private Settings settings = null; // inputs
	
	WholeDataStats allDataInfo = null; 
	// output stats for each model
	private Map<Integer, OneModelOutputStats> modelOut = null;  

	
	public AllOutputStats(VarList variList, Settings settings)
	{
		this.varList = variList;
		this.settings = settings;
		
		allDataInfo = new WholeDataStats(this.varList, this.settings);
		modelOut  =  new HashMap<Integer, OneModelOutputStats>();
	}
	
	public void collectOutputJob1(InterEvalDSReducerResult res)
	{
		allDataInfo.collectOutputJob1(res);
		
		// Keys are model indexes from the reducer result; an existing entry is reused so that job
		// 2 adds to the statistics job 1 created.
		for(Map.Entry<Integer, InterEvalDSOneModelResult> one : res.getRedResult().entrySet()) {
			OneModelOutputStats oneModelStats = modelOut.get(one.getKey());
			if(oneModelStats == null) {
				oneModelStats = new OneModelOutputStats( this.varList, this.settings);
				modelOut.put(one.getKey(), oneModelStats);
			}
			oneModelStats.collectOutputJob1(one.getKey(), one.getValue());
		}
		
	}
	
	public void collectOutputJob2(ExterEvalDSIIReducerResult exterResult)
	{		
		allDataInfo.collectOutputJob2(exterResult);
		for(Map.Entry<Integer, ExterEvalDSIIOneModelResult> one : exterResult.getRedResult().entrySet()) {
			OneModelOutputStats oneModelStats = modelOut.get(one.getKey());
			if(oneModelStats == null) {
				oneModelStats = new OneModelOutputStats( this.varList, this.settings);
				modelOut.put(one.getKey(), oneModelStats);
			}
			// The new-category count index comes from the whole result and is passed unchanged to
			// every model.
			oneModelStats.collectOutputJob2(one.getKey(), one.getValue(), exterResult.getNewCatEvaCntIndex());	
		}
		
	}
	
	

	public WholeDataStats getAllDataInfo() {
		return allDataInfo;
	}

	public Map<Integer, OneModelOutputStats> getModelOut() {
		return modelOut;
	}
	
}
