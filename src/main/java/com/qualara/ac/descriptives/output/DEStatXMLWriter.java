/*
 * Serializes the descriptives results into a StatXML document through a caller-supplied
 * XMLStreamWriter. buildStatXML is the only entry point: it opens the document and root element,
 * then writes in order the exported parameters, the output data model with its field summaries and
 * record counts, the per-field univariate statistics and the pairwise bivariate statistics. The
 * result lists in DEResults are positional, and the FieldSettings scale and categorical index
 * lists map each position back to a variable in the variable list. setDEResults must be called
 * before buildStatXML, or the univariate and bivariate sections are skipped and the data model
 * reports zero counts.
 */
package com.qualara.ac.descriptives.output;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acbase.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.stats.CategoricalStats;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.descriptives.base.DEMatrix;
import com.qualara.ac.descriptives.base.DEResults;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.datainterest.CatUniInterest;
import com.qualara.ac.descriptives.datainterest.ScaUniInterest;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.ParamFilter;
import com.qualara.ac.descriptives.settings.ParamFilterFactory;
import com.qualara.ac.descriptives.statistics.bivariate.CatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ExetremeOutlier;
import com.qualara.ac.descriptives.statistics.bivariate.ScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByIDExtremeOutliers;
import com.qualara.ac.descriptives.statistics.bivariate.UniStatByCat;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.ac.descriptives.statistics.test.FTest;
import com.qualara.ac.descriptives.statistics.test.TTest;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.Outlier;
import com.qualara.ac.acbase.efbining.Percentile;
import com.qualara.ac.acbase.efbining.ScaBin;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the descriptives results as a StatXML document:
 * <pre>
 * &lt;StatXML version="1.0"&gt;
 *   &lt;Parameters&gt;&lt;Parameter name=".." value=".."/&gt;...&lt;/Parameters&gt;   (exportParameters "all" or "CA")
 *   &lt;DataModel&gt;                          the output data model: every field (derived ones
 *     &lt;Fields&gt;...&lt;/Fields&gt;               included) with its categories, range and statistics,
 *     &lt;DatasetSummaries&gt;...&lt;/DatasetSummaries&gt;  and the data summaries of every field
 *   &lt;/DataModel&gt;
 *   &lt;UnivariateStatistics&gt;&lt;Field name=".."&gt;counts, summary and order statistics,
 *     outliers, categories, extreme outliers, interestingness&lt;/Field&gt;...&lt;/UnivariateStatistics&gt;
 *   &lt;BivariateStatistics&gt;&lt;Pair first=".." second=".." type=".."&gt;...&lt;/Pair&gt;...&lt;/BivariateStatistics&gt;
 * &lt;/StatXML&gt;
 * </pre>
 * Missing statistics are left out. The writer is positioned where a root element may start; this
 * class never flushes or closes it.
 */
public class DEStatXMLWriter {

    /**
     * Every build method appends to this writer in document order, so the calls in buildStatXML
     * cannot be reordered without producing elements in the wrong parent.
     */
    private final XMLStreamWriter xmlWriter;
    private final DataModel dataModel;
    /**
     * Field names, encoders, measure level, storage and role are all read from this list; indexes
     * taken from the FieldSettings index lists point into it.
     */
    private final DEVarList varList;
    private final MutableParameters parameters;
    /**
     * Supplies the scale, categorical and record ID index lists that tie result positions to
     * variables.
     */
    private final FieldSettings fieldSettings;
    /**
     * Left null until setDEResults is called; every section checks for null, so a null value
     * yields a document without statistics rather than an exception.
     */
    private DEResults deResults;

    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }

    /**
     * Only stores the references; nothing is written until buildStatXML runs.
     */
    public DEStatXMLWriter(XMLStreamWriter xmlWriter, DataModel dataModel, DEVarList varList,
            MutableParameters parameters, FieldSettings fieldSettings) {
        this.xmlWriter = xmlWriter;
        this.dataModel = dataModel;
        this.varList = varList;
        this.parameters = parameters;
        this.fieldSettings = fieldSettings;
    }

    public void setDEResults(DEResults deResults) {
        this.deResults = deResults;
    }

    /**
     * Any XMLStreamException is rethrown as an ACException with STATXML_EXPORT_ERROR, so callers
     * handle one exception type; elements written before the failure remain in the writer.
     */
    public void buildStatXML() {
        try {
            xmlWriter.writeStartDocument("UTF-8", "1.0");
            xmlWriter.writeStartElement("StatXML");
            xmlWriter.writeAttribute("version", "1.0");
            buildParameters();
            buildDataModel();
            buildUnivariateStatistics();
            buildBivariateStatistics();
            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
        }
    }

    // ------------------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------------------

    private void attr(String name, double value) throws XMLStreamException {
        // A missing statistic produces no attribute at all, so readers of the document must treat
        // an absent attribute as missing rather than zero.
        if (!MissingValue.isMissing(value))
            xmlWriter.writeAttribute(name, format(value));
    }

    private void attr(String name, String value) throws XMLStreamException {
        if (value != null)
            xmlWriter.writeAttribute(name, value);
    }

    /**
     * Infinities become "INF" and "-INF"; whole values below 1e15 in magnitude print without a
     * fraction, so 42.0 gives "42" and -3.0 gives "-3", while 2.5 gives "2.5" and 1e20 goes
     * through Double.toString as "1.0E20". The 1e15 bound keeps the long cast exact. NaN fails the
     * rint comparison and prints as "NaN".
     */
    static String format(double d) {
        if (Double.isInfinite(d))
            return d > 0 ? "INF" : "-INF";
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        return Double.toString(d);
    }

    /**
     * Null-tolerant lookup: a null list or an index outside it (including -1 from indexOf) returns
     * null, so a result list shorter than the index list just leaves that field's element out
     * instead of throwing.
     */
    private static <T> T at(List<T> list, int i) {
        return list != null && i >= 0 && i < list.size() ? list.get(i) : null;
    }

    /**
     * Position p in this list is the position of the field's results in every scale result list,
     * and the value at p is the field's index in the variable list.
     */
    private List<Integer> scaIndexes() {
        return fieldSettings.getScaIndexList();
    }

    private List<Integer> catIndexes() {
        return fieldSettings.getCatIndexList();
    }

    /**
     * Used for decoded categories and record IDs: a null or null-valued DataVal becomes the empty
     * string, a Double goes through format so 3.0 prints as "3", and any other value uses
     * String.valueOf.
     */
    private String valueText(DataVal val) {
        if (val == null || val.isNull())
            return "";
        Object raw = val.getUnderlyingValue();
        return raw instanceof Double ? format((Double) raw) : String.valueOf(raw);
    }

    // ------------------------------------------------------------------------------------
    // Parameters
    // ------------------------------------------------------------------------------------

    private void buildParameters() throws XMLStreamException {
        // No Parameters element is written when there are no parameters or exportParameters is
        // unset.
        if (parameters == null || parameters.getParameter("exportParameters") == null)
            return;
        String level = ParamParser.getParser(parameters).getString("exportParameters");
        // The level "none", or any level for which the factory returns no filter, also suppresses
        // the whole element.
        ParamFilter filter = "none".equals(level) ? null : ParamFilterFactory.create(level);
        if (filter == null)
            return;
        xmlWriter.writeStartElement("Parameters");
        // Only parameters the filter accepts and that carry a value are exported, each value
        // written as the text of its raw value.
        for (Parameter p : parameters) {
            if (filter.accept(p) && p.getValue() != null) {
                xmlWriter.writeStartElement("Parameter");
                xmlWriter.writeAttribute("name", p.getName());
                xmlWriter.writeAttribute("value", String.valueOf(p.getValue().getRawValue()));
                xmlWriter.writeEndElement();
            }
        }
        xmlWriter.writeEndElement();
    }

    // ------------------------------------------------------------------------------------
    // Data model with data summaries
    // ------------------------------------------------------------------------------------

    /**
     * The output data model: the fields of the variable list (with the statistics found) and a
     * field summary per scale or categorical field.
     */
    private void buildDataModel() throws XMLStreamException {
        // Statistics below are set on variables taken from this clone, and the data model is then
        // built from the clone, not from varList.
        DEVarList vars = varList.clone();
        List<CountStat> scaCounts = deResults == null ? null : deResults.getScaCountStatList();
        List<ScaUniStat> scaUnis = deResults == null ? null : deResults.getScaUniStatList();
        List<ScaOrdStat> scaOrds = deResults == null ? null : deResults.getScaOrdStatList();
        List<CountStat> catCounts = deResults == null ? null : deResults.getCatCountStatList();
        List<CatUniStat> catUnis = deResults == null ? null : deResults.getCatUniStatList();

        // For each scale field that has univariate results and a continuous measure, min, max,
        // mean, standard deviation, variance and weight sum are attached as ContinuousStats so the
        // written Fields element carries them.
        for (int i = 0; i < scaIndexes().size(); i++) {
            ScaUniStat uni = at(scaUnis, i);
            Variable var = vars.getVar(scaIndexes().get(i));
            if (uni != null && var.isContinuous()) {
                ContinuousStats stats = new ContinuousStats(uni.getMin(), uni.getMax(), uni.getMean(), uni.getStdDev());
                stats.setVariance(uni.getVariance());
                stats.setSumFreqWts(uni.getWeight());
                var.setStats(stats);
            }
        }
        // Category weights go into a primitive array in encoder order, so index k holds the weight
        // of encoded category k.
        for (int i = 0; i < catIndexes().size(); i++) {
            CatUniStat uni = at(catUnis, i);
            Variable var = vars.getVar(catIndexes().get(i));
            if (uni != null && var.isCategorical() && uni.getDistributions() != null) {
                double[] weights = new double[uni.getDistributions().size()];
                for (int k = 0; k < weights.length; k++)
                    weights[k] = uni.getDistributions().get(k);
                var.setStats(new CategoricalStats(weights));
            }
        }
        // Must come after both loops above, since the model takes its statistics from the
        // variables at this point.
        DataModel model = VarListHelper.createDataModel(vars);

        xmlWriter.writeStartElement("DataModel");
        model.getFields().write(xmlWriter);
        xmlWriter.writeStartElement("DatasetSummaries");
        xmlWriter.writeStartElement("FieldSummaries");
        // The count attribute has to be written before any child element, hence this separate
        // pass; a field present in both index lists counts once.
        int count = 0;
        for (int i = 0; i < vars.size(); i++)
            if (scaIndexes().contains(i) || catIndexes().contains(i))
                count++;
        xmlWriter.writeAttribute("count", String.valueOf(count));
        // Fields are visited in variable-list order, not result order, and any field in neither
        // index list is skipped; a field in both lists gets both a continuous and a discrete
        // summary.
        for (int i = 0; i < vars.size(); i++) {
            int s = scaIndexes().indexOf(i);
            int c = catIndexes().indexOf(i);
            if (s < 0 && c < 0)
                continue;
            // Scale counts win when present; otherwise categorical counts are used. With s = 2
            // holding a null scale entry and c = -1, at returns null for both, so counts is null
            // and validCount and missingCount are written as "0".
            CountStat counts = s >= 0 && at(scaCounts, s) != null ? at(scaCounts, s) : at(catCounts, c);
            xmlWriter.writeStartElement("FieldSummary");
            xmlWriter.writeAttribute("fieldName", vars.getVar(i).getName());
            // validCount and missingCount are always present, defaulting to zero; the invalid and
            // unweighted counts appear only when counts exist and are not missing.
            xmlWriter.writeAttribute("validCount", format(counts == null ? 0 : counts.getWeightedValidCount()));
            xmlWriter.writeAttribute("missingCount", format(counts == null ? 0 : counts.getWeightedMissingCount()));
            if (counts != null) {
                attr("invalidCount", counts.getWeightedInvalidCount());
                attr("unweightedValid", counts.getUnweightedValidCount());
                attr("unweightedMissing", counts.getUnweightedMissingCount());
                attr("unweightedInvalid", counts.getUnweightedInvalidCount());
            }
            if (s >= 0 && (at(scaUnis, s) != null || at(scaOrds, s) != null))
                buildContinuousSummary(at(scaUnis, s), at(scaOrds, s));
            if (c >= 0 && at(catUnis, c) != null)
                buildDiscreteSummary(at(catUnis, c), vars.getVar(i).getEncoder());
            xmlWriter.writeEndElement();
        }
        // These two ends close FieldSummaries and then DatasetSummaries, so RecordCounts below
        // becomes a direct child of DataModel.
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
        // Record totals come from the first scale field's counts, falling back to the first
        // categorical field, relying on every field seeing every record.
        buildRecordCounts(at(scaCounts, 0) != null ? at(scaCounts, 0) : at(catCounts, 0));
        xmlWriter.writeEndElement();
    }

    /**
     * The record counts of the data model: every field sees every record, so one field's valid,
     * missing and invalid counts add up to the records read.
     */
    private void buildRecordCounts(CountStat counts) throws XMLStreamException {
        xmlWriter.writeStartElement("RecordCounts");
        xmlWriter.writeAttribute("weightedCount", format(counts == null ? 0 : counts.getWeightedTotalCount()));
        xmlWriter.writeAttribute("unweightedCount", format(counts == null ? 0 : counts.getUnweightedTotalCount()));
        xmlWriter.writeAttribute("droppedCount", "0");
        xmlWriter.writeEndElement();
    }

    /**
     * Either argument may be null; the ContinuousStatisticsExt element is always written, possibly
     * empty. Bins become Cluster elements and percentile fractions are scaled to ranks, so 0.25 is
     * written as rank "25".
     */
    private void buildContinuousSummary(ScaUniStat uni, ScaOrdStat ord) throws XMLStreamException {
        xmlWriter.writeStartElement("ContinuousStatisticsExt");
        if (uni != null) {
            attr("minimum", uni.getMin());
            attr("maximum", uni.getMax());
            attr("mean", uni.getMean());
            attr("stdDev", uni.getStdDev());
            attr("variance", uni.getVariance());
        }
        if (ord != null && ord.getBinList() != null) {
            xmlWriter.writeStartElement("DistributionSummary");
            xmlWriter.writeAttribute("discrete", "false");
            for (ScaBin bin : ord.getBinList()) {
                xmlWriter.writeStartElement("Cluster");
                attr("count", bin.getWeight());
                attr("lower", bin.getLower());
                attr("upper", bin.getUpper());
                attr("mean", bin.getMean());
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
        }
        if (ord != null && ord.getPercentileList() != null) {
            xmlWriter.writeStartElement("Percentiles");
            for (Percentile p : ord.getPercentileList()) {
                xmlWriter.writeStartElement("Percentile");
                attr("rank", 100 * p.getPercentage());
                attr("score", p.getValue());
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeEndElement();
    }

    private void buildDiscreteSummary(CatUniStat uni, Encoder encoder) throws XMLStreamException {
        xmlWriter.writeStartElement("DiscreteStatisticsExt");
        xmlWriter.writeStartElement("DistributionSummary");
        xmlWriter.writeAttribute("discrete", "true");
        // Each category is labelled with its decoded value when the encoder knows index k,
        // otherwise with k itself as text.
        for (int k = 0; k < uni.getDistributions().size(); k++) {
            xmlWriter.writeStartElement("Category");
            xmlWriter.writeAttribute("value", encoder != null && k < encoder.getNumOfCategories()
                    ? valueText(encoder.decode(k)) : String.valueOf(k));
            attr("count", uni.getDistributions().get(k));
            // Percentage is 100 times weight over total weight, e.g. weight 30 of total 120 gives
            // "25"; with a total that is not positive the attribute is left out, avoiding a
            // division by zero.
            if (uni.getTotalWeight() > 0)
                attr("percentage", 100 * uni.getDistributions().get(k) / uni.getTotalWeight());
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }

    // ------------------------------------------------------------------------------------
    // Univariate statistics
    // ------------------------------------------------------------------------------------

    private void buildUnivariateStatistics() throws XMLStreamException {
        // Without results the UnivariateStatistics element is not written at all.
        if (deResults == null)
            return;
        xmlWriter.writeStartElement("UnivariateStatistics");
        for (int i = 0; i < varList.size(); i++) {
            int s = scaIndexes().indexOf(i);
            int c = catIndexes().indexOf(i);
            if (s < 0 && c < 0)
                continue;
            DEVariable var = varList.getVar(i);
            xmlWriter.writeStartElement("Field");
            xmlWriter.writeAttribute("name", var.getName());
            // Measure, storage and role are written through String.valueOf, so their text is
            // whatever those values print as.
            xmlWriter.writeAttribute("measure", String.valueOf(var.getMeasureLevel()));
            xmlWriter.writeAttribute("storage", String.valueOf(var.getStorage()));
            xmlWriter.writeAttribute("role", String.valueOf(var.getRole()));
            if (var.isDerivedField())
                xmlWriter.writeAttribute("derivedFrom", var.getReferVarName());
            if (var.isZeroInflated())
                xmlWriter.writeAttribute("zeroInflated", "true");
            // Both blocks run for a field that appears in both index lists, writing scale and
            // categorical statistics under the same Field element.
            if (s >= 0)
                buildScaStatistics(s);
            if (c >= 0)
                buildCatStatistics(c, var);
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeEndElement();
    }

    private void buildCounts(CountStat counts) throws XMLStreamException {
        if (counts == null)
            return;
        xmlWriter.writeStartElement("Counts");
        attr("valid", counts.getWeightedValidCount());
        attr("missing", counts.getWeightedMissingCount());
        attr("invalid", counts.getWeightedInvalidCount());
        attr("unweightedValid", counts.getUnweightedValidCount());
        attr("unweightedMissing", counts.getUnweightedMissingCount());
        attr("unweightedInvalid", counts.getUnweightedInvalidCount());
        // The stored missing percentage is a fraction, so 0.05 is written as "5".
        attr("missingPercentage", 100 * counts.getWeightedMissingPercentage());
        xmlWriter.writeEndElement();
    }

    private void buildScaStatistics(int s) throws XMLStreamException {
        buildCounts(at(deResults.getScaCountStatList(), s));
        ScaUniStat uni = at(deResults.getScaUniStatList(), s);
        if (uni != null) {
            xmlWriter.writeStartElement("SummaryStatistics");
            attr("weight", uni.getWeight());
            attr("sum", uni.getSum());
            attr("mean", uni.getMean());
            attr("harmonicMean", uni.getHarmonicMean());
            attr("minimum", uni.getMin());
            attr("maximum", uni.getMax());
            attr("range", uni.getRange());
            attr("variance", uni.getVariance());
            attr("stdDev", uni.getStdDev());
            attr("stdErrMean", uni.getStdErrMean());
            attr("coefVariation", uni.getCoefVariance());
            attr("skewness", uni.getSkewness());
            attr("stdErrSkewness", uni.getStdErrSkew());
            attr("kurtosis", uni.getKurtosis());
            attr("stdErrKurtosis", uni.getStdErrKurt());
            // The D'Agostino K2 test is nested inside SummaryStatistics and written only when it
            // was computed.
            if (uni.getdAgostinoK2() != null)
                buildChiSquare("DAgostinoK2", uni.getdAgostinoK2());
            // The lower and upper outlier elements are each omitted when that side has no Outlier
            // object.
            buildOutlier("LowerOutliers", uni.getLowerOutlier());
            buildOutlier("UpperOutliers", uni.getUpperOutlier());
            xmlWriter.writeEndElement();
        }
        ScaOrdStat ord = at(deResults.getScaOrdStatList(), s);
        if (ord != null) {
            xmlWriter.writeStartElement("OrderStatistics");
            attr("totalWeight", ord.getTotalWeight());
            xmlWriter.writeAttribute("exact", String.valueOf(ord.isExact()));
            attr("interQuartileRange", ord.getInterQuartRange());
            // The interquartile mean comes from a separate object and is written only when that
            // object exists.
            if (ord.getInterQuartMean() != null)
                attr("interQuartileMean", ord.getInterQuartMean().getMean());
            if (ord.getPercentileList() != null) {
                for (Percentile p : ord.getPercentileList()) {
                    xmlWriter.writeStartElement("Percentile");
                    attr("percentage", 100 * p.getPercentage());
                    attr("value", p.getValue());
                    attr("lower", p.getLower());
                    attr("upper", p.getUpper());
                    xmlWriter.writeAttribute("exact", String.valueOf(p.isExact()));
                    xmlWriter.writeEndElement();
                }
            }
            // The bin list is read both as an iterable of bins and for its discrete flag.
            if (ord.getBinList() != null) {
                xmlWriter.writeStartElement("Bins");
                xmlWriter.writeAttribute("count", String.valueOf(ord.getBinList().size()));
                xmlWriter.writeAttribute("discrete", String.valueOf(ord.getBinList().isDiscrete()));
                for (ScaBin bin : ord.getBinList()) {
                    xmlWriter.writeStartElement("Bin");
                    attr("lower", bin.getLower());
                    attr("upper", bin.getUpper());
                    attr("mean", bin.getMean());
                    attr("weight", bin.getWeight());
                    xmlWriter.writeEndElement();
                }
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
        }
        ScaByIDExtremeOutliers extremes = at(deResults.getScaByIDExtremeOutliersList(), s);
        if (extremes != null) {
            xmlWriter.writeStartElement("ExtremeOutliers");
            // Record ID values of each outlier are matched by position to these field indexes; ID
            // values beyond the end of the index list are written without a field attribute.
            List<Integer> idIndexes = fieldSettings.getTopNRecordIDIndexList();
            for (ExetremeOutlier o : extremes.getTopNOutliers()) {
                xmlWriter.writeStartElement("ExtremeOutlier");
                attr("value", o.getValue());
                attr("weight", o.getWeight());
                attr("strength", o.getOutlierStrength());
                DataVal[] ids = o.getRecIDValues();
                for (int k = 0; ids != null && k < ids.length; k++) {
                    xmlWriter.writeStartElement("RecordID");
                    if (idIndexes != null && k < idIndexes.size())
                        xmlWriter.writeAttribute("field", varList.getVar(idIndexes.get(k)).getName());
                    xmlWriter.writeAttribute("value", valueText(ids[k]));
                    xmlWriter.writeEndElement();
                }
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
        }
        ScaUniInterest interest = at(deResults.getScaUniInterestList(), s);
        // The element is written only when a summary interestingness was actually computed.
        if (interest != null && !MissingValue.isMissing(interest.getInterestingness())) {
            xmlWriter.writeStartElement("Interestingness");
            attr("value", interest.getInterestingness());
            xmlWriter.writeEndElement();
        }
    }

    private void buildOutlier(String element, Outlier outlier) throws XMLStreamException {
        if (outlier == null)
            return;
        xmlWriter.writeStartElement(element);
        attr("boundary", outlier.getBoundary());
        attr("count", outlier.getCount());
        attr("lowerCount", outlier.getLowerCount());
        attr("upperCount", outlier.getUpperCount());
        xmlWriter.writeEndElement();
    }

    private void buildCatStatistics(int c, DEVariable var) throws XMLStreamException {
        buildCounts(at(deResults.getCatCountStatList(), c));
        CatUniStat uni = at(deResults.getCatUniStatList(), c);
        Encoder encoder = var.getEncoder();
        if (uni != null) {
            xmlWriter.writeStartElement("CategoricalStatistics");
            attr("totalWeight", uni.getTotalWeight());
            // The median is a category index; it is written decoded only when it is non-negative
            // and within the encoder's categories, otherwise the attribute is left out.
            if (uni.getMedian() >= 0 && encoder != null && uni.getMedian() < encoder.getNumOfCategories())
                xmlWriter.writeAttribute("median", valueText(encoder.decode(uni.getMedian())));
            // Modes are decoded and joined by commas, so modes 0 and 2 decoding to "A" and "C"
            // give "A,C"; modes beyond the encoder range, or all modes when there is no encoder,
            // are dropped, leaving possibly an empty attribute.
            StringBuilder modes = new StringBuilder();
            for (Integer m : uni.getModes())
                if (encoder != null && m < encoder.getNumOfCategories())
                    modes.append(modes.length() > 0 ? "," : "").append(valueText(encoder.decode(m)));
            xmlWriter.writeAttribute("modes", modes.toString());
            if (!MissingValue.isMissing(uni.getWeightOfMissingCategory()))
                attr("missingCategoryWeight", uni.getWeightOfMissingCategory());
            for (int k = 0; k < uni.getDistributions().size(); k++) {
                xmlWriter.writeStartElement("Category");
                xmlWriter.writeAttribute("value", encoder != null && k < encoder.getNumOfCategories()
                        ? valueText(encoder.decode(k)) : String.valueOf(k));
                attr("weight", uni.getDistributions().get(k));
                // Percentages are stored as fractions and written scaled by 100, only when the
                // list has an entry for category k.
                if (uni.getPercentages() != null && k < uni.getPercentages().size())
                    attr("percentage", 100 * uni.getPercentages().get(k));
                xmlWriter.writeEndElement();
            }
            if (uni.getOneSampleChiTest() != null)
                buildChiSquare("OneSampleChiSquare", uni.getOneSampleChiTest());
            xmlWriter.writeEndElement();
        }
        CatUniInterest interest = at(deResults.getCatUniInterestList(), c);
        // Categorical interestingness is written only when the imbalance interest exists, together
        // with the maximum influential score.
        if (interest != null && interest.getImbalance() != null) {
            xmlWriter.writeStartElement("Interestingness");
            attr("imbalance", interest.getImbalance().getInterestingness());
            attr("maxInfluentialScore", interest.getMaxIS());
            xmlWriter.writeEndElement();
        }
    }

    /**
     * Callers check the test for null before calling, since this method writes the element
     * unconditionally.
     */
    private void buildChiSquare(String element, ChiSquareTest test) throws XMLStreamException {
        xmlWriter.writeStartElement(element);
        attr("chiSquare", test.getChiSquare());
        attr("df", test.getDf());
        attr("sig", test.getpValue());
        xmlWriter.writeEndElement();
    }

    /**
     * A null test writes nothing, so callers can pass whatever the statistic returns.
     */
    private void buildTTest(String element, TTest test) throws XMLStreamException {
        if (test == null)
            return;
        xmlWriter.writeStartElement(element);
        attr("t", test.getTValue());
        attr("df", test.getDf());
        attr("sig", test.getpValue());
        xmlWriter.writeEndElement();
    }

    private void buildFTest(String element, FTest test) throws XMLStreamException {
        if (test == null)
            return;
        xmlWriter.writeStartElement(element);
        attr("F", test.getFValue());
        attr("df1", test.getDf1());
        attr("df2", test.getDf2());
        attr("sig", test.getpValue());
        xmlWriter.writeEndElement();
    }

    // ------------------------------------------------------------------------------------
    // Bivariate statistics
    // ------------------------------------------------------------------------------------

    private void buildBivariateStatistics() throws XMLStreamException {
        // Without results, or when none of the three matrices exists, the BivariateStatistics
        // element is not written.
        if (deResults == null)
            return;
        DEMatrix<ScaBivStat> sca = deResults.getScaBivStatMatrix();
        DEMatrix<CatBivStat> cat = deResults.getCatBivStatMatrix();
        DEMatrix<ScaByCatBivStat> mixed = deResults.getScaByCatBivStatMatrix();
        if (sca == null && cat == null && mixed == null)
            return;
        xmlWriter.writeStartElement("BivariateStatistics");
        if (sca != null) {
            // Matrix cells hold positions in the scale index list; scaIndexes().get maps them to
            // variable-list indexes for startPair. Null cells are skipped.
            for (Tuple3<Integer, Integer, ScaBivStat> cell : sca) {
                ScaBivStat stat = cell.third;
                if (stat == null)
                    continue;
                startPair(scaIndexes().get(cell.first), scaIndexes().get(cell.second), "continuous");
                attr("weight", stat.getWeight());
                attr("firstMean", stat.getFirstMean());
                attr("secondMean", stat.getSecondMean());
                attr("firstVariance", stat.getFirstVariance());
                attr("secondVariance", stat.getSecondVariance());
                attr("covariance", stat.getCovariance());
                attr("pearsonR", stat.getPearsonR());
                buildTTest("CorrelationTTest", stat.getFisherTransT());
                buildTTest("PairedSamplesTTest", stat.getPairSamT());
                xmlWriter.writeEndElement();
            }
        }
        if (mixed != null) {
            for (Tuple3<Integer, Integer, ScaByCatBivStat> cell : mixed) {
                ScaByCatBivStat stat = cell.third;
                if (stat == null)
                    continue;
                // In mixed pairs the first position refers to the scale index list and the second
                // to the categorical index list.
                startPair(scaIndexes().get(cell.first), catIndexes().get(cell.second), "continuousByCategorical");
                attr("weight", stat.getWeight());
                attr("mean", stat.getMean());
                attr("variance", stat.getVariance());
                attr("eta", stat.getEta());
                attr("pearsonR", stat.getPearCorr());
                buildFTest("OneWayANOVA", stat.getOneWayFtest());
                buildTTest("IndependentSamplesTTest", stat.getIndSampT());
                Encoder encoder = varList.getVar(catIndexes().get(cell.second)).getEncoder();
                List<UniStatByCat> groups = stat.getUniStatByCatList();
                for (int k = 0; groups != null && k < groups.size(); k++) {
                    UniStatByCat g = groups.get(k);
                    // Written as !(w > 0) so groups with zero, negative or NaN weight are all
                    // skipped; group index k is the category index in the categorical field's
                    // encoder.
                    if (!(g.getWeight() > 0))
                        continue;
                    xmlWriter.writeStartElement("Group");
                    xmlWriter.writeAttribute("category", encoder != null && k < encoder.getNumOfCategories()
                            ? valueText(encoder.decode(k)) : String.valueOf(k));
                    attr("weight", g.getWeight());
                    attr("mean", g.getMean());
                    attr("variance", g.getVariance());
                    xmlWriter.writeEndElement();
                }
                xmlWriter.writeEndElement();
            }
        }
        if (cat != null) {
            for (Tuple3<Integer, Integer, CatBivStat> cell : cat) {
                CatBivStat stat = cell.third;
                if (stat == null)
                    continue;
                startPair(catIndexes().get(cell.first), catIndexes().get(cell.second), "categorical");
                attr("cramerV", stat.getCramerV());
                if (stat.getPearsonChiTest() != null)
                    buildChiSquare("PearsonChiSquare", stat.getPearsonChiTest());
                // Rows follow the first field's categories and columns the second's; every cell is
                // written, a zero weight included, labelled by decoded category when the encoder
                // covers the index.
                if (stat.getCrossTable() != null) {
                    Encoder rows = varList.getVar(catIndexes().get(cell.first)).getEncoder();
                    Encoder cols = varList.getVar(catIndexes().get(cell.second)).getEncoder();
                    for (int r = 0; r < stat.getCrossTable().getNumRows(); r++)
                        for (int k = 0; k < stat.getCrossTable().getNumCols(); k++) {
                            xmlWriter.writeStartElement("Cell");
                            xmlWriter.writeAttribute("first", rows != null && r < rows.getNumOfCategories()
                                    ? valueText(rows.decode(r)) : String.valueOf(r));
                            xmlWriter.writeAttribute("second", cols != null && k < cols.getNumOfCategories()
                                    ? valueText(cols.decode(k)) : String.valueOf(k));
                            attr("weight", stat.getCrossTable().get(r, k));
                            xmlWriter.writeEndElement();
                        }
                }
                xmlWriter.writeEndElement();
            }
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Leaves the Pair element open so callers can add attributes and children; each caller writes
     * the matching end element.
     */
    private void startPair(int first, int second, String type) throws XMLStreamException {
        xmlWriter.writeStartElement("Pair");
        xmlWriter.writeAttribute("first", varList.getVar(first).getName());
        xmlWriter.writeAttribute("second", varList.getVar(second).getName());
        xmlWriter.writeAttribute("type", type);
    }

    /**
     * Returns the data model given to the constructor, not the output model that buildDataModel
     * builds from the variable list.
     */
    DataModel getInputDataModel() {
        return dataModel;
    }
}
