/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework.proxy.impl;

import com.qualara.ae.componentframework.ComponentFrameworkEvent;
import com.qualara.ae.componentframework.InitInfoExtension;
import com.qualara.ae.componentframework.NotificationCallback;
import com.qualara.ae.componentframework.StreemFactoryCallback;
import com.qualara.ae.componentframework.analytic.Container;
import com.qualara.ae.componentframework.analytic.ContainerExtension;
import com.qualara.ae.componentframework.analytic.Record;
import com.qualara.ae.componentframework.analytic.RecordIterator;
import com.qualara.ae.componentframework.exception.ComponentFrameworkException;
import com.qualara.ae.componentframework.exception.MessageException;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.zip.ZipMemoryWriteContainer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Storage;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The caller's handle on one execution in the component framework: prepare hands it the
 * component's settings, input and callbacks, execute runs it, cancelExecute stops it (once) and
 * close releases it, after which it can be neither cancelled nor closed again.
 * <p>
 * The stand-in engine runs no algorithm of its own. An execution asked for output containers
 * (a model build) reads every input record through the component's iterator and sends, for each
 * container asked for, a container with one XML entry, "Execution.xml", that tells what it
 * received: the execution settings, the input containers, the number of records and, per field of
 * the input data model, the count of valid and missing values and, for numeric storages, their
 * minimum, maximum and mean. An execution asked for none (scoring) gives the input data model as
 * its output data model and the input records as its output records.
 */
public class ComponentFrameworkProxyImplExtension {
    /** The entry name of the containers the stand-in engine produces. */
    public static final String EXECUTION_ENTRY = "Execution.xml";

    private boolean cancelled = false;
    private boolean closed = false;
    private InitInfoExtension initInfo;
    private NotificationCallback callback;
    private RecordIterator outputRecords;

    /**
     * Hands the execution its settings and input and the callback that receives its results.
     */
    public synchronized void prepare(InitInfoExtension initInfo, NotificationCallback callback,
            StreemFactoryCallback streams) {
        checkOpen();
        this.initInfo = initInfo;
        this.callback = callback;
    }

    /**
     * Runs the prepared execution.
     * 
     * @param wait
     *            true to run it to its end (a model build); false to start it, so that its output
     *            records are pulled through getOutputRecordIterator
     * @throws MessageException
     *             when the input cannot be read, has no records or a required input container has
     *             no stream; the cause is the component's own failure
     */
    public void execute(boolean wait) {
        synchronized (this) {
            checkOpen();
            if (initInfo == null) {
                throw new ComponentFrameworkException("The component framework execution is not prepared");
            }
        }
        try {
            DataModel dataModel = new DataModel();
            dataModel.fromXMLString(initInfo.getInputDataModel());
            Collection<Container> inputs = initInfo.getInputContainers();
            if (inputs != null) {
                for (Container input : inputs) {
                    if (input instanceof ContainerExtension && ((ContainerExtension) input).isRequired()
                            && (input.getStream() == null || input.getStream().length == 0)) {
                        throw new MessageException("The input container " + input.getId() + " is empty");
                    }
                }
            }
            Collection<Container> outputs = initInfo.getOutputContainers();
            if (outputs == null || outputs.isEmpty()) {
                callback.notifyDataModel(initInfo.getInputDataModel());
                synchronized (this) {
                    outputRecords = initInfo.getInputRecordIterator();
                }
                return;
            }
            String report = report(dataModel, inputs, initInfo.getInputRecordIterator());
            int step = 0;
            for (Container output : outputs) {
                if (isCancelled()) {
                    return;
                }
                callback.notifyContainer(output.getId(), container(output.getId(), report));
                callback.notifyProgress(new ComponentFrameworkEvent(++step, outputs.size()));
            }
        } catch (MessageException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new MessageException(e.getMessage(), e);
        }
    }

    /**
     * @return the output records of an execution that produces records
     */
    public synchronized RecordIterator getOutputRecordIterator() {
        checkOpen();
        if (outputRecords == null) {
            throw new ComponentFrameworkException("The component framework execution produces no records");
        }
        return outputRecords;
    }

    /**
     * Cancels the execution; cancelling it again does nothing.
     * 
     * @throws ComponentFrameworkException
     *             when the execution was closed
     */
    public synchronized void cancelExecute() {
        if (closed) {
            throw new ComponentFrameworkException("The component framework execution is closed");
        }
        cancelled = true;
    }

    /**
     * Releases the execution.
     * 
     * @throws ComponentFrameworkException
     *             when it was closed already
     */
    public synchronized void close() {
        if (closed) {
            throw new ComponentFrameworkException("The component framework execution is closed already");
        }
        closed = true;
        initInfo = null;
        callback = null;
        outputRecords = null;
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    private void checkOpen() {
        if (closed) {
            throw new ComponentFrameworkException("The component framework execution is closed");
        }
    }

    /**
     * Reads every record and describes what was read.
     */
    private String report(DataModel dataModel, Collection<Container> inputs, RecordIterator records) {
        int n = dataModel.getFields().getNumberOfFields();
        List<Field> fields = new ArrayList<Field>();
        for (Field field : dataModel.getFields()) {
            fields.add(field);
        }
        long count = 0;
        long[] valid = new long[n];
        double[] sum = new double[n];
        double[] min = new double[n];
        double[] max = new double[n];
        while (records.hasNext() && !isCancelled()) {
            Record record = (Record) records.next();
            count++;
            for (int i = 0; i < n; i++) {
                Double value = null;
                boolean present;
                Storage storage = fields.get(i).getStorage();
                if (storage == Storage.INT) {
                    Long v = record.getLongValue(i);
                    value = v == null ? null : v.doubleValue();
                    present = v != null;
                } else if (storage == Storage.STRING) {
                    present = record.getStringValue(i) != null;
                } else {
                    value = record.getDoubleValue(i);
                    present = value != null;
                }
                if (present) {
                    if (valid[i] == 0 || (value != null && value < min[i])) {
                        min[i] = value == null ? 0 : value;
                    }
                    if (valid[i] == 0 || (value != null && value > max[i])) {
                        max[i] = value == null ? 0 : value;
                    }
                    valid[i]++;
                    if (value != null) {
                        sum[i] += value;
                    }
                }
            }
        }
        if (count == 0) {
            throw new MessageException("The execution received no records");
        }
        try {
            StringWriter out = new StringWriter();
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            xml.writeStartDocument();
            xml.writeStartElement("Execution");
            xml.writeAttribute("records", String.valueOf(count));
            xml.writeStartElement("Settings");
            xml.writeCData(initInfo.getExecutionXML() == null ? "" : initInfo.getExecutionXML());
            xml.writeEndElement();
            if (inputs != null) {
                for (Container input : inputs) {
                    xml.writeEmptyElement("InputContainer");
                    xml.writeAttribute("id", input.getId());
                    xml.writeAttribute("bytes", String.valueOf(input.getStream() == null ? 0 : input.getStream().length));
                }
            }
            for (int i = 0; i < n; i++) {
                Field field = fields.get(i);
                xml.writeEmptyElement("Field");
                xml.writeAttribute("name", field.getName());
                xml.writeAttribute("storage", field.getStorage().xmlName());
                xml.writeAttribute("valid", String.valueOf(valid[i]));
                xml.writeAttribute("missing", String.valueOf(count - valid[i]));
                if (field.getStorage() != Storage.STRING && valid[i] > 0) {
                    xml.writeAttribute("min", String.valueOf(min[i]));
                    xml.writeAttribute("max", String.valueOf(max[i]));
                    xml.writeAttribute("mean", String.valueOf(sum[i] / valid[i]));
                }
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
            return out.toString();
        } catch (XMLStreamException e) {
            throw new MessageException(e.getMessage(), e);
        }
    }

    /**
     * An analytic-framework container named id holding the report.
     */
    private static byte[] container(String id, String report) {
        ZipMemoryWriteContainer container = new ZipMemoryWriteContainer(id, new MetaData());
        container.open();
        try (OutputStream entry = container.createEntry(new ContainerEntry(EXECUTION_ENTRY,
                new MetaData(new Tuple2<String, String>("mime-type", "application/xml"))))) {
            entry.write(report.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MessageException(e.getMessage(), e);
        }
        container.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            container.asReadableContainer().asInputStream().transferTo(bytes);
        } catch (IOException e) {
            throw new MessageException(e.getMessage(), e);
        }
        return bytes.toByteArray();
    }
}
