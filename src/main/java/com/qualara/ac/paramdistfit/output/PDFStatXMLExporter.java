/*
 * Writes the fitting results as StatXML: the run's settings and counts, then one Group element per
 * group with its Distribution elements, then the group comparisons. In big-data mode the results
 * are a flat collection, so export regroups them by group index and puts the selected fit first.
 * Otherwise each group's main fit and its other models are written as stored. writeModel leaves
 * out NaN numbers and bounds it lacks data for, and paramNames, which the PMML export also uses,
 * decides which parameters get written.
 */
package com.qualara.ac.paramdistfit.output;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.model.PDFGroupComparisonStats;
import com.qualara.ac.paramdistfit.model.PDFGroupResult;
import com.qualara.ac.paramdistfit.model.PDFOutputStats;
import com.qualara.ac.paramdistfit.mr.PDFReduceResult;
import com.qualara.ac.paramdistfit.mr.PDFUtils;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the distribution fitting as StatXML: for each group its fitted distribution (the
 * selected one first, then the others fitted with AUTO) with parameters, confidence intervals,
 * log-likelihood, AIC, BIC, goodness of fit and median rank regression, then the group
 * comparisons.
 */
public class PDFStatXMLExporter implements XMLExporter {

    private final DataModel dataModel;
    private final VarList varList;
    private final MutableParameters parameters;
    private final PDFSettings settings;
    private final PDFOutputStats outputStats;

    public PDFStatXMLExporter(DataModel dataModel, VarList varList, MutableParameters parameters,
            PDFSettings settings, PDFOutputStats outputStats) {
        this.dataModel = dataModel;
        this.varList = varList;
        this.parameters = parameters;
        this.settings = settings;
        this.outputStats = outputStats;
    }

    /**
     * The names of a distribution's reported parameters.
     */
    public static String[] paramNames(DistributionType dist) {
        // Every distribution other than exponential and lognormal gets the two names scale and
        // shape. Callers stop at the shorter array, so only the first two values of a longer
        // parameter array are written.
        switch (dist) {
            case EXPONENTIAL:
                return new String[] { "scale" };
            case LOGNORMAL:
                return new String[] { "mu", "sigma" };
            default:
                return new String[] { "scale", "shape" };
        }
    }

    @Override
    public void export(XMLStreamWriter xmlWriter) {
        try {
            xmlWriter.writeStartDocument();
            xmlWriter.writeStartElement("StatXML");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "version", "1.0");
            xmlWriter.writeStartElement("DistributionFitting");
            xmlWriter.writeAttribute("distribution", settings.getDistributionType().name());
            xmlWriter.writeAttribute("method", settings.getParamEstimationMethod().name());
            xmlWriter.writeAttribute("goodModels", String.valueOf(outputStats.getnGoodModels()));
            xmlWriter.writeAttribute("bigData", String.valueOf(outputStats.isBigData()));
            if (outputStats.isBigData()) {
                // The fits of a group, the selected one first.
                Map<Integer, List<PDFGroupResult>> groups = new TreeMap<Integer, List<PDFGroupResult>>();
                for (PDFGroupResult result : outputStats.getGroupBigDataResults().values()) {
                    List<PDFGroupResult> fits = groups.get(result.getGroup());
                    if (fits == null) {
                        fits = new ArrayList<PDFGroupResult>();
                        groups.put(result.getGroup(), fits);
                    }
                    // A selected fit goes in at the front and the others are appended. Arrivals A,
                    // then B (selected), then C give [A], then [B, A], then [B, A, C]. If no fit
                    // is selected, the first to arrive leads the list.
                    fits.add(result.isModelSelected() ? 0 : fits.size(), result);
                }
                for (Map.Entry<Integer, List<PDFGroupResult>> entry : groups.entrySet()) {
                    // The first fit is written as the group's main fit and the rest as a subList
                    // view of the others, which is empty for a group with a single fit.
                    writeGroup(xmlWriter, entry.getKey(), entry.getValue().get(0),
                            entry.getValue().subList(1, entry.getValue().size()));
                }
            } else {
                // Here groups are written in the map's own iteration order, and getOtherModels may
                // be null, which writeGroup accepts.
                for (Map.Entry<Integer, PDFReduceResult> entry : outputStats.getGroupDistributions().entrySet()) {
                    writeGroup(xmlWriter, entry.getKey(), entry.getValue().getGroupRes(),
                            entry.getValue().getOtherModels());
                }
            }
            // Comparisons come after all groups and are skipped entirely when there are none.
            if (outputStats.getGroupComparisonStats() != null) {
                for (PDFGroupComparisonStats stats : outputStats.getGroupComparisonStats()) {
                    xmlWriter.writeStartElement("GroupComparison");
                    xmlWriter.writeAttribute("group1", groupName(stats.getGroups().first));
                    xmlWriter.writeAttribute("group2", groupName(stats.getGroups().second));
                    xmlWriter.writeAttribute("distribution", stats.getDistribution().name());
                    xmlWriter.writeAttribute("chiSquare", XMLHelper.double2String(stats.getChiSquare()));
                    xmlWriter.writeAttribute("df", String.valueOf(stats.getDf()));
                    xmlWriter.writeAttribute("significance", XMLHelper.double2String(stats.getSignificance()));
                    xmlWriter.writeEndElement();
                }
            }
            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
        }
    }

    /**
     * Returns an empty label for group -1 or when no index-to-group map exists, so comparison
     * attributes are still written.
     */
    private String groupName(int group) {
        if (group == -1 || outputStats.getIndex2Group() == null) {
            return "";
        }
        return PDFUtils.group2String(varList, settings.getGroupFieldIndexes(), outputStats.getIndex2Group().get(group));
    }

    private void writeGroup(XMLStreamWriter xmlWriter, int group, PDFGroupResult result, List<PDFGroupResult> others)
            throws XMLStreamException {
        xmlWriter.writeStartElement("Group");
        // With no grouping (group -1), the Group element has no name attribute.
        if (group != -1) {
            xmlWriter.writeAttribute("name", groupName(group));
        }
        writeModel(xmlWriter, result);
        if (others != null) {
            for (PDFGroupResult other : others) {
                writeModel(xmlWriter, other);
            }
        }
        xmlWriter.writeEndElement();
    }

    private void writeModel(XMLStreamWriter xmlWriter, PDFGroupResult result) throws XMLStreamException {
        xmlWriter.writeStartElement("Distribution");
        xmlWriter.writeAttribute("type", result.getDistribution().name());
        xmlWriter.writeAttribute("method", result.getEstMethod().name());
        xmlWriter.writeAttribute("built", String.valueOf(result.isModelBuilt()));
        xmlWriter.writeAttribute("selected", String.valueOf(result.isModelSelected()));
        // writeNumber leaves out NaN values, so an unset log-likelihood, AIC, BIC or goodness
        // result simply has no attribute.
        writeNumber(xmlWriter, "logLikelihood", result.getLogLikelihood());
        writeNumber(xmlWriter, "AIC", result.getAic());
        writeNumber(xmlWriter, "BIC", result.getBic());
        writeNumber(xmlWriter, "totalWeight", result.getTotalW());
        writeNumber(xmlWriter, "goodnessChiSquare", result.getGoodnessChiSquare());
        writeNumber(xmlWriter, "goodnessSignificance", result.getGoodnessPValue());
        double[] params = result.getParams();
        double[] ci = result.getCIparams();
        String[] names = paramNames(result.getDistribution());
        // params may be null, in which case no Parameter element is written. Otherwise the loop
        // runs to the shorter of parameters and names.
        for (int i = 0; params != null && i < params.length && i < names.length; i++) {
            xmlWriter.writeStartElement("Parameter");
            xmlWriter.writeAttribute("name", names[i]);
            xmlWriter.writeAttribute("value", XMLHelper.double2String(params[i]));
            // Intervals are stored as lower and upper pairs, so parameter i uses ci[2i] and
            // ci[2i+1]. For i = 1 that means ci[2] and ci[3], which need a length of at least 4,
            // otherwise the bounds are left out.
            if (ci != null && ci.length >= 2 * (i + 1)) {
                xmlWriter.writeAttribute("lower", XMLHelper.double2String(ci[2 * i]));
                xmlWriter.writeAttribute("upper", XMLHelper.double2String(ci[2 * i + 1]));
            }
            xmlWriter.writeEndElement();
        }
        // The median rank regression block is written only when that information is present.
        if (result.getMrrInfo() != null) {
            xmlWriter.writeStartElement("MedianRankRegression");
            writeNumber(xmlWriter, "correlation", result.getMrrInfo().getCorrCoeff());
            writeNumber(xmlWriter, "rSquared", result.getMrrInfo().getRSquared());
            writeNumber(xmlWriter, "slope", result.getMrrInfo().getSlope());
            writeNumber(xmlWriter, "intercept", result.getMrrInfo().getIntercept());
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeEndElement();
    }

    /**
     * NaN is the one value left out. Infinities are still passed to XMLHelper.double2String.
     */
    private static void writeNumber(XMLStreamWriter xmlWriter, String name, double value) throws XMLStreamException {
        if (!Double.isNaN(value)) {
            xmlWriter.writeAttribute(name, XMLHelper.double2String(value));
        }
    }
}
