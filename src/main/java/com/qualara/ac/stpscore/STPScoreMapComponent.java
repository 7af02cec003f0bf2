/*
 * Passes records through unchanged as the mapper of the scoring job. The framework hands it a
 * record builder, it builds the channels once, and it returns that same traversable as its output.
 * It reads no containers or parameters and keeps no other state.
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

public class STPScoreMapComponent implements AnalyticComponent, RecordProducer {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
    /**
     * Stays null until setInputData runs, so getRecordChannels returns null if called first.
     */
    private Traversable<RecordChannel> recordChannels = null;
    
    public STPScoreMapComponent() {
	}
    
    @Override
    public ComponentDescriptor getDescriptor() {
        // Module "stp" and component "score_mapper" are the pair that the sort plan's map stream
        // names, through the IdGroup the director builds.
        return new ACComponentDescriptor(
                "stp", 
                "score_mapper", 
                "mapper component of STPScore engine",
                STPScoreSupportedParameters.getSupportedParameters()
                );
    }

    @Override
    public void init(final ComponentContext context, final Parameters parameters) {
    
    }

    @Override
    public void setInputContainers(final TraversableBuilder<ContainerChannel> containerBuilder) {
    	// no-op for mappers
    }

    @Override
    public void setInputData(final TraversableBuilder<RecordChannel> recordBuilder) {
    	// Builds once and keeps the result, and a second call replaces the earlier channels.
    	recordChannels = recordBuilder.build();    	
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
    	return recordChannels; 
    }

    @Override
    public void cancel() {
    	// no-op for mappers
    }

    @Override
    public void release() {
    	// no-op for mappers
    }
}
