/*
 * Exposes the map side of the SDP field filter as an analytic component. Its descriptor registers
 * it as "ff_mapper" under "sdp" with the full SDP parameter set. Its output channels come from
 * OutRecordChannelFactory.createMapOutput, built from the input, shared-data and container
 * channels and the parameters inherited from BaseComponent.
 */
package com.qualara.ac.sdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.sdp.base.BaseComponent;
import com.qualara.ac.sdp.fieldfilter.OutRecordChannelFactory;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class FieldFilterMapComponent extends BaseComponent
{
	public String copyright()
	{
		return "Copyright Example Vendor 2011"; //$NON-NLS-1$
	}

	public ComponentDescriptor getDescriptor()
	{
		return new ACComponentDescriptor("sdp", "ff_mapper", "mapper component of field filter component of SDP engine", //$NON-NLS-1$ //$NON-NLS-2$
				SDPSupportedParameters.getSupportedParameters());
	}

	public Traversable<? extends RecordChannel> getRecordChannels()
	{
		// The inherited fields are read at call time, so the output reflects whatever inputs the
		// base holds when asked.
		return OutRecordChannelFactory.createMapOutput(inputRecordChannel, sharedDataChannel, inputContainerChannel, parameters);
	}

}
