/*
 * Turns a job name into its mapper, reducer or finalizer, and builds the mapper's output channels.
 * createMapOutput first parses the settings, then branches by job. MISSING_DETECTING and
 * FIT_AR_MODEL run a mapper over all input at once and wrap the collected list. Five later-stage
 * jobs instead use the lazily pulled channel from OutRecordChannelFactory. createFitRegMapOutput
 * wraps a prepared map of results as one multi-chunk channel.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ppm.base.MapperEnhanceHelper;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.ac.ppm.settings.SettingParser;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;

import java.io.DataInput;
import java.util.List;
import java.util.Map;

/**
 * Factory to create MapReduce components.
 * 
 */
public class PPMMapReduceFactory {

	/**
	 * Create mapper according to job name.
	 * 
	 * @param jobName
	 * @return
	 */
	public static PPMMapper createMapper(String jobName) {

		PPMMapper result = null;
		// The name must match an enum constant exactly, including case; otherwise fromString gives
		// null, and that null is what the PPMMapper constructor receives.
		MapReduceJob mrJob = MapReduceJob.fromString(jobName);

		result = new PPMMapper(mrJob);

		return result;
	}
	
	/**
	 * Create reducer according to job name.
	 * 
	 * @param jobName
	 * @return
	 */
	public static PPMReducer createReducer(String jobName) {
		
		PPMReducer result = null;
		// Same name lookup as createMapper, including a null result for unknown names.
		MapReduceJob mrJob = MapReduceJob.fromString(jobName);
		
		result = new PPMReducer(mrJob);
		
		return result;
	}
	
	/**
	 * Create finalizer according to job name.
	 * 
	 * @param jobName
	 * @return
	 */
	public static PPMFinalizer createFinalizer(String jobName) {
		
		PPMFinalizer result = null;
		MapReduceJob mrJob = MapReduceJob.fromString(jobName);
		
		result = new PPMFinalizer(mrJob);
		
		return result;
	}
	
	/**
	 * Create mapper output channel.
	 * 
	 * @param dataIter
	 * @param sharedData
	 * @param varList
	 * @param parameters
	 * @param jobName
	 * @return
	 */
	public static Traversable<? extends RecordChannel> createMapOutput(RecordIterator dataIter, 
			DataInput sharedData, VarList varList, MutableParameters parameters, MapReduceJob jobName) {
		// Settings are parsed before the switch because both branches need them to build the job's
		// data model.
		SettingParser sp = new SettingParser(varList, parameters, false);
		final PPMSettings settings = sp.parse();
		
		RecordChannel result = null;
		switch (jobName){
		case MISSING_DETECTING:
		case FIT_AR_MODEL:
			// The enum does not override toString, so the name round-trips through fromString back
			// to the same job.
			PPMMapper mapper = createMapper(jobName.toString());
			mapper.initMapper(parameters, varList, sharedData);
			// All input is consumed here, before the Traversable is returned, so the results list
			// is complete before any channel is requested.
			mapper.processRecords(dataIter);
			final List<MultiSortRecord> mapResults = mapper.getMapperResults();
			return new Traversable<RecordChannel>() {

				// One-shot flag: the first next clears it so callers see a single channel, though
				// next itself does not check the flag.
				boolean hasNext = true;

				public boolean hasNext() {
					return hasNext;
				}

				public RecordChannel next() {
					hasNext = false;
					// The data model is built when next is called, after the mapper has already
					// run.
					return MapperEnhanceHelper.generateRecordChannel("mapResultsChannel", 
							ResultFactory.createDataModel(jobName, varList, settings), 
							mapResults.iterator());
				}
			};
		case ESTIMATE_COVARIANCE:
		case REFIT_AR_MODEL:
		case REFIT_REGRESSION:
		case TRAINING_INST:
		case POST_ESTIMATION:
			// No input is read here; records are pulled only as the channel's iterator is
			// advanced.
			result = OutRecordChannelFactory.createMapOutChannel(dataIter, sharedData, 
					varList, settings, parameters, jobName);
			break;
		default:
		}
		
		// Wraps the single lazily built channel as a one-element Traversable.
		return AFUtils.toTraversable(new RecordChannel[]{result});
	}
	
	
	/**
	 * Create a special Traversable for create mapper result.
	 * @param mapResults
	 * @return
	 */
	public static Traversable<? extends RecordChannel> createFitRegMapOutput(final Map<String, ACSerializable> mapResults) {
		
		return new Traversable<RecordChannel>() {
			// Same one-shot pattern as createMapOutput; the map is passed to the channel helper
			// only when next is called.
			boolean hasNext = true;
			public boolean hasNext() {
				return hasNext;
			}
			
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", mapResults);
			}
		};
	}
	
}
