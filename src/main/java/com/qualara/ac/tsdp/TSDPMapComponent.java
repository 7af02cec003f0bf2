/*
 * Runs the map side of the current TSDP MapReduce job and is registered as the mapper through its
 * descriptor. getRecordChannels hands the input records, the director's shared data, the
 * parameters and the input container to MapReduceFactory, which builds the mapper output.
 * setInputData only defers to BaseComponent.
 */
package com.qualara.ac.tsdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.tsdp.base.BaseComponent;
import com.qualara.ac.tsdp.mr.MapReduceFactory;
import com.qualara.ac.tsdp.settings.TSDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class TSDPMapComponent extends BaseComponent {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor(
                "tsdp",
                "tsdp_mapper",
                "mapper component of TSDP engine",
                TSDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        super.setInputData(inputData);
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // The fields used here are inherited from BaseComponent and must have been filled by the
        // framework before this call.
        return MapReduceFactory.createMapOutput(inputRecordChannel, this.sharedDataChannel, parameters, inputContainer);
    }
}
