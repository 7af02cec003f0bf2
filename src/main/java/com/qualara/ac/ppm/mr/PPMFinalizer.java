/*
 * Builds a map-reduce job's final result by folding every reducer output record into one result
 * object made for the job, then exposing that object's serializable form. mergeReducerResults must
 * run before getFinalizerResult, because the result field is only set there.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PPMFinalizer implements Finalizer {
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private final static Logger log = Logger.getLogger(PPMFinalizer.class);
	private PPMFinalizerResult finalizerResult;
	/**
	 * Selects which finalizer result type ResultFactory builds for this job.
	 */
	private MapReduceJob mrJob;

	public PPMFinalizer(MapReduceJob mrJob) {
		super();
		this.mrJob = mrJob;
	}
	
	@Override
	public void initFinalizer(Parameters parameters, VarList fields, DataInput sharedData) {
	}

	@Override
	public void mergeReducerResults(RecordIterator reducerResults) {
		if(log.isEnabledFor(Level.INFO))
			log.info("mergeReducerResults");
		
		// Only the iterator returned by RecordChannelHelper's filter is read from here on.
		RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(reducerResults);
		// A fresh result is made on each call, so a second call discards anything merged before.
		finalizerResult = ResultFactory.generateFinalizerResult(mrJob);
		while (newIterator.hasNext()) {
			finalizerResult.mergeResult(newIterator.next());
		}
		// Finish runs once, only after every record has been merged, and only for results that
		// implement Finishable.
		if (finalizerResult instanceof Finishable) {
			if(log.isEnabledFor(Level.INFO))
				log.info("Finishing...");			
			((Finishable) finalizerResult).finish();
		}
	}
	@Override
	public ACSerializable getFinalizerResult() {
		// Throws NullPointerException if mergeReducerResults has not run yet.
		return finalizerResult.getFinalizerResult();
	}
}
