/*
 * Runs the reduce side of the current TSDP MapReduce job. For the TRANSPOSE job only, it also
 * produces one JSON container named TSDP_DataQuality. The job type comes from the mrJobType
 * parameter. getRecordChannels must run before getContainerChannel, because it builds the
 * container and passes it to MapReduceFactory for the reducer to write into. The container channel
 * yields that container at most once per iterator, closing it before returning a readable view.
 */
package com.qualara.ac.tsdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.tsdp.base.BaseComponent;
import com.qualara.ac.tsdp.mr.MapReduceFactory;
import com.qualara.ac.tsdp.settings.MRJobType;
import com.qualara.ac.tsdp.settings.TSDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.Closeable;

public class TSDPReduceComponent extends BaseComponent implements ContainerProducer {

    /**
     * Null unless a TRANSPOSE run created it, in which case the container channel yields nothing.
     */
    protected WritableContainer outputContainer;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor(
                "tsdp",
                "tsdp_reducer",
                "reducer component of TSDP engine",
                TSDPSupportedParameters.getSupportedParameters());
    }


    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        super.setInputData(inputData);
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {

        ParamParser parser = ParamParser.getParser(parameters);
        // valueOf throws if mrJobType does not name an MRJobType constant.
        MRJobType jobType = MRJobType.valueOf(parser.getString("mrJobType"));

        if (jobType.equals(MRJobType.TRANSPOSE)) {
            // The container is tagged as JSON through its mime-type metadata entry.
            MetaData meta = new MetaData(new Tuple2<String, String>("mime-type", MimeType.APPLICATION_JSON.getMimeType()));
            outputContainer = context.getContainerService().buildContainer("TSDP_DataQuality", meta);
        }

        // For COMPUTING, outputContainer is passed as null, so the reducer has no container to
        // write into.
        return MapReduceFactory.createReduceOutput(inputRecordChannel, this.sharedDataChannel, parameters, inputContainer, outputContainer);
    }

    @Override
    public ContainerChannel getContainerChannel() {
        return new ContainerChannel() {
            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {

                    // The value is fixed when the iterator is created, so a container built after
                    // that point is not seen.
                    private boolean hasNext = outputContainer != null;

                    @Override
                    public boolean hasNext() {
                        return hasNext;
                    }

                    @Override
                    public ReadableContainer next() {
                        hasNext = false;
                        if (null != outputContainer) {
                            // The writable container is closed before its readable form is
                            // exposed, so consumers see complete contents.
                            IOUtils.close(new Closeable[]{outputContainer});
                            return outputContainer.asReadableContainer();
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public float getProgress() {
                        return 1.0f;
                    }

                };
            }

            @Override
            public String getName() {
                return "TSDP_DataQuality";
            }
        };
    }
}
