/*
 * Serialises an OutputStat into a StatXML document through a StAX writer. Shared helpers write the
 * root attributes, build settings and data model, then come a Summary element of run-wide counts
 * and a Models element with one Model per kept model and one Cluster per label. Start and end
 * element calls are strictly paired, so any new element must be closed before its parent.
 */
package com.qualara.ac.stc.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.stc.base.STCInfo;
import com.qualara.ac.stc.base.STCModel;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the StatXML of an STC run: the build settings, the data model, the case summary and,
 * per kept model (best log-likelihood first), each cluster's label, size and coefficients of the
 * time basis. Each model's per-location assignment is the JSON entry it names.
 */
public class STCStatXMLExporter {

	private Parameters parameters;
	private DataModel dataModel;
	private OutputStat outputStat;

	public STCStatXMLExporter(VarList varList, STCSettings settings, Parameters parameters,
			DataModel dataModel, OutputStat outputStat) {
		this.parameters = parameters;
		this.dataModel = dataModel;
		this.outputStat = outputStat;
	}

	/**
	 * Writes the whole document from start to end; the writer is neither flushed nor closed here.
	 */
	public void export(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartDocument();
		xmlWriter.writeStartElement("StatXML");
		StatXMLHelper.writeStatXMLElementAttributes(xmlWriter);
		StatXMLHelper.writeBuildSettingsElement(xmlWriter, parameters);
		StatXMLHelper.writeDataModelElement(xmlWriter, dataModel);

		STCInfo info = outputStat.getInfo();
		xmlWriter.writeStartElement("Summary");
		StatXMLHelper.writeStatisticElement(xmlWriter, "numOfLocations", info.getNLocations());
		StatXMLHelper.writeStatisticElement(xmlWriter, "numOfCases", (double) info.getNCases());
		StatXMLHelper.writeStatisticElement(xmlWriter, "numOfMissingRecords", (double) info.getNBadCases());
		StatXMLHelper.writeStatisticElement(xmlWriter, "numOfRepeatedCases", info.getNRepeatedCases());
		StatXMLHelper.writeStatisticElement(xmlWriter, "numOfConflictCases", info.getNConflictCases());
		StatXMLHelper.writeStatisticElement(xmlWriter, "minTime", info.getMinTime());
		StatXMLHelper.writeStatisticElement(xmlWriter, "maxTime", info.getMaxTime());
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement("Models");
		for (STCModel model : outputStat.getModels()) {
			xmlWriter.writeStartElement("Model");
			// These three attributes are written only when present, so a reader must treat each as
			// optional.
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", model.getName());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "theta", model.getTheta());
			XMLHelper.writeAttributeIfNotMissing(xmlWriter, "logLikelihood", model.getLoglikelihood());
			int[] labels = model.getClusterLabel();
			int[] cases = model.getClusterCase();
			// Labels and case counts are read at the same index k, so the cluster-case array must
			// be at least as long as the label array.
			for (int k = 0; k < labels.length; k++) {
				xmlWriter.writeStartElement("Cluster");
				// Labels are stored 0-based and written 1-based; index is the cluster's 1-based
				// position within this model, so stored label 2 at position 0 gives label 3, index
				// 1.
				xmlWriter.writeAttribute("label", String.valueOf(labels[k] + 1));
				xmlWriter.writeAttribute("index", String.valueOf(k + 1));
				xmlWriter.writeAttribute("locations", String.valueOf(cases[k]));
				// A cluster with no matching beta entry, because the list is null or shorter than
				// the labels, is written without a coefficient array.
				if (model.getBeta() != null && k < model.getBeta().size()) {
					XMLHelper.writeArrayElement(xmlWriter, model.getBeta().get(k));
				}
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeEndElement();

		// Closes the StatXML root opened at the start.
		xmlWriter.writeEndElement();
		xmlWriter.writeEndDocument();
	}
}
