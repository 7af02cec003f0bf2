/*
 * Writes one StatXML.xml entry into a container. The document holds a build-settings element taken
 * from the parameters and a data-model element. The constructor keeps the data model and
 * parameters, and exportStatXML streams the document with a StAX writer.
 */
package com.qualara.ac.htcm.modeling.output;

import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamWriter;

public class StatXMLExporter {
	public String copyright(){
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}
	
	private DataModel dataModel;
	private Parameters parameters;
	public StatXMLExporter(VarList varList, DataModel dataModel, Parameters parameters) {
		this.dataModel = dataModel;
		this.parameters = parameters;
	}
	
	//write StatXML in single document mode, using container channel
	public void exportStatXML(WritableContainer writableContainer) {
		OutputStream outputStream = null;
		try {
			MetaData metaData = ContainerUtils.createStatXMLMetaData();
			// The entry stream is created first and is the one closed in the finally block,
			// whether or not writing succeeds.
			outputStream = ContainerUtils.createContainerEntry(writableContainer, "StatXML.xml", metaData);
			XMLStreamWriter xmlWriter = XMLHelper.newXMLStreamWriter(outputStream);
			//<StatXML>
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("StatXML");
			// Attributes must be written while the StatXML start tag is still open, before any
			// child element.
			StatXMLHelper.writeStatXMLElementAttributes(xmlWriter);
			
			// BuildSettings is written before the data model element.
			StatXMLHelper.writeBuildSettingsElement(xmlWriter, parameters);//BuildSettings
			StatXMLHelper.writeDataModelElement(xmlWriter, dataModel);

			//</StatXML>
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			// Closing a StAX writer flushes it but does not close the underlying stream, which is
			// why the stream is closed separately below.
			xmlWriter.close();
		} catch (Exception e) {
			// Any failure, whether from the stream or from XML writing, is rethrown as ACException
			// with the original exception as its cause.
			throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
		} finally {
			IOUtils.close(outputStream);
		}
	}

}
