/*
 * Combines all reducer outputs into the single final result of a two-step job. initFinalizer asks
 * the factory for a finalize result by job name and initializes it. mergeReducerResults decodes
 * each incoming record as a reduce result and merges it in, then calls finish once the records are
 * used up. getFinalizerResult hands back that accumulator.
 */
package com.qualara.ac.cluster.twostep.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.base.MapReduceJob;
import com.qualara.ac.cluster.twostep.base.TwoStepMapReduceFactory;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TwoStepFinalizer implements Finalizer {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	private static final Logger log = Logger.getLogger(TwoStepFinalizer.class);
	private MapReduceJob mrJob;
	private TwoStepMapReduceFactory factory;
	private MapReduceResult finResult;
	/**
	 * Counts merged reducer results across calls; it is never reset.
	 */
	private int nResults;
	private ACMessageService msgService;

	public TwoStepFinalizer(MapReduceJob mrJob) {
		this(mrJob, null);
	}

	public TwoStepFinalizer(MapReduceJob mrJob, ACMessageService msgService) {
		factory = new TwoStepMapReduceFactory();
		this.mrJob = mrJob;
		this.msgService = msgService;
	}
	
	@Override
	public ACSerializable getFinalizerResult() {
		return finResult;
	}

	@Override
	public void initFinalizer(Parameters parameters, VarList varList, DataInput sharedData) {
		finResult = factory.createFinalizeResult(mrJob.toString(), msgService);
		if (finResult != null)
			finResult.init(parameters, varList, sharedData);
	}

	@Override
	public void mergeReducerResults(RecordIterator reducerResults) {
		RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(reducerResults);
		while (newIterator.hasNext()) {
			Record record = newIterator.next();
			MapReduceResult redResult = factory.createReduceResult(mrJob.toString(), record);
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Merging the reducer result " + nResults + " ...");
			// When the factory gave no finalize result, the first reducer result becomes the
			// accumulator and later ones merge into it. getFinalizerResult therefore stays null
			// only if both the factory result and the records are absent.
			if (finResult != null) {
				finResult.merge(redResult);
			} else
				finResult = redResult;
			nResults++;
		}
		// Runs after each call's loop, so a second call to mergeReducerResults finishes the result
		// again.
		if (finResult instanceof Finishable)
			((Finishable)finResult).finish();
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("Number of reducers = " + nResults);
	}
}
