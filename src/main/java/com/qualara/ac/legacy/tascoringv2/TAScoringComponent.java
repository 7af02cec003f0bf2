package com.qualara.ac.legacy.tascoringv2;

import com.qualara.ac.legacy.tascoringv2.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Storage;
import com.qualara.utilities.i18n.LocMsg;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Scores the documents of a text field with the text-analytics engine: the text model comes from
 * the first input container, the documents from the first input record channel. Each output record
 * is an input record followed by one score record of its document (see
 * {@link TAScoringComponentDescriptor} for the parameters); a document may give several output
 * records or none.
 */
public class TAScoringComponent implements AnalyticComponent, RecordProducer {
    private static final Logger log = Logger.getLogger(TAScoringComponent.class);

    private final TAScoringComponentDescriptor descriptor = new TAScoringComponentDescriptor();

    private ComponentContext context;
    private Parameters parameters;
    private RecordChannel inputRecordChannel;
    private ReadableContainer modelContainer;
    private TAScoringRecordChannel outputRecordChannel;

    public ComponentDescriptor getDescriptor() {
        return descriptor;
    }

    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    /**
     * The text model is the first container of the first container channel.
     */
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        if (inputContainers == null) {
            return;
        }
        Traversable<ContainerChannel> channels = inputContainers.build();
        if (channels != null && channels.hasNext()) {
            ContainerIterator it = channels.next().getContainerIterator();
            if (it != null && it.hasNext()) {
                modelContainer = it.next();
            }
        }
    }

    /**
     * Only the first record channel that is not a custom channel is scored.
     */
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        if (inputData == null) {
            return;
        }
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext()) {
            inputRecordChannel = it.next();
        }
    }

    /**
     * Checks that the text model, the input records and the fields named by "text" and "id" are
     * there (the text field holding strings), then starts scoring.
     */
    public Traversable<? extends RecordChannel> getRecordChannels() {
        if (modelContainer == null) {
            throw new ComponentException(new LocMsg(Messages.TEXT_MODEL_NOT_FOUND));
        }
        if (inputRecordChannel == null) {
            throw new ComponentException(new LocMsg(Messages.INPUT_DATA_NOT_FOUND));
        }
        DataModel inputModel = inputRecordChannel.getDataModel();
        String text = stringParameter(TAScoringComponentDescriptor.TEXT);
        Field textField = text == null ? null : inputModel.getFields().getField(text);
        if (textField == null) {
            throw new ComponentException(new LocMsg(Messages.INPUT_FIELD_NOT_FOUND, text,
                    TAScoringComponentDescriptor.TEXT));
        }
        if (textField.getStorage() != Storage.STRING) {
            throw new ComponentException(new LocMsg(Messages.TEXT_FIELD_NOT_STRING, text));
        }
        String id = stringParameter(TAScoringComponentDescriptor.ID);
        if (id != null && inputModel.getFields().getField(id) == null) {
            throw new ComponentException(new LocMsg(Messages.INPUT_FIELD_NOT_FOUND, id,
                    TAScoringComponentDescriptor.ID));
        }
        outputRecordChannel = new TAScoringRecordChannel(context, inputRecordChannel, parameters, modelContainer,
                toXml(inputModel));
        outputRecordChannel.init();
        return AFUtils.toTraversable(outputRecordChannel);
    }

    private String stringParameter(String name) {
        Parameter p = parameters == null ? null : parameters.getParameter(name);
        if (p == null || !(p.getValue() instanceof StringParamValue)) {
            return null;
        }
        return ((StringParamValue) p.getValue()).getValue();
    }

    /**
     * The data model as XML text (null when it cannot be written).
     */
    private static String toXml(DataModel model) {
        try {
            StringWriter sw = new StringWriter();
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
            model.write(writer);
            writer.close();
            return sw.toString();
        } catch (XMLStreamException e) {
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("Cannot write the input data model", e);
            }
            return null;
        }
    }

    public void release() {
        if (outputRecordChannel != null) {
            outputRecordChannel.release();
        }
    }

    public void cancel() {
        if (outputRecordChannel != null) {
            outputRecordChannel.cancel();
        }
    }
}
