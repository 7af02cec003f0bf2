/*
 * Exposes the reduce side of the SDP field filter as an analytic component, mirroring the mapper.
 * Its descriptor registers it as "ff_reducer" under "sdp" with the same SDP parameters. Its
 * outputs come from OutRecordChannelFactory.createReduceOutput over the inherited input,
 * shared-data and container channels and parameters.
 */
package com.qualara.ac.sdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.sdp.base.BaseComponent;
import com.qualara.ac.sdp.fieldfilter.OutRecordChannelFactory;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class FieldFilterReduceComponent extends BaseComponent
{

	public String copyright()
	{
		return "Copyright Example Vendor 2011"; //$NON-NLS-1$
	}

	public ComponentDescriptor getDescriptor()
	{
		return new ACComponentDescriptor("sdp", "ff_reducer", "reducer component of field filter component of SDP engine", //$NON-NLS-1$ //$NON-NLS-2$
				SDPSupportedParameters.getSupportedParameters());
	}

	public Traversable<? extends RecordChannel> getRecordChannels()
	{
		// Only the factory call differs from the mapper; the same four inherited values are passed
		// in the same order.
		return OutRecordChannelFactory.createReduceOutput(inputRecordChannel, sharedDataChannel, inputContainerChannel, parameters);
	}

}
