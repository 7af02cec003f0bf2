/*
 * Passes sorted records through unchanged as the reducer of the scoring job. setInputData builds
 * the record channels once, and getRecordChannels hands them to whatever follows in the reduce
 * stream: the scoring component, or the application directly when split data is dumped.
 */
package com.qualara.ac.stpscore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.stpscore.parameters.STPScoreSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

public class STPScoreReduceComponent implements AnalyticComponent, Progressable, RecordProducer {
	
	/**
	 * Member variable for the progress.
	 */
	private float progress = 0F;
	
	private Traversable<RecordChannel> recordChannels = null;

	@Override
	public ComponentDescriptor getDescriptor() {
        // Named "stp"/"score_reducer", the ids the sort plan uses for its reducer component at the
        // director's stream id "0".
        return new ACComponentDescriptor(
                "stp", 
                "score_reducer", 
                "reducer component of STPScore engine",
                STPScoreSupportedParameters.getSupportedParameters()
                );		
	}
	
	@Override
	public void init(final ComponentContext context, final Parameters parameters) {
	
	}
	
	@Override
	public void setInputContainers(final TraversableBuilder<ContainerChannel> containerBuilder) {
		// no-op for reducers
	}

	@Override
	public void setInputData(final TraversableBuilder<RecordChannel> recordBuilder) {
		// Null until this runs, and the built traversable is returned as it is, because no records
		// are read here.
		recordChannels = recordBuilder.build();
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return recordChannels;
	}

	@Override
	public float getProgress() {
		return progress;
	}
	
	@Override
	public void cancel() {
		// no-op for reducers
	}

	@Override
	public void release() {
		// no-op for reducers
	}
}
