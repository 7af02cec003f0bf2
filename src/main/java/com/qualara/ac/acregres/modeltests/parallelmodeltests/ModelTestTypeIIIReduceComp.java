/*
 * Reducer for the parallel Type III effect test. It collects the serialized partial results from
 * the input channels, merges them into one result and exposes that result as a single output
 * channel. The expected call order is init, then setInputData, then getRecordChannels. The state
 * moves from Loaded to Initialized, Running and Finished, or to Failed on an error and Canceled on
 * cancel.
 */
package com.qualara.ac.acregres.modeltests.parallelmodeltests;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.HashMap;
import java.util.Map;

public class ModelTestTypeIIIReduceComp implements AnalyticComponent, Progressable, RecordProducer {
	private CancelInfo cancelInfo = new CancelInfo();
	private ACConstants.State state = ACConstants.State.Loaded;
	private float progress = 0;
	/**
	 * Null until the merge sees at least one record; afterwards it holds the merged result under
	 * the key "1".
	 */
	private Map<String, ACSerializable> reducerResult = null;
	
	
	public void cancel() {
		cancelInfo.setCancel();
		state = ACConstants.State.Canceled;
	}

	
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>()
				{
					boolean hasNext = true;
					
					
					// Checks reducerResult on each call, so it reports no channel when the merge
					// produced nothing and at most one channel otherwise.
					public boolean hasNext() {
						if(reducerResult == null)
							hasNext = false;
						return hasNext;
					}

					
					public RecordChannel next() {
						hasNext = false;
						return RecordChannelHelper.generateCustomRecordChannelMultiChunks("redResultsChannel", reducerResult);
					}};
	}

	
	public float getProgress() {
		return this.progress;
	}

	
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("modelEffectTest",
				"modelEffectTest_reducer", "reducer component of model effect test", null);

	}

	
	public void init(ComponentContext context, Parameters parameters) {
		state = ACConstants.State.Initialized;
	}

	
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

		// do nothing
	}

	
	/**
	 * Runs the merge only when the state is Initialized, so a call before init or a second call
	 * does nothing.
	 */
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if (state == ACConstants.State.Initialized) {
			state = ACConstants.State.Running;
			try {
				Traversable<RecordChannel> iter = AFUtils
						.filterOutCustomRecordChannels(inputData);

				runReduer(iter);
			} catch (ACException e) {
				state = ACConstants.State.Failed;
				throw e;
			} catch (Exception e) {
				state = ACConstants.State.Failed;
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}

			state = ACConstants.State.Finished;
		}
	}
	
	public void release() {
		// do nothing
	}
	
	private void runReduer(Traversable<RecordChannel> iter) {
		
		RecordIterator mapperResultsIter = null;
		// Skips the channel named redSharedDataChannel and keeps the record iterator of the other
		// channel. If several other channels arrive, the records come from the last one seen.
		while (iter.hasNext()) {
			RecordChannel ch = iter.next();
			String name = ch.getName();
			RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(ch.getRecordIterator());
			if (name.equals("redSharedDataChannel")) {
				continue;
			} else {
				mapperResultsIter = it;
			}
		}

		ModelTestTypeIIIMRResult result =null;

		// The first record is deserialized into the accumulator, and each later record is merged
		// into it in record order. Example: records A, B and C give A merged with B, and then that
		// result merged with C.
		while(null != mapperResultsIter && mapperResultsIter.hasNext()) {
			Record keyedRecord = mapperResultsIter.next();
			if(result == null)
			{
				result = ACSerializationUtils.readObject(ModelTestTypeIIIMRResult.class,
						keyedRecord);
				
			}else
			{
				ModelTestTypeIIIMRResult mapResult = ACSerializationUtils.readObject(ModelTestTypeIIIMRResult.class,
						keyedRecord);

				result.merge(mapResult);	
				
			}
			

		}
		
		// With no mapper records, reducerResult is set to null, so getRecordChannels yields
		// nothing.
		if(result!=null)
		{
			this.reducerResult = new HashMap<String, ACSerializable>();
			this.reducerResult.put("1", result);		
		}else
		{
			this.reducerResult = null;
		}
	

	}
	
}
