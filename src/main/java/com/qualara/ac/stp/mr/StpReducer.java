/*
 * Merges the mapper records of one reduce task into a result object chosen by the job kind.
 * initReducer stores the parameters and shared data. mergeMapperResults builds a new
 * StpReduceResult, initializes it with those values, feeds it every record, and finishes it when
 * it is Finishable. getReduceResults wraps the outcome in a single-entry map.
 */
package com.qualara.ac.stp.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.stp.mr.results.StpReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class implements Reducer: 'initReducer' and 'mergeMapperResults'
 * prepare and merge the mapper results, 'getReduceResults' returns them.
 */
public class StpReducer implements Reducer {
	
	public String copyright(){
		return "Copyright Example Vendor 2011";
	}
	protected final Logger log = Logger.getLogger(StpReducer.class);
	private Parameters parameters;
	private DataInput sharedData;
	private MapReduceJob mrJob;
	private StpReduceResult mrResult;

	public StpReducer(MapReduceJob mrJob) {
		this.mrJob = mrJob;
	}

	/**
	 * varList is accepted but not kept; the reduce result is initialized without it.
	 */
	public void initReducer(Parameters parameters, VarList varList,
			DataInput sharedData) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("initReducer");
		}
		this.parameters = parameters;
		this.sharedData = sharedData;
	}

	public void mergeMapperResults(RecordIterator iterator) {
		// A new result object is made per call, so a second call discards the earlier merge.
		mrResult = ResultFactory.generateReduceResult(mrJob);
		mrResult.init(parameters, sharedData);
		while (iterator.hasNext()) {
			Record rec = iterator.next();
			mrResult.mergeResult(rec);
		}
		if (mrResult instanceof Finishable) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Finishing...");
			}
			((Finishable) mrResult).finish();
		}
	}

	/**
	 * The map always holds exactly one entry, under "STP_ReducerResults". mergeMapperResults must
	 * run first, since it sets mrResult.
	 */
	public Map<String, ACSerializable> getReduceResults() {
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		result.put("STP_ReducerResults", mrResult.getReduceResult());

		return result;
	}
}
