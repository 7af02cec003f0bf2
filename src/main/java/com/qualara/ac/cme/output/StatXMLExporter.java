/*
 * Writes clustering results as a StatXML document through a StAX writer. export opens the document
 * and writes the root attributes, the build settings and a data model element, then
 * exportPMMLModel adds one PMMLModel element for each model in allOutputStats. Each PMMLModel
 * holds a model-level ModelDiagnostics followed by one ModelDiagnostics per cluster. Before either
 * writer runs, the predictor and field name arrays for the current model are rebuilt into instance
 * fields, and both writers read them, so that order must be kept. Any XMLStreamException is
 * rethrown as an ACException carrying STATXML_EXPORT_ERROR.
 */
package com.qualara.ac.cme.output;

import static com.qualara.ac.acxml.XMLHelper.writeAttributeIfNotEmpty;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.cme.base.CMEUtils;
import com.qualara.ac.cme.mapreduce.DataSummaryResult;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.ac.cme.stats.MeanVariance;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class StatXMLExporter implements XMLExporter {
    private Parameters parameters;
    private Settings settings;
    private DataModel dataModel;
    private VarList varList;
    private AllOutputStats allOutputStats;
    /**
     * names of the fields used in the model, e.g. for within in field importance
     */
    private String[] oneModelPredNames = null;
    /**
     * for coordinates feature:"field", e.g. multivariate data
     */
    private String[] oneModelFiledNames = null;

    /**
     * Maps a cluster id to the label written as targetField; an id with no entry is written as its
     * number.
     */
    private Map<Integer, String> clusterId2Name = new HashMap<>();

    /**
     * Only stores the references it is given; nothing is computed or written until export is
     * called.
     */
    public StatXMLExporter(Parameters parameters, Settings settings,
            DataModel dataModel, VarList varList,
            AllOutputStats allOutputStats, Map<Integer, String> clusterId2Name) {
        this.dataModel = dataModel;
        this.varList = varList;
        this.parameters = parameters;
        this.settings = settings;
        this.allOutputStats = allOutputStats;
        this.clusterId2Name = clusterId2Name;
    }

    /**
     * Steps run in document order: root element, root attributes, build settings, data model, then
     * all models, and finally the root and document are ended and the writer closed, so callers
     * must not write to it afterwards.
     */
    @Override
    public void export(XMLStreamWriter xmlWriter) {
        try {
            xmlWriter.writeStartDocument();
            xmlWriter.writeStartElement("StatXML");
            StatXMLHelper.writeStatXMLElementAttributes(xmlWriter);
            StatXMLHelper.writeBuildSettingsElement(xmlWriter, parameters);
            // The data model element is built by DataModelHelper from the variable list, the
            // settings and the all-data info, applied to the supplied dataModel.
            StatXMLHelper.writeDataModelElement(xmlWriter, new DataModelHelper(
                    varList, settings, allOutputStats.getAllDataInfo())
                    .createDataModel(dataModel));
            exportPMMLModel(xmlWriter);
            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
            xmlWriter.close();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
        }
    }

    /**
     * Models are visited in the key order of the map returned by getModelOut, and clusters in the
     * key order of each model's cluster map. Protected, so a subclass can replace how models are
     * written.
     */
    protected void exportPMMLModel(XMLStreamWriter xmlWriter)
            throws XMLStreamException {
        // pmml model
        Map<Integer, OneModelOutputStats> modelouts = allOutputStats
                .getModelOut();
        Iterator<Integer> modelIdIter = modelouts.keySet().iterator();
        while (modelIdIter.hasNext()) {
            Integer modelId = modelIdIter.next();
            OneModelOutputStats oneModelOutputStats = modelouts.get(modelId);

            // Both name arrays must be set before the diagnostics below, which read them from the
            // fields; settings must hold a OneModelFieldIndex for every model id, since the
            // helpers dereference it.
            oneModelPredNames = createPredNames(modelId);
            oneModelFiledNames = createFiledNames(modelId);

            xmlWriter.writeStartElement("PMMLModel");
            writeAttributeIfNotEmpty(xmlWriter, "modelID", modelId);
            // Every model element is marked with the fixed type "Cluster".
            writeAttributeIfNotEmpty(xmlWriter, "modelType", "Cluster");
            // write model diagnostics for each model
            writeModelDiagnostics4Model(xmlWriter, oneModelOutputStats, modelId);
            Map<Integer, OneClusterOutputStats> clusterOut = oneModelOutputStats
                    .getClusterOutputs();
            // With no cluster map, the PMMLModel element holds only the model-level diagnostics.
            if (null != clusterOut) {
                Iterator<Integer> clusterIdIter = clusterOut.keySet()
                        .iterator();
                while (clusterIdIter.hasNext()) {
                    Integer clusterId = clusterIdIter.next();
                    OneClusterOutputStats oneClusterOutputStats = clusterOut
                            .get(clusterId);
                    // Cluster diagnostics are nested inside the same PMMLModel, after the
                    // model-level element.
                    writeModelDiagnostics4Cluster(xmlWriter,
                            oneClusterOutputStats, clusterId);
                }
            }
            xmlWriter.writeEndElement();
        }
    }

    // writes an empty CoordinatesGroup element for each variable
    private void writeModelDiagnostics4GroupAnalysis(
            XMLStreamWriter xmlWriter, GroupAndProfileStats groupAndProfileStats)
            throws XMLStreamException {
        // A null argument writes nothing; a null inner array still writes an empty
        // ModelDiagnostics element.
        if (null == groupAndProfileStats) {
            return;
        }
        xmlWriter.writeStartElement("ModelDiagnostics");
        OneVarGroupAndProfileStats[] oneGroupAndProfileStats = groupAndProfileStats
                .getGroupAndProfileStats();
        if (null != oneGroupAndProfileStats) {
            for (int i = 0; i < oneGroupAndProfileStats.length; i++) {
                xmlWriter.writeStartElement("CoordinatesGroup");
                xmlWriter.writeEndElement();
            }
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Writes one ModelDiagnostics element for a cluster: its target label, the averaged quality
     * scores, within-field importance, and then one MultivariateData element per field; null stats
     * write nothing at all.
     */
    private void writeModelDiagnostics4Cluster(XMLStreamWriter xmlWriter,
            OneClusterOutputStats oneClusterOutputStats, Integer clusterId)
            throws XMLStreamException {
        if (null == oneClusterOutputStats) {
            return;
        }

        xmlWriter.writeStartElement("ModelDiagnostics");
        writeAttributeIfNotEmpty(xmlWriter, "dataUsage", "training");
        // For example, clusterId 3 with a map entry 3 to "A" writes targetField="A", while
        // clusterId 4 with no entry writes targetField="4".
        if (clusterId2Name.containsKey(clusterId)) {
            writeAttributeIfNotEmpty(xmlWriter, "targetField",
                    clusterId2Name.get(clusterId));
        } else {
            writeAttributeIfNotEmpty(xmlWriter, "targetField", clusterId);
        }

        // Each score array is collapsed to a single value with ArrayUtils.average; a null or empty
        // array omits that Statistic element rather than writing a placeholder.
        if (null != oneClusterOutputStats.getPurity()
                && oneClusterOutputStats.getPurity().length > 0) {
            StatXMLHelper.writeStatisticElement(xmlWriter, "Purity",
                    ArrayUtils.average(oneClusterOutputStats.getPurity()));
        }

        if (null != oneClusterOutputStats.getNMI()
                && oneClusterOutputStats.getNMI().length > 0) {
            StatXMLHelper.writeStatisticElement(xmlWriter, "NMI",
                    ArrayUtils.average(oneClusterOutputStats.getNMI()));
        }

        if (null != oneClusterOutputStats.getRI()
                && oneClusterOutputStats.getRI().length > 0) {
            StatXMLHelper.writeStatisticElement(xmlWriter, "RI",
                    ArrayUtils.average(oneClusterOutputStats.getRI()));
        }

        if (null != oneClusterOutputStats.getFMeasure()
                && oneClusterOutputStats.getFMeasure().length > 0) {
            StatXMLHelper.writeStatisticElement(xmlWriter, "Fmeasure",
                    ArrayUtils.average(oneClusterOutputStats.getFMeasure()));
        }

        // within in field importance
        if (null != oneClusterOutputStats.getWithInImportances()
                && null != oneModelPredNames
                && oneModelPredNames.length == oneClusterOutputStats
                        .getWithInImportances().length) {
            xmlWriter.writeStartElement("UnivariateData");
            writeAttributeIfNotEmpty(xmlWriter, "description",
                    "withInImportance");
            // coordinates, predictors name
            xmlWriter.writeStartElement("Coordinates");
            writeAttributeIfNotEmpty(xmlWriter, "feature", "fields");
            XMLHelper.writeArrayElement(xmlWriter, oneModelPredNames);
            xmlWriter.writeEndElement();
            // coordinates, values
            xmlWriter.writeStartElement("Coordinates");
            writeAttributeIfNotEmpty(xmlWriter, "feature", "statistic");
            writeAttributeIfNotEmpty(xmlWriter, "statistic", "importance");
            XMLHelper.writeArrayElement(xmlWriter,
                    oneClusterOutputStats.getWithInImportances());
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();
        }

        // multivariate data - cont: min, max, mean, variance, count... cat: count
        // merged from dss1 & dss2 into whole dataset
        WholeDataStats dataSummary = oneClusterOutputStats.getDataStats();
        // The multivariate section needs both the per-cluster summary and the current model's
        // field names; without either it is left out.
        if (null != dataSummary && null != oneModelFiledNames) {
            MeanVariance[] meanVariance = dataSummary.getMeanVariance();
            List<double[]> medianQuarCutPoints = dataSummary
                    .getMedianQuarCutPoints();
            DataSummaryResult[][] contDstributionSummary = dataSummary
                    .getContDstributionSummary();
            List<int[]> catFrequency = dataSummary.getCatFrequency();

            // A null array or list counts as zero variables, so the loops below just do nothing
            // for that kind.
            int numOfcontVar = null != meanVariance ? meanVariance.length : 0;
            int numOfCatVar = null != catFrequency ? catFrequency.size() : 0;

            // Guards the indexes oneModelFiledNames[i] and [numOfcontVar + j]: with 2 continuous
            // and 3 categorical variables at least 5 names are needed; with more statistics than
            // names the whole section is skipped.
            if (numOfcontVar + numOfCatVar <= oneModelFiledNames.length) {
                // Index i selects the same variable in meanVariance, medianQuarCutPoints,
                // contDstributionSummary and the field names, so these must share one
                // continuous-variable order.
                for (int i = 0; i < numOfcontVar; i++) {
                    // every multivariate data for one variable
                    xmlWriter.writeStartElement("MultivariateData");
                    writeAttributeIfNotEmpty(xmlWriter, "description",
                            oneModelFiledNames[i]);
                    // continuous variables:
                    // first put the statistics across whole dataset
                    // mean+variance
                    StatXMLHelper.writeStatisticElement(xmlWriter, "mean",
                            meanVariance[i].getfMean());
                    StatXMLHelper.writeStatisticElement(xmlWriter, "variance",
                            meanVariance[i].getfVariance());
                    // medianQuarCutPoints
                    if (null != medianQuarCutPoints) {
                        double[] medianQuarCutPoints4OneVar = medianQuarCutPoints
                                .get(i);
                        // Cut points are written only when there are exactly three, read as index
                        // 0 quarter, 1 median, 2 third quarter; any other length writes none of
                        // them.
                        if (null != medianQuarCutPoints4OneVar
                                && medianQuarCutPoints4OneVar.length == 3) {
                            StatXMLHelper.writeStatisticElement(xmlWriter,
                                    "quarter",
                                    medianQuarCutPoints.get(i)[0]);
                            StatXMLHelper.writeStatisticElement(xmlWriter,
                                    "median",
                                    medianQuarCutPoints.get(i)[1]);
                            StatXMLHelper
                                    .writeStatisticElement(
                                            xmlWriter,
                                            "third quarter",
                                            medianQuarCutPoints.get(i)[2]);
                        }
                    }
                    // count, mean, variance, min, max according to cv
                    // recreate count,mean,variance,min-max
                    if (null != contDstributionSummary
                            && null != contDstributionSummary[i]) {
                        // One slot per summary for this variable; a null summary entry leaves its
                        // count at 0 and its other slots at the Java default 0.0, while a non-null
                        // entry with count 0 gets NaN.
                        int[] count = new int[contDstributionSummary[i].length];
                        double[] mean = new double[contDstributionSummary[i].length];
                        double[] variance = new double[contDstributionSummary[i].length];
                        double[] min = new double[contDstributionSummary[i].length];
                        double[] max = new double[contDstributionSummary[i].length];
                        for (int j = 0; j < contDstributionSummary[i].length; j++) {
                            if (null != contDstributionSummary[i][j]) {
                                count[j] = contDstributionSummary[i][j]
                                        .getCount();
                                // as there are 0 count for some cv values, thus no mean, variance, min-max would be calculated, fill NaN to them
                                if (0 == count[j]) {
                                    mean[j] = Double.NaN;
                                    variance[j] = Double.NaN;
                                    min[j] = Double.NaN;
                                    max[j] = Double.NaN;
                                } else {
                                    mean[j] = contDstributionSummary[i][j]
                                            .getMean();
                                    variance[j] = contDstributionSummary[i][j]
                                            .getStdDev();
                                    min[j] = contDstributionSummary[i][j]
                                            .getMin();
                                    max[j] = contDstributionSummary[i][j]
                                            .getMax();
                                }
                            }
                        }

                        // coordinates count for multivariate data
                        xmlWriter.writeStartElement("Coordinates");
                        writeAttributeIfNotEmpty(xmlWriter, "feature",
                                "statistic");
                        writeAttributeIfNotEmpty(xmlWriter, "statistic",
                                "count");
                        XMLHelper.writeArrayElement(xmlWriter, count);
                        xmlWriter.writeEndElement();
                        // coordinates mean
                        xmlWriter.writeStartElement("Coordinates");
                        writeAttributeIfNotEmpty(xmlWriter, "feature",
                                "statistic");
                        writeAttributeIfNotEmpty(xmlWriter, "statistic",
                                "mean");
                        XMLHelper.writeArrayElement(xmlWriter, mean);
                        xmlWriter.writeEndElement();
                        // coordinates variance
                        xmlWriter.writeStartElement("Coordinates");
                        writeAttributeIfNotEmpty(xmlWriter, "feature",
                                "statistic");
                        writeAttributeIfNotEmpty(xmlWriter, "statistic",
                                "variance");
                        XMLHelper.writeArrayElement(xmlWriter, variance);
                        xmlWriter.writeEndElement();
                        // coordinates min
                        xmlWriter.writeStartElement("Coordinates");
                        writeAttributeIfNotEmpty(xmlWriter, "feature",
                                "statistic");
                        writeAttributeIfNotEmpty(xmlWriter, "statistic", "min");
                        XMLHelper.writeArrayElement(xmlWriter, min);
                        xmlWriter.writeEndElement();
                        // coordinates max
                        xmlWriter.writeStartElement("Coordinates");
                        writeAttributeIfNotEmpty(xmlWriter, "feature",
                                "statistic");
                        writeAttributeIfNotEmpty(xmlWriter, "statistic", "max");
                        XMLHelper.writeArrayElement(xmlWriter, max);
                        xmlWriter.writeEndElement();
                    }

                    // Closes the MultivariateData element for continuous variable i.
                    xmlWriter.writeEndElement();
                }

                // Categorical names start after the continuous ones, at numOfcontVar + j; a null
                // frequency array skips that variable, but j still advances, so the following
                // names stay aligned.
                for (int j = 0; j < numOfCatVar; j++) {
                    int[] frequency = catFrequency.get(j);
                    if (null != frequency) {
                        xmlWriter.writeStartElement("MultivariateData");
                        writeAttributeIfNotEmpty(xmlWriter, "description",
                                oneModelFiledNames[numOfcontVar + j]);

                        // coordinates for categorical variable
                        xmlWriter.writeStartElement("Coordinates");
                        writeAttributeIfNotEmpty(xmlWriter, "feature",
                                "statistic");
                        // write field name
                        writeAttributeIfNotEmpty(
                                xmlWriter,
                                "field",
                                oneModelFiledNames[numOfcontVar
                                        + j]);
                        // write categorical value names(string)
                        Variable var = varList
                                .getVar(oneModelFiledNames[numOfcontVar + j]);
                        // Without an encoder the label array is still written at the same length,
                        // with every entry left null.
                        String[] catValNames = new String[frequency.length];
                        if (null != var.getEncoder()) {
                            for (int k = 0; k < frequency.length; k++) {
                                catValNames[k] = var.getEncoder().decode(k)
                                        .toString();
                            }
                        }

                        XMLHelper.writeArrayElement(xmlWriter, catValNames);
                        xmlWriter.writeEndElement();

                        // coordinates, frequency
                        xmlWriter.writeStartElement("Coordinates");
                        writeAttributeIfNotEmpty(xmlWriter, "feature",
                                "statistic");
                        writeAttributeIfNotEmpty(xmlWriter, "statistic",
                                "count");
                        // write frequnecy
                        XMLHelper.writeArrayElement(xmlWriter, frequency);
                        xmlWriter.writeEndElement();

                        xmlWriter.writeEndElement();
                    }
                }
            }
        }

        // Closes the cluster ModelDiagnostics opened at the start of this method.
        xmlWriter.writeEndElement();
    }

    /**
     * Writes the model-wide ModelDiagnostics using the same four averaged scores as the cluster
     * writer, plus across-field importance; unlike that writer it has no null check, so callers
     * must pass non-null stats. The element is always written, even when every part is skipped.
     */
    private void writeModelDiagnostics4Model(XMLStreamWriter xmlWriter,
            OneModelOutputStats oneModelOutputStats, int modelID)
            throws XMLStreamException {
        xmlWriter.writeStartElement("ModelDiagnostics");
        writeAttributeIfNotEmpty(xmlWriter, "dataUsage", "training");

        if (null != oneModelOutputStats.getPurity()
                && oneModelOutputStats.getPurity().length > 0) {
            StatXMLHelper.writeStatisticElement(xmlWriter, "Purity",
                    ArrayUtils.average(oneModelOutputStats.getPurity()));
        }

        if (null != oneModelOutputStats.getNMI()
                && oneModelOutputStats.getNMI().length > 0) {
            StatXMLHelper.writeStatisticElement(xmlWriter, "NMI",
                    ArrayUtils.average(oneModelOutputStats.getNMI()));
        }

        if (null != oneModelOutputStats.getRI()
                && oneModelOutputStats.getRI().length > 0) {
            StatXMLHelper.writeStatisticElement(xmlWriter, "RI",
                    ArrayUtils.average(oneModelOutputStats.getRI()));
        }

        if (null != oneModelOutputStats.getFMeasure()
                && oneModelOutputStats.getFMeasure().length > 0) {
            StatXMLHelper.writeStatisticElement(xmlWriter, "Fmeasure",
                    ArrayUtils.average(oneModelOutputStats.getFMeasure()));
        }

        // variable importance
        if (null != oneModelOutputStats.getAcrossFieldImportance()
                && null != oneModelPredNames
                && oneModelPredNames.length == oneModelOutputStats
                        .getAcrossFieldImportance().length) {
            xmlWriter.writeStartElement("UnivariateData");
            writeAttributeIfNotEmpty(xmlWriter, "description",
                    "acrossVariableImportance");
            // coordinates, predictors name
            xmlWriter.writeStartElement("Coordinates");
            writeAttributeIfNotEmpty(xmlWriter, "feature", "fields");
            XMLHelper.writeArrayElement(xmlWriter, oneModelPredNames);
            xmlWriter.writeEndElement();
            // coordinates, values
            xmlWriter.writeStartElement("Coordinates");
            writeAttributeIfNotEmpty(xmlWriter, "feature", "statistic");
            writeAttributeIfNotEmpty(xmlWriter, "statistic", "importance");
            XMLHelper.writeArrayElement(xmlWriter,
                    oneModelOutputStats.getAcrossFieldImportance());
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();
        }

        xmlWriter.writeEndElement();
    }

    /**
     * create field names according to the model ID
     * 
     * @param modelId
     * @return continuous field names followed by categorical field names
     */
    private String[] createFiledNames(Integer modelId) {
        // Continuous names are appended first, then categorical ones, each call returning the list
        // passed to the next; the exporter relies on this order to index names against the
        // continuous and categorical statistics.
        String[] result = null;
        List<String> namesList = new ArrayList<>();
        OneModelFieldIndex modelSetting = settings.getModelSetting().get(
                modelId);
        namesList = CMEUtils.createFiledNames(namesList, varList,
                modelSetting.getContVarIndex());
        namesList = CMEUtils.createFiledNames(namesList, varList,
                modelSetting.getCatVarIndex());
        result = new String[namesList.size()];
        namesList.toArray(result);
        return result;
    }

    /**
     * create field names used in model for variable importance purposes according to the model ID
     * 
     * @param modelId
     * @return continuous model field names followed by categorical model field names
     */
    private String[] createPredNames(Integer modelId) {
        // Same build as createFiledNames, but from the model's own continuous and categorical
        // index lists, so the result matches the importance arrays rather than the summary
        // statistics.
        String[] result = null;
        List<String> namesList = new ArrayList<>();
        OneModelFieldIndex modelSetting = settings.getModelSetting().get(
                modelId);
        namesList = CMEUtils.createFiledNames(namesList, varList,
                modelSetting.getModelContIndex());
        namesList = CMEUtils.createFiledNames(namesList, varList,
                modelSetting.getModelCatIndex());
        result = new String[namesList.size()];
        namesList.toArray(result);
        return result;
    }

}
