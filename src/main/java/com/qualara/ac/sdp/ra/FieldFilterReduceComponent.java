/*
 * Reduce-side field-filter component, paired with the map-side one. It has the same descriptor
 * shape and gets its output from the reduce-output factory method, using the inherited input
 * record channel, shared data channel, input container channel and parameters.
 */
package com.qualara.ac.sdp.ra;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.sdp.base.BaseComponent;
import com.qualara.ac.sdp.fieldfilter.OutRecordChannelFactory;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class FieldFilterReduceComponent extends BaseComponent{

	@Override
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	
	@Override
	public ComponentDescriptor getDescriptor() {		
		return new ACComponentDescriptor("sdp", 
				"ff_reducer", 
				"reducer component of field filter component of SDP engine", 
				SDPSupportedParameters.getSupportedParameters());
	}
	
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels(){
		// The inherited channels and parameters are passed as they stand at call time, so they
		// must be populated before output is requested.
		return OutRecordChannelFactory.createReduceOutput(inputRecordChannel, sharedDataChannel, inputContainerChannel, parameters);
	}
	

}
