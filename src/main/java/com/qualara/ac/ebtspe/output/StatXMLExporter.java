/*
 * Writes a StatXML document holding the build parameters, passed through an EBTSParamFilter, and
 * the data model, then closes the writer.
 */
package com.qualara.ac.ebtspe.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class StatXMLExporter implements XMLExporter {

    private DataModel dataModel;
    private Parameters parameters;

    /**
     * Only stores both references; nothing is read from them until export runs.
     */
    public StatXMLExporter(DataModel dataModel, Parameters parameters) {

        this.dataModel = dataModel;
        this.parameters = parameters;
    }

    /**
     * Writes out StatXML with the build settings and the data model.
     */
    @Override
    public void export(XMLStreamWriter xmlWriter) {
        try {
            xmlWriter.writeStartDocument();
            xmlWriter.writeStartElement("StatXML");

            StatXMLHelper.writeStatXMLElementAttributes(xmlWriter);

            EBTSParamFilter filter = new EBTSParamFilter();

            StatXMLHelper.writeBuildSettingsElement(xmlWriter, parameters, filter);
            StatXMLHelper.writeDataModelElement(xmlWriter, dataModel);

            // Closes the StatXML root; any stream failure is rethrown as ACException with the
            // StatXML export error message.
            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
            xmlWriter.close();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
        }
    }
}
