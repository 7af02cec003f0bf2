/*
 * Streams one StatXML document through the given StAX writer. StatXMLHelper writes the build
 * settings and data model first. Inside PMMLModel come a model-level ModelDiagnostics, then
 * sibling ModelDiagnostics elements, one per final cluster and one per outlier group. Every number
 * comes from OutputStats, and the settings it carries supply the criterion name and the cluster
 * labels. Absent per-cluster values are skipped rather than failing. The writer is closed at the
 * end, and an XMLStreamException is rethrown as an ACException.
 */
package com.qualara.ac.cluster.twostep.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.cluster.twostep.model.FilteringReasons;
import com.qualara.ac.cluster.twostep.model.OutputStats;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the StatXML of a two-step model: the build settings, the data model, and the model
 * diagnostics (goodness, criterion, field importance, the fields left out and why), then one
 * diagnostics block per cluster (size, goodness, tightness, importance, criterion and the
 * importance of each field within it) and the outliers (size and strength).
 */
public class StatXMLExporter implements XMLExporter {
    private final Parameters parameters;
    private final DataModel dataModel;
    private final OutputStats outputStats;

    /**
     * Only keeps the references; export reads them when it is called.
     */
    public StatXMLExporter(Parameters parameters, DataModel dataModel, OutputStats outputStats) {
        this.parameters = parameters;
        this.dataModel = dataModel;
        this.outputStats = outputStats;
    }

    @Override
    public void export(XMLStreamWriter xmlWriter) {
        try {
            // The settings are the ones held with the statistics, so the labels and the criterion
            // name match those numbers.
            TwoStepSettings settings = outputStats.getSettings();
            xmlWriter.writeStartDocument();
            xmlWriter.writeStartElement("StatXML");
            StatXMLHelper.writeStatXMLElementAttributes(xmlWriter);
            StatXMLHelper.writeBuildSettingsElement(xmlWriter, parameters);
            StatXMLHelper.writeDataModelElement(xmlWriter, dataModel);

            xmlWriter.writeStartElement("PMMLModel");
            xmlWriter.writeAttribute("modelType", "Cluster");
            xmlWriter.writeStartElement("ModelDiagnostics");
            xmlWriter.writeAttribute("dataUsage", "training");
            StatXMLHelper.writeStatisticElement(xmlWriter, "numberOfClusters", outputStats.getNumOfClusters());
            // The counts are passed as decimal strings from Long.toString, unlike the double
            // statistics.
            StatXMLHelper.writeStatisticElement(xmlWriter, "validCount", Long.toString(outputStats.getTotalCount()));
            StatXMLHelper.writeStatisticElement(xmlWriter, "excludedCount", Long.toString(outputStats.getTotalExcludedCount()));
            StatXMLHelper.writeStatisticElement(xmlWriter, "silhouette", outputStats.getModelGoodness());
            // The statistic is named by the enum constant, BIC or AIC; the per-cluster criterion
            // below uses the same name.
            StatXMLHelper.writeStatisticElement(xmlWriter, settings.getCriterion().name(), outputStats.getModelCriterion());
            writeImportance(xmlWriter, outputStats.getModelFieldImportance());
            // The map keeps insertion order and only the first reason per field, so fields appear
            // in the order they were first left out.
            for (Map.Entry<String, FilteringReasons> reason : settings.getFilteringReasons().entrySet()) {
                xmlWriter.writeStartElement("FilteredField");
                xmlWriter.writeAttribute("field", reason.getKey());
                xmlWriter.writeAttribute("reason", reason.getValue().name());
                xmlWriter.writeEndElement();
            }
            // Closes the model-level block; the cluster and outlier blocks follow as its siblings
            // inside PMMLModel.
            xmlWriter.writeEndElement();

            for (int i = 0; i < outputStats.getNumOfClusters(); i++) {
                xmlWriter.writeStartElement("ModelDiagnostics");
                xmlWriter.writeAttribute("dataUsage", "training");
                // The same label as the PMML Cluster id, so the two documents can be matched on
                // it.
                xmlWriter.writeAttribute("targetField", PMMLExporter.getClusterLabel(settings, i));
                StatXMLHelper.writeStatisticElement(xmlWriter, "size",
                        Long.toString(outputStats.getFinalClusters().get(i).getN()));
                writeStatistic(xmlWriter, "silhouette", outputStats.getClusterGoodness(), i);
                writeStatistic(xmlWriter, "tightness", outputStats.getClusterTightness(), i);
                writeStatistic(xmlWriter, "importance", outputStats.getClusterImportance(), i);
                writeStatistic(xmlWriter, settings.getCriterion().name(), outputStats.getClusterCriterion(), i);
                // Per-cluster field importance is optional; when present, the list is read by
                // cluster index.
                if (outputStats.getInClusterFieldImportance() != null) {
                    writeImportance(xmlWriter, outputStats.getInClusterFieldImportance().get(i));
                }
                xmlWriter.writeEndElement();
            }
            for (int i = 0; i < outputStats.getNumOfOutliers(); i++) {
                xmlWriter.writeStartElement("ModelDiagnostics");
                xmlWriter.writeAttribute("dataUsage", "training");
                // Outlier groups are numbered from 1, so the first is outlier-1.
                xmlWriter.writeAttribute("targetField", "outlier-" + (i + 1));
                StatXMLHelper.writeStatisticElement(xmlWriter, "size",
                        Long.toString(outputStats.getFinalOutliers().get(i).getSize()));
                StatXMLHelper.writeStatisticElement(xmlWriter, "strength",
                        outputStats.getFinalOutliers().get(i).getStrength());
                xmlWriter.writeEndElement();
            }
            // Closes PMMLModel, then StatXML.
            xmlWriter.writeEndElement();

            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
            xmlWriter.close();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
        }
    }

    /**
     * Holds the null and bounds check in one place, so a missing or short array writes no element
     * instead of throwing.
     */
    private static void writeStatistic(XMLStreamWriter xmlWriter, String name, double[] values, int i) {
        if (values != null && i < values.length) {
            StatXMLHelper.writeStatisticElement(xmlWriter, name, values[i]);
        }
    }

    /**
     * The importance of each field, continuous fields first, as the fields and their values.
     */
    private void writeImportance(XMLStreamWriter xmlWriter, double[] importance) throws XMLStreamException {
        // Without importance values, no UnivariateData element is written at all.
        if (importance == null) {
            return;
        }
        // Names and values are two parallel Coordinates arrays matched by position. The importance
        // array must follow the order of getFeatureList(), continuous fields first, and have the
        // same length.
        xmlWriter.writeStartElement("UnivariateData");
        xmlWriter.writeAttribute("description", "importance");
        xmlWriter.writeStartElement("Coordinates");
        xmlWriter.writeAttribute("feature", "fields");
        XMLHelper.writeArrayElement(xmlWriter, outputStats.getFeatureList());
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("Coordinates");
        xmlWriter.writeAttribute("feature", "statistic");
        xmlWriter.writeAttribute("statistic", "importance");
        XMLHelper.writeArrayElement(xmlWriter, importance);
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }
}
