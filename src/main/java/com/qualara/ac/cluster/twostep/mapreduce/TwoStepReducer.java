/*
 * Runs the reduce side. Mapper results arriving as records are decoded by job name and folded into
 * one accumulator. getReduceResults emits that accumulator under the fixed key
 * TwoStepReducerResults, or an empty map if nothing was merged. initReducer creates the
 * accumulator from the factory; if the factory returns null, the first mapper result is adopted
 * instead.
 */
package com.qualara.ac.cluster.twostep.mapreduce;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.acmapreduce.IteratorUpdatableResult;
import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.base.MapReduceJob;
import com.qualara.ac.cluster.twostep.base.TwoStepMapReduceFactory;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TwoStepReducer implements Reducer {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	private static final Logger log = Logger.getLogger(TwoStepReducer.class);
	private MapReduceJob mrJob;
	private TwoStepMapReduceFactory factory;
	private MapReduceResult redResult;
	/**
	 * Counts the mapper records seen across every call to mergeMapperResults.
	 */
	private int nResults;
	
	public TwoStepReducer(MapReduceJob mrJob) {
		factory = new TwoStepMapReduceFactory();
		this.mrJob = mrJob;
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		// Nothing is emitted when no result exists or no mapper result was merged. A mapper result
		// adopted as the accumulator always reports 0 from getNMerged, so nResults is checked too.
		return redResult == null || (redResult.getNMerged() == 0 && nResults == 0) ? new HashMap<String, ACSerializable>() :
				ACMapReduceUtils.createResults("TwoStepReducerResults", redResult);
	}

	@Override
	public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
		redResult = factory.createReduceResult(mrJob.toString());
		if (redResult != null)
			redResult.init(parameters, varList, sharedData);
	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
		while (newIterator.hasNext()) {
			Record record = newIterator.next();
			// Each record is rebuilt as the mapper-side result type for this job before it is
			// merged.
			IteratorUpdatableResult result = factory.createMRResult(mrJob.toString(), record);
			if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
				log.debug("Mapper result " + nResults + ": " + result);
			// Until an accumulator exists, the first decoded result is cast and adopted, and later
			// records merge into it.
			if (redResult != null) {
				redResult.merge(result);
			} else
				redResult = (MapReduceResult) result;
			nResults++;
		}
		// finish runs after each call's loop, once all records of that call are merged.
		if (redResult instanceof Finishable)
			((Finishable)redResult).finish();
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("Number of mappers = " + nResults);
	}
}
