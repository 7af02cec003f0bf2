/*
 * Map-side field-filter component. It reports its descriptor under the engine name "sdp" with the
 * engine's supported parameters. It builds its output by passing the inherited input record
 * channel, shared data channel, input container channel and parameters to the map-output factory
 * method.
 */
package com.qualara.ac.sdp.ra;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.sdp.base.BaseComponent;
import com.qualara.ac.sdp.fieldfilter.OutRecordChannelFactory;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class FieldFilterMapComponent extends BaseComponent{

	@Override
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	
	@Override
	public ComponentDescriptor getDescriptor() {
		
		return new ACComponentDescriptor("sdp", 
				"ff_mapper", 
				"mapper component of field filter component of SDP engine", 
				SDPSupportedParameters.getSupportedParameters());
	}
	
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels(){
		// The inherited channels and parameters must already be set when this is called, because
		// the factory receives them as they are at that moment.
		return OutRecordChannelFactory.createMapOutput(inputRecordChannel, sharedDataChannel, inputContainerChannel, parameters);
	}
	

}
