/*
 * Writes one UTF-8 XML entry into a writable container: a root element with its attributes, then a
 * build-settings element from the stored parameters, then a data-model element from the stored
 * data model. Both values are captured at construction and only read during export. XML stream
 * failures are rethrown as an ACException, and the finally block closes the stream whether or not
 * writing succeeded.
 */
package com.qualara.ac.tcm.modeling.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.tcm.Utility;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A writer that writes StatXML (build settings and data model).
 */
public class StatXMLExporter {

    public String copyright() {
        return "Copyright Northwind Labs 2011";
    }

    private DataModel dataModel;
    private Parameters parameters;

    public StatXMLExporter(VarList varList, DataModel dataModel, Parameters parameters) {
        this.dataModel = dataModel;
        this.parameters = parameters;
    }

    /**
     * Exports StatXML to a WritableContainer.
     * 
     * @param   writableContainer
     *              An instance of WritableContainer for storing StatXML.
     */
    public void exportStatXML(WritableContainer writableContainer) {
        OutputStream os = null;
        try {
            MetaData metaData = Utility.createStatXMLMetaData();
            // The entry name is fixed, so every call writes an entry of the same name.
            os = Utility.createContainerEntry(writableContainer, "StatXML.xml", metaData);

            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter xmlWriter = factory.createXMLStreamWriter(os, "UTF-8");
            xmlWriter.writeStartDocument();
            xmlWriter.writeStartElement("StatXML");
            // Attributes must follow the start element directly, because a StAX writer only
            // accepts them before any child content is written.
            StatXMLHelper.writeStatXMLElementAttributes(xmlWriter);

            // write build settings
            StatXMLHelper.writeBuildSettingsElement(xmlWriter, parameters);

            // write data model
            StatXMLHelper.writeDataModelElement(xmlWriter, dataModel);

            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
            // Closing a StAX writer does not close the underlying stream, so the finally block
            // closes it.
            xmlWriter.close();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
        } finally {
            IOUtils.close(os);
        }
    }

}
