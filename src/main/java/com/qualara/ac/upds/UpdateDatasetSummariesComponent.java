/*
 * init stores the context and parses the parameters, then the two setters capture the summaries
 * container and the record input. updatedDataModel builds the updated model once, under the
 * instance lock, and caches it. getRecordChannels forces that build, so a missing input fails as
 * soon as the channels are asked for. The container channel hands out one container per iterator,
 * written lazily by dataModelContainer from the same cached model; both paths need init and the
 * setters to have run first.
 */
package com.qualara.ac.upds;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.upds.base.SupportedParameters;
import com.qualara.ac.upds.base.UPDSSettings;
import com.qualara.ac.upds.i18n.Messages;
import com.qualara.ac.upds.update.DataSetSummariesUpdater;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Updates the dataset summaries of the input's data model (module "upds", component "upds_"): the
 * DatasetSummaries and RecordCounts elements of the input container's XML (a StatXML, or a data
 * model) replace those of the input data model, unless IfUpdateAllSummaries is false. The input
 * records pass through unchanged under the updated data model; the updated data model also goes
 * out as a container ("DataModel", entry DataModel.xml), so a later run can read it.
 */
public class UpdateDatasetSummariesComponent implements AnalyticComponent, RecordProducer, ContainerProducer {

    private static final Logger log = Logger.getLogger(UpdateDatasetSummariesComponent.class);

    static final String MODULE_ID = "upds";
    static final String COMPONENT_ID = "upds_";
    /** Name of the output container and of its entry, as the data model readers look for them. */
    static final String DATA_MODEL_CONTAINER = "DataModel";
    static final String DATA_MODEL_ENTRY = "DataModel.xml";

    /**
     * Set by init; dataModelContainer gets its container service from it.
     */
    private ComponentContext context;
    private final UPDSSettings settings = new UPDSSettings();
    /**
     * The first non-custom record channel, or null; its name and records pass through unchanged.
     */
    private RecordChannel input;
    private ReadableContainer summariesContainer;
    /**
     * Stays null until updatedDataModel succeeds, so a call that throws is retried on the next
     * use.
     */
    private DataModel updated;
    /**
     * The written container, cached so every iterator of the container channel returns the same
     * one.
     */
    private ReadableContainer output;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ComponentDescriptor() {
            @Override
            public String getDescription() {
                return "Updates the dataset summaries of a data model";
            }

            @Override
            public String getVendor() {
                return "Example Corp.";
            }

            @Override
            public String getCopyright() {
                return "Copyright Example Corp. 2011";
            }

            @Override
            public String getVersion() {
                return "1.0";
            }

            @Override
            public Parameters getSupportedParameters() {
                return SupportedParameters.getSupportedParameters();
            }

            @Override
            public String getComponentId() {
                return COMPONENT_ID;
            }

            @Override
            public String getModuleId() {
                return MODULE_ID;
            }
        };
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        settings.parseParameters(parameters);
    }

    /**
     * The first container of the first channel holds the summaries.
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // Reset first, so a later call with no usable container clears an earlier choice.
        summariesContainer = null;
        if (inputContainers == null)
            return;
        Traversable<ContainerChannel> channels = inputContainers.build();
        // Channels are scanned until one yields a container; null or empty channels are skipped,
        // and only the first container of the chosen channel is taken.
        while (summariesContainer == null && channels != null && channels.hasNext()) {
            ContainerChannel channel = channels.next();
            ContainerIterator it = channel == null ? null : channel.getContainerIterator();
            if (it != null && it.hasNext())
                summariesContainer = it.next();
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom record channels are filtered out first; of the rest only the first is used and
        // any others are ignored.
        Traversable<RecordChannel> it = inputData == null ? null : AFUtils.filterOutCustomRecordChannels(inputData);
        input = it != null && it.hasNext() ? it.next() : null;
    }

    /**
     * The updated data model, read from the container on first use.
     */
    private synchronized DataModel updatedDataModel() {
        // Both inputs are checked only here, on first use, so the setters may be called in either
        // order before it.
        if (updated == null) {
            if (input == null)
                throw new ACException(Messages.MissingInputData);
            if (summariesContainer == null)
                throw new ACException(Messages.MissingInputContainer);
            // An input without a data model is updated as if it had an empty DataModel.
            DataModel current = input.getDataModel() == null ? new DataModel() : input.getDataModel();
            updated = new DataSetSummariesUpdater(context, current, summariesContainer, settings.getUpdateFlag())
                    .updateDataSetSummaries();
            log.debug("Updated data model: " + updated);
        }
        return updated;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Called for its side effect: a missing input raises ACException here rather than later,
        // when a consumer first reads the data model.
        updatedDataModel();
        return AFUtils.toTraversable(new RecordChannel[] { new RecordChannel() {
            @Override
            public String getName() {
                // Name and records come straight from the input channel; only the data model
                // differs from the input's.
                return input.getName();
            }

            @Override
            public DataModel getDataModel() {
                return updatedDataModel();
            }

            @Override
            public RecordIterator getRecordIterator() {
                return input.getRecordIterator();
            }
        } });
    }

    @Override
    public ContainerChannel getContainerChannel() {
        return new ContainerChannel() {
            @Override
            public String getName() {
                return DATA_MODEL_CONTAINER;
            }

            @Override
            public ContainerIterator getContainerIterator() {
                // Each call returns a new iterator with its own done flag, but all of them hand
                // back the same cached container.
                return new ContainerIterator() {
                    private boolean done = false;

                    @Override
                    public boolean hasNext() {
                        return !done;
                    }

                    @Override
                    public ReadableContainer next() {
                        // done is set before the container is built, so if dataModelContainer
                        // throws, hasNext still reports false afterwards.
                        done = true;
                        return dataModelContainer();
                    }

                    @Override
                    public float getProgress() {
                        return done ? 1f : 0f;
                    }
                };
            }
        };
    }

    /**
     * Shares the instance lock with updatedDataModel; the nested call inside it takes the same
     * lock again, which Java monitors allow.
     */
    private synchronized ReadableContainer dataModelContainer() {
        if (output == null) {
            String mimeType = MimeType.APPLICATION_VND_SPSS_DATAMODEL_XML.getMimeType();
            MetaData attrs = new MetaData(new Tuple2<String, String>("mime-type", mimeType));
            WritableContainer container = context.getContainerService().buildContainer(DATA_MODEL_CONTAINER, attrs);
            try {
                // The entry is written and its stream closed, then the container is closed, before
                // asReadableContainer is taken below.
                container.open();
                OutputStream os = container.createEntry(new ContainerEntry(DATA_MODEL_ENTRY, attrs));
                os.write(updatedDataModel().toXmlString().getBytes(StandardCharsets.UTF_8));
                os.close();
                container.close();
            } catch (IOException e) {
                // After this exception output is still null, so the next request builds a new
                // container and tries again.
                throw new ACException(e, com.qualara.ac.accode.i18n.ACMessages.XML_EXPORT_ERROR);
            }
            output = container.asReadableContainer();
        }
        return output;
    }

    /**
     * Empty: the cached data model and container are not cleared.
     */
    @Override
    public void release() {
    }

    @Override
    public void cancel() {
    }
}
