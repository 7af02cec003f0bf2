/*
 * Combines all reducer outputs into one result object chosen by the job kind. mergeReducerResults
 * filters the incoming iterator through RecordChannelHelper, asks ResultFactory for a new
 * StpFinalizerResult, and feeds it every remaining record. It calls finish when that object is
 * Finishable. getFinalizerResult reads the same object, so it must follow a merge.
 */
package com.qualara.ac.stp.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.stp.mr.results.StpFinalizerResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The class has following methods: initFinalizer, mergeReducerResults and
 * getFinalizerResult. The first method does nothing. Second method combines
 * results from multiple reducers to a single result. Finally result from
 * finalizer is returned in third method.
 */
public class StpFinalizer implements Finalizer {
	
	public String copyright(){
		return "Copyright Example Vendor 2011";
	}
	
	private static final Logger log = Logger.getLogger(StpFinalizer.class);

	private StpFinalizerResult finalizerResult;
	private MapReduceJob mrJob;

	public StpFinalizer(MapReduceJob mrJob) {
		this.mrJob = mrJob;
	}
	/**
	 * Parameters, variables and shared data are all ignored here.
	 */
	public void initFinalizer(Parameters parameters, VarList varList,
			DataInput sharedData) {
	}

	public void mergeReducerResults(RecordIterator reducerResults) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("mergeReducerResults");
		}
		RecordIterator newIterator = RecordChannelHelper
				.filterOutCustomRecordIteratorMultiChunks(reducerResults);
		// A new result object is made on each call, so a second call discards the earlier merge.
		finalizerResult = ResultFactory.generateFinalizerResult(mrJob);
		while (newIterator.hasNext()) {
			Record rec = newIterator.next();
			finalizerResult.mergeResult(rec);
		}
		// finish runs once, after the last record has been merged.
		if (finalizerResult instanceof Finishable) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Finishing...");
			}
			((Finishable) finalizerResult).finish();
		}
	}

	/**
	 * Requires a prior mergeReducerResults call, which is the only place finalizerResult is set.
	 */
	public ACSerializable getFinalizerResult() {

		return finalizerResult.getFinalizerResult();
	}
}
