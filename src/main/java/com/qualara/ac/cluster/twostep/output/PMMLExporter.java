/*
 * Streams one PMML document through the given StAX writer in document order: root and header, data
 * dictionary, then the ClusteringModel with its schema, comparison measure, ClusteringField list
 * and one Cluster per final cluster, which writeCluster builds. The cluster count, feature names,
 * cluster features and thresholds come from OutputStats, and the field split and distance choice
 * come from TwoStepSettings. The code treats the first getNumConts() feature names as the
 * continuous fields and the rest as categorical. The writer is closed at the end, and an
 * XMLStreamException is rethrown as an ACException.
 */
package com.qualara.ac.cluster.twostep.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.model.OutputStats;
import com.qualara.ac.cluster.twostep.settings.ClusterLabel;
import com.qualara.ac.cluster.twostep.settings.DistMeasure;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.ApplicationInfo;

import java.util.Arrays;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the two-step model as a PMML ClusteringModel of class distributionBased: per cluster
 * its size and, in a Partition, the count, mean and standard deviation of each continuous field
 * and the category counts of each categorical field (its cluster feature). With log-likelihood
 * distance each continuous ClusteringField carries deltaK as its fieldWeight, the variance
 * added to every cluster variance. With outliers, each cluster has its distance threshold and
 * the model the outlier strength beyond which a case is an outlier (extensions
 * distanceThreshold and outlierThreshold).
 */
public class PMMLExporter implements XMLExporter {
    public String copyright() {
        return "Copyright Example Company 2011";
    }

    private final OutputStats outputStats;
    private final TwoStepSettings settings;
    private final VarList varList;
    private final ApplicationInfo appInfo;

    /**
     * Only keeps the references and reads nothing until export, so the statistics and settings
     * must be final by then.
     */
    public PMMLExporter(OutputStats outputStats, TwoStepSettings settings, VarList varList, ApplicationInfo appInfo) {
        this.outputStats = outputStats;
        this.settings = settings;
        this.varList = varList;
        this.appInfo = appInfo;
    }

    /**
     * The label of the cluster at position i: the prefix and the 1-based number ("cluster-1"),
     * or the number alone.
     */
    public static String getClusterLabel(TwoStepSettings settings, int i) {
        // Any setting other than NUMBER uses the prefix. i is zero-based, so with the default
        // prefix i = 0 gives cluster-1. StatXMLExporter calls this too, so its targetField values
        // match the ids written here.
        return settings.getClusterLabel() == ClusterLabel.NUMBER ? Integer.toString(i + 1)
                : settings.getClusterLabelPrefix() + "-" + (i + 1);
    }

    @Override
    public void export(XMLStreamWriter xmlWriter) {
        try {
            xmlWriter.writeStartDocument();
            xmlWriter.writeStartElement("PMML");
            PMMLHelper.writePMMLElementAttributre(xmlWriter);
            PMMLHelper.writeHeaderElement(xmlWriter, appInfo, "TwoStep");
            PMMLHelper.writeDataDictionaryElement(xmlWriter, varList);

            // Any measure other than EUCLIDEAN is written as log-likelihood, both in the measure
            // element and in the fieldWeight attributes below.
            boolean logLikelihood = settings.getDistMeasure() != DistMeasure.EUCLIDEAN;
            xmlWriter.writeStartElement("ClusteringModel");
            xmlWriter.writeAttribute("modelName", "TwoStep");
            xmlWriter.writeAttribute("functionName", "clustering");
            xmlWriter.writeAttribute("algorithmName", "TwoStep");
            xmlWriter.writeAttribute("modelClass", "distributionBased");
            // The loop at the end writes this many clusters and reads getFinalClusters() by the
            // same index, so that list needs at least this many entries.
            xmlWriter.writeAttribute("numberOfClusters", Integer.toString(outputStats.getNumOfClusters()));
            // writeCluster uses the same test for the per-cluster distanceThreshold, so the two
            // extensions appear together or not at all.
            if (outputStats.hasOutliers() && outputStats.getDisThresholds() != null) {
                PMMLHelper.writeExtensionElement(xmlWriter, null, "outlierThreshold",
                        XMLHelper.double2String(outputStats.getOutlierStrength()));
            }
            xmlWriter.writeStartElement("MiningSchema");
            for (String name : outputStats.getFeatureList()) {
                PMMLHelper.writeMiningFieldElement(xmlWriter, name, false);
            }
            xmlWriter.writeEndElement();

            xmlWriter.writeStartElement("ComparisonMeasure");
            xmlWriter.writeAttribute("kind", "distance");
            // An empty element needs no end tag, so the following writeEndElement closes
            // ComparisonMeasure itself.
            xmlWriter.writeEmptyElement(logLikelihood ? "loglikelihood" : "euclidean");
            xmlWriter.writeEndElement();
            for (int i = 0; i < settings.getNumConts(); i++) {
                // Attributes written after writeEmptyElement attach to that empty element until
                // the next element starts, which is why field and fieldWeight follow it directly.
                xmlWriter.writeEmptyElement("ClusteringField");
                xmlWriter.writeAttribute("field", outputStats.getFeatureList().get(i));
                if (logLikelihood) {
                    xmlWriter.writeAttribute("fieldWeight", XMLHelper.double2String(settings.getConstantDeltaK()));
                }
            }
            // The remaining names are the categorical fields, and they get no weight.
            for (int i = settings.getNumConts(); i < outputStats.getFeatureList().size(); i++) {
                xmlWriter.writeEmptyElement("ClusteringField");
                xmlWriter.writeAttribute("field", outputStats.getFeatureList().get(i));
            }
            for (int i = 0; i < outputStats.getNumOfClusters(); i++) {
                writeCluster(xmlWriter, i);
            }
            xmlWriter.writeEndElement();

            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
            xmlWriter.close();
        } catch (XMLStreamException e) {
            // Only XMLStreamException is wrapped; runtime errors such as an index out of range
            // pass through unchanged.
            throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
        }
    }

    private void writeCluster(XMLStreamWriter xmlWriter, int i) throws XMLStreamException {
        CFEntry cluster = outputStats.getFinalClusters().get(i);
        String label = getClusterLabel(settings, i);
        xmlWriter.writeStartElement("Cluster");
        xmlWriter.writeAttribute("id", label);
        xmlWriter.writeAttribute("name", label);
        xmlWriter.writeAttribute("size", Long.toString(cluster.getN()));
        // Indexed by cluster position, so when outliers are on it needs one threshold per cluster.
        double[] thresholds = outputStats.getDisThresholds();
        if (outputStats.hasOutliers() && thresholds != null) {
            PMMLHelper.writeExtensionElement(xmlWriter, null, "distanceThreshold", XMLHelper.double2String(thresholds[i]));
        }
        xmlWriter.writeStartElement("Partition");
        xmlWriter.writeAttribute("name", label);
        xmlWriter.writeAttribute("size", Long.toString(cluster.getN()));
        int numConts = settings.getNumConts();
        for (int k = 0; k < outputStats.getFeatureList().size(); k++) {
            // The non-missing count of field k. The CF arrays are indexed by feature position,
            // continuous first, in step with getFeatureList().
            long n = cluster.getNonMissing()[k];
            xmlWriter.writeStartElement("PartitionFieldStats");
            xmlWriter.writeAttribute("field", outputStats.getFeatureList().get(k));
            xmlWriter.writeEmptyElement("Counts");
            xmlWriter.writeAttribute("totalFreq", Long.toString(cluster.getN()));
            // The missing count is the cases less the non-missing ones: 10 cases with 8 values
            // give missingFreq 2.
            xmlWriter.writeAttribute("missingFreq", Long.toString(cluster.getN() - n));
            if (k < numConts) {
                // With no values, NumericInfo is left out, which avoids a division by zero.
                if (n > 0) {
                    double mean = cluster.getSums()[k] / n;
                    // Population variance from the sums: values 1, 2 and 3 give sum 6 and sum of
                    // squares 14, so the mean is 2 and the variance is 14/3 - 4 = 0.667. The clip
                    // at zero keeps rounding from giving a negative variance and a NaN square
                    // root.
                    double variance = Math.max(0.0, cluster.getSumSquareds()[k] / n - mean * mean);
                    xmlWriter.writeEmptyElement("NumericInfo");
                    xmlWriter.writeAttribute("mean", XMLHelper.double2String(mean));
                    xmlWriter.writeAttribute("standardDeviation", XMLHelper.double2String(Math.sqrt(variance)));
                }
            } else {
                // c is the index among the categorical fields. Its counts sit in nb from the
                // previous cumulative count up to its own, so with cumulative counts {3, 5}, c = 1
                // copies nb positions 3 and 4.
                int c = k - numConts;
                int start = c > 0 ? settings.getCatVarCntIndex()[c - 1] : 0;
                XMLHelper.writeArrayElement(xmlWriter,
                        Arrays.copyOfRange(cluster.getNB(), start, settings.getCatVarCntIndex()[c]));
            }
            xmlWriter.writeEndElement();
        }
        // Closes Partition, then Cluster.
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }
}
