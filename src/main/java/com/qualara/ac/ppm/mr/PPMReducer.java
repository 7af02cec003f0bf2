/*
 * Reduce step that builds one result object for the job, feeds it every mapper record, and exposes
 * it under a single map key. initReducer must run before mergeMapperResults, because the stored
 * parameters and shared data are handed to the new result's init.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.ppm.mr.results.PPMReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PPMReducer implements Reducer {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	protected final Logger log = Logger.getLogger(PPMReducer.class);
	
	private Parameters parameters;
	private DataInput sharedData;
	/**
	 * Passed to ResultFactory so the reduce result matches this job.
	 */
	private MapReduceJob mrJob;
	private PPMReduceResult mrResult;
	
	public PPMReducer(MapReduceJob mrJob){
		this.mrJob = mrJob;
	}
	
	@Override
	public void initReducer(Parameters parameters, VarList varList,
			DataInput sharedData) {
		if(log.isEnabledFor(Level.INFO)){
			log.info("initReducer");
		}

		this.parameters = parameters;
		this.sharedData = sharedData;
	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		// A fresh result is created on each call, so calling again discards everything merged
		// before.
		mrResult = ResultFactory.generateReduceResult(mrJob);
		mrResult.init(parameters, sharedData);

		while (iterator.hasNext()) {
			Record rec = iterator.next();

			mrResult.mergeResult(rec);

		}
		
		// Only results that implement Finishable get a final step after the last record.
		if(mrResult instanceof Finishable){
			if(log.isEnabledFor(Level.INFO)){
				log.info("Finishing...");
			}
			((Finishable)mrResult).finish();
		}
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		// Requires mergeMapperResults to have run first; until then mrResult is null.
		result.put("PPM_ReducerResults", mrResult.getReduceResult());
		return result;
	}

}
