/*
 * Writes the parts of a PMML general regression model document through a StAX XMLStreamWriter: the
 * header, the model attributes, the mining schema, univariate statistics, the ANOVA table,
 * model-quality figures with lift data, the parameter and predictor lists, and the parameter
 * matrices. Every method is static, and the class keeps no state, so the caller's writer cursor is
 * the only thing shared between calls. Each element writer opens and closes its own elements, so
 * the calls nest cleanly in whatever order the caller uses. The two methods that write only
 * attributes must run straight after a start element, before any child is written. Most methods
 * return silently on a null writer or input, but the small single-element writers do no checks and
 * rely on their callers.
 */
package com.qualara.ac.acregres;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmath.output.GainsChart;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableSummary;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.stats.CategoricalStats;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Static helpers only; a caller builds the document by calling these in PMML element order on one
 * open writer.
 */
public class RegPMMLExporter {

    /**
     * Writes the PMML header element with a creation timestamp taken at call time, and does
     * nothing when either the writer or the application info is null.
     */
    public static void exportPMMLHeader(XMLStreamWriter xmlWriter, ApplicationInfo appInfo, String description) {
        if (xmlWriter == null || appInfo == null) {
            return;
        }
        // In this pattern 'k' is the hour as 1 to 24, so midnight shows as 24, and minutes and
        // seconds are not zero-padded.
        String pattern = "EEE MMM d k:m:s y";
        // The English locale fixes the day and month names whatever the platform default is, while
        // the time zone stays the JVM default.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        String stampTime = sdf.format(new Date().getTime());
        PMMLHelper.writeHeaderElement(xmlWriter, appInfo, description, stampTime);
    }

    /**
     * Looks up the dependent variable named in the settings and returns null if either argument is
     * null; what getVar gives for an unknown name is left to VarList.
     */
    public static Variable getTargetVariable(VarList varList, RegSettings settings) {
        Variable targetVar = null;
        if (settings != null && varList != null) {
            targetVar = varList.getVar(settings.getDependent());
        }
        return targetVar;
    }

    /**
     * Adds attributes to the element the caller has just opened, so it must come before any child
     * element of that element, because StAX allows attributes only there. The functionName
     * attribute follows the target's kind: "regression" for a continuous target, "classification"
     * for a categorical one. A target that is neither gets no functionName at all.
     */
    public static void addGeneralRegressionModelAttributes(XMLStreamWriter xmlWriter, Variable targetVar,
            String modelType, String modelName, String algorithmName) throws XMLStreamException {
        if (xmlWriter == null || targetVar == null) {
            return;
        }
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "modelType", modelType);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "targetVariableName", targetVar.getName());
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "modelName", modelName);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "algorithmName", algorithmName);
        if (targetVar.isContinuous()) {
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "functionName", "regression");
        } else if (targetVar.isCategorical()) {
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "functionName", "classification");
        }
    }

    /**
     * A negative ID means there is no model ID, and then no Extension element is written at all;
     * zero and above are written as the value attribute.
     */
    public static void exportExtensionWithModelID(XMLStreamWriter xmlWriter, int iModelID) throws XMLStreamException {
        if (xmlWriter == null || iModelID < 0) {
            return;
        }

        xmlWriter.writeStartElement("Extension");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "extender", "qualara.com");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", "modelID");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", iModelID);
        xmlWriter.writeEndElement();
    }

    /**
     * Writes one empty MiningField element carrying a name and an optional usage type.
     */
    public static void exportMiningField(XMLStreamWriter xmlWriter, String fieldName, String usageType)
            throws XMLStreamException {
        if (xmlWriter == null) {
            return;
        }
        xmlWriter.writeStartElement("MiningField");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", fieldName);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "usageType", usageType);
        xmlWriter.writeEndElement();
    }

    /**
     * Pairs each attribute name with the value at the same index. When either list is null or the
     * two sizes differ, no attribute is written, but an empty MiningField element is still
     * emitted.
     */
    public static void exportMiningField(XMLStreamWriter xmlWriter, List<String> attributeName,
            List<Object> attributeValue) throws XMLStreamException {
        if (xmlWriter == null) {
            return;
        }
        xmlWriter.writeStartElement("MiningField");
        if (attributeName != null && attributeValue != null && attributeName.size() == attributeValue.size()) {
            for (int i = 0; i < attributeName.size(); i++) {
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, attributeName.get(i), attributeValue.get(i));
            }
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Writes the input fields first, then the target field marked "predicted".
     */
    public static void exportMiningSchema(XMLStreamWriter xmlWriter, Variable targetVar, VarList varList,
            List<Integer> inputVarIndexes) throws XMLStreamException {
        // Because && binds tighter than ||, the method skips only when the writer or the list is
        // null, or when there are no inputs and no target together. For example, an empty index
        // list with a non-null target still writes a schema holding just the predicted field.
        if (xmlWriter == null || varList == null || (inputVarIndexes == null || inputVarIndexes.isEmpty())
                && targetVar == null) {
            return;
        }
        xmlWriter.writeStartElement("MiningSchema");
        if (inputVarIndexes != null) {
            for (Integer varIndex : inputVarIndexes) {
                Variable var = varList.getVar(varIndex);
                // Each index is resolved through the VarList, and the input field gets no usage
                // type, unlike the target's "predicted".
                exportMiningField(xmlWriter, var.getName(), null);
            }
        }

        if (targetVar != null) {
            exportMiningField(xmlWriter, targetVar.getName(), "predicted");
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Writes one MiningField for each entry of attributeName, taking the attributeValue entry at
     * the same position, so the outer lists are expected to line up.
     */
    public static void exportMiningSchema(XMLStreamWriter xmlWriter, List<List<String>> attributeName,
            List<List<Object>> attributeValue) throws XMLStreamException {
        if (xmlWriter == null || attributeName == null || attributeName.isEmpty()) {
            return;
        }
        xmlWriter.writeStartElement("MiningSchema");
        for (int i = 0; i < attributeName.size(); i++) {
            exportMiningField(xmlWriter, attributeName.get(i), attributeValue.get(i));
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Writes one AnovaRow. The numeric attributes go through the missing-value check, while type
     * is written unconditionally through the raw writer. The writer is not null-checked here, so
     * callers guarantee it.
     */
    public static void exportAnnovRowElement(XMLStreamWriter xmlWriter, String type, double sumOfSquares,
            double degreeOfFreedom, double meanOfSquares, double fValue, double pValue) throws XMLStreamException {
        xmlWriter.writeStartElement("AnovaRow");
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "degreesOfFreedom", degreeOfFreedom);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "fValue", fValue);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "meanOfSquares", meanOfSquares);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "pValue", pValue);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sumOfSquares", sumOfSquares);
        xmlWriter.writeAttribute("type", type);
        xmlWriter.writeEndElement();
    }

    /**
     * Writes the Anova element with up to three rows in a fixed order: model, then error, then
     * total. A null row is simply left out. targetVar is only checked for null and is not
     * otherwise used.
     */
    public static void exportAnova(XMLStreamWriter xmlWriter, Variable targetVar, RegANOVA regAnova)
            throws XMLStreamException {
        if (xmlWriter == null || targetVar == null || regAnova == null) {
            return;
        }
        xmlWriter.writeStartElement("Anova");
        RegANOVARow model = regAnova.getANOVARowOfModel();
        if (model != null) {
            exportAnnovRowElement(xmlWriter, model.getEtype().toString(), model.getSumOfSquares(),
                    model.getDegreeOfFreedom(), model.getMeanOfSquares(), model.getfValue(), model.getpValue());
        }
        RegANOVARow error = regAnova.getANOVARowOfError();
        if (error != null) {
            exportAnnovRowElement(xmlWriter, error.getEtype().toString(), error.getSumOfSquares(),
                    error.getDegreeOfFreedom(), error.getMeanOfSquares(), error.getfValue(), error.getpValue());
        }
        RegANOVARow total = regAnova.getANOVARowOfTotal();
        if (total != null) {
            exportAnnovRowElement(xmlWriter, total.getEtype().toString(), total.getSumOfSquares(),
                    total.getDegreeOfFreedom(), total.getMeanOfSquares(), total.getfValue(), total.getpValue());
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Wraps the ANOVA table in a UnivariateStats element keyed by the target field's name. The
     * null checks repeat those in exportAnova, so the wrapper is never opened without its content.
     */
    public static void exportUnivariateStatsForAnova(XMLStreamWriter xmlWriter, Variable targetVar, RegANOVA regAnova)
            throws XMLStreamException {
        if (xmlWriter == null || targetVar == null || regAnova == null) {
            return;
        }
        xmlWriter.writeStartElement("UnivariateStats");
        xmlWriter.writeAttribute("field", targetVar.getName());
        exportAnova(xmlWriter, targetVar, regAnova);
        xmlWriter.writeEndElement();
    }

    /**
     * Negative frequencies act as a "not applicable" marker. A negative totalFreq suppresses the
     * whole Counts element, while a negative missing or invalid count drops only that attribute;
     * for example (100, -1, -1) writes only totalFreq.
     */
    public static void exportCounts(XMLStreamWriter xmlWriter, double totalFreq, double missingFreq, double invalidFreq)
            throws XMLStreamException {
        if (xmlWriter == null || totalFreq < 0.0) {
            return;
        }
        xmlWriter.writeStartElement("Counts");
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "totalFreq", totalFreq);
        if (missingFreq >= 0.0) {
            XMLHelper.writeAttributeIfNotMissing(xmlWriter, "missingFreq", missingFreq);
        }
        if (invalidFreq >= 0.0) {
            XMLHelper.writeAttributeIfNotMissing(xmlWriter, "invalidFreq", invalidFreq);
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Writes NumericInfo in its own attribute order (maximum, mean, minimum, and so on), not in
     * parameter order. Any argument equal to the missing value is meant to be left out through
     * writeAttributeIfNotMissing.
     */
    public static void exportNumericInfo(XMLStreamWriter xmlWriter, double minimum, double maximum, double mean,
            double standardDeviation, double median, double interQuartileRange) throws XMLStreamException {
        if (xmlWriter == null) {
            return;
        }
        xmlWriter.writeStartElement("NumericInfo");
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "maximum", maximum);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "mean", mean);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "minimum", minimum);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "standardDeviation", standardDeviation);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "median", median);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "interQuartileRange", interQuartileRange);
        xmlWriter.writeEndElement();
    }

    /**
     * The weights and category values are written as two parallel arrays, so position i in each
     * must refer to the same category. When the lengths differ, or the values are null, no
     * DiscrStats element is written.
     */
    public static void exportDiscrStats(XMLStreamWriter xmlWriter, double[] sumFrqWts, String[] categoryValues)
            throws XMLStreamException {
        if (xmlWriter == null || categoryValues == null || sumFrqWts.length != categoryValues.length) {
            return;
        }
        xmlWriter.writeStartElement("DiscrStats");
        XMLHelper.writeArrayElement(xmlWriter, sumFrqWts);
        XMLHelper.writeArrayElement(xmlWriter, categoryValues);
        xmlWriter.writeEndElement();

    }

    /**
     * Only continuous covariates are handled, and any other kind produces nothing. The mean comes
     * from the caller rather than from the stats object, so it can reflect the records actually
     * used.
     */
    public static void exportUnivariateStatsForCovariate(XMLStreamWriter xmlWriter, double totalFreq,
            double covariateMean, Variable covariateVar) throws XMLStreamException {
        if (xmlWriter == null || covariateVar == null || !covariateVar.isContinuous()) {
            return;
        }

        xmlWriter.writeStartElement("UnivariateStats");
        xmlWriter.writeAttribute("field", covariateVar.getName());
        // The -1.0 markers make Counts carry only totalFreq for a covariate.
        exportCounts(xmlWriter, totalFreq, -1.0, -1.0);
        // The cast relies on a continuous variable's stats being ContinuousStats, which the
        // isContinuous guard above is meant to ensure.
        ContinuousStats contStats = (ContinuousStats) covariateVar.getStats();
        if (contStats != null) {
            // Only min, max and the supplied mean are real; standard deviation, median and
            // interquartile range are passed as missing so that they are dropped.
            exportNumericInfo(xmlWriter, contStats.getMin(), contStats.getMax(), covariateMean,
                    MissingValue.getMissing(), MissingValue.getMissing(), MissingValue.getMissing());
        }
        xmlWriter.writeEndElement();

    }

    /**
     * Writes counts and per-category weights for a categorical factor, and does nothing for other
     * kinds.
     */
    public static void exportUnivariateStatsForFactor(XMLStreamWriter xmlWriter, Variable factorVar)
            throws XMLStreamException {
        if (xmlWriter == null || factorVar == null || !factorVar.isCategorical()) {
            return;
        }

        xmlWriter.writeStartElement("UnivariateStats");
        xmlWriter.writeAttribute("field", factorVar.getName());

        int totalFreq = 0;
        int missingFreq = 0;
        int invalidFreq = 0;
        // With no summary, all three counts stay 0, so Counts is still written with totalFreq 0.
        // The long counts are truncated to int by the casts.
        VariableSummary summary = factorVar.getSummary();
        if (summary != null) {
            totalFreq = (int) summary.getValidCount();
            missingFreq = (int) summary.getMissingCount();
            invalidFreq = (int) summary.getInvalidCount();
        }
        exportCounts(xmlWriter, totalFreq, missingFreq, invalidFreq);

        CategoricalStats cateStats = (CategoricalStats) factorVar.getStats();
        if (cateStats != null) {
            Encoder encoder = factorVar.getEncoder();
            // Categories are decoded by their encoded index 0..n-1, so values[i] lines up with the
            // weight at index i in getSumFrqWts(). If the lengths disagree, exportDiscrStats
            // writes nothing, but UnivariateStats is still closed below.
            int number = factorVar.getEncoder().getNumOfCategories();
            String[] values = new String[number];
            for (int i = 0; i < number; ++i) {
                DataVal value = encoder.decode(i);
                values[i] = VarListHelper.getDataVal(value);
            }
            exportDiscrStats(xmlWriter, cateStats.getSumFrqWts(), values);
        }

        xmlWriter.writeEndElement();
    }

    /**
     * This and the next three array writers do no null checks and are called only from
     * exportLiftData, which has already checked the writer.
     */
    public static void exportXCoordinates(XMLStreamWriter xmlWriter, int[] numberOfRecords) throws XMLStreamException {
        xmlWriter.writeStartElement("XCoordinates");
        XMLHelper.writeArrayElement(xmlWriter, numberOfRecords);
        xmlWriter.writeEndElement();
    }

    public static void exportYCoordinates(XMLStreamWriter xmlWriter, int[] numberOfOkRecords) throws XMLStreamException {
        xmlWriter.writeStartElement("YCoordinates");
        XMLHelper.writeArrayElement(xmlWriter, numberOfOkRecords);
        xmlWriter.writeEndElement();
    }

    public static void exportBoundaryValues(XMLStreamWriter xmlWriter, double[] limitValues)
            throws XMLStreamException {
        xmlWriter.writeStartElement("BoundaryValues");
        XMLHelper.writeArrayElement(xmlWriter, limitValues);
        xmlWriter.writeEndElement();
    }

    public static void exportBoundaryValueMeans(XMLStreamWriter xmlWriter, double[] meanValues)
            throws XMLStreamException {
        xmlWriter.writeStartElement("BoundaryValueMeans");
        XMLHelper.writeArrayElement(xmlWriter, meanValues);
        xmlWriter.writeEndElement();
    }

    /**
     * Spreads the list of lift points into four parallel arrays and writes them inside LiftData,
     * then ModelLiftGraph, then LiftGraph. An empty list still writes the nesting with empty
     * arrays.
     */
    public static void exportLiftData(XMLStreamWriter xmlWriter, List<GainsChart.LiftInfo> liftData)
            throws XMLStreamException {
        if (xmlWriter == null || liftData == null) {
            return;
        }

        int count = liftData.size();
        int[] XCoordinates = new int[count];
        int[] YCoordinates = new int[count];
        double[] BoundaryValues = new double[count];
        double[] BoundaryValueMeans = new double[count];
        for (int i = 0; i < count; ++i) {
            GainsChart.LiftInfo liftInfo = liftData.get(i);
            XCoordinates[i] = liftInfo.getNumOfRecords();
            // The OK count is truncated toward zero by the cast, so 12.7 becomes 12.
            YCoordinates[i] = (int) liftInfo.getNumOfOKs();
            BoundaryValues[i] = liftInfo.getLimitValue();
            BoundaryValueMeans[i] = liftInfo.getMeanValue();
        }

        xmlWriter.writeStartElement("LiftData");
        xmlWriter.writeStartElement("ModelLiftGraph");
        xmlWriter.writeStartElement("LiftGraph");
        exportXCoordinates(xmlWriter, XCoordinates);
        exportYCoordinates(xmlWriter, YCoordinates);
        exportBoundaryValues(xmlWriter, BoundaryValues);
        exportBoundaryValueMeans(xmlWriter, BoundaryValueMeans);
        // These three end calls close LiftGraph, ModelLiftGraph and LiftData, in that order.
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }

    /**
     * targetField must be non-null, since isEmpty is called on it before any check. Lift data is
     * written whether or not the quality object matches.
     */
    public static void exportPredictiveModelQuality(XMLStreamWriter xmlWriter, String targetField,
            PredictiveModelQualityAttributes modelQuality, List<GainsChart.LiftInfo> liftData)
            throws XMLStreamException {
        if (xmlWriter == null || targetField.isEmpty()) {
            return;
        }
        xmlWriter.writeStartElement("PredictiveModelQuality");
        // The full quality attributes are used only when they belong to this target. Otherwise the
        // element gets just the targetField attribute, so figures from another target are never
        // attached here.
        if (modelQuality != null && targetField.equals(modelQuality.targetField)) {
            writePredictiveModelQualityAttributes(xmlWriter, modelQuality);
        } else {
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "targetField", targetField);
        }
        exportLiftData(xmlWriter, liftData);
        xmlWriter.writeEndElement();
    }

    /**
     * Writes attributes only, so it must follow the PredictiveModelQuality start element directly
     * and come before exportLiftData adds a child. modelQuality is not null-checked here, and both
     * callers check or guard it.
     */
    protected static void writePredictiveModelQualityAttributes(XMLStreamWriter xmlWriter,
            PredictiveModelQualityAttributes modelQuality) throws XMLStreamException {
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "targetField", modelQuality.targetField);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "dataName", modelQuality.dataName);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "dataUsage", modelQuality.dataUsage);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "meanError", modelQuality.meanError);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "meanAbsoluteError", modelQuality.meanAbsoluteError);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "meanSquaredError", modelQuality.meanSquaredError);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "rootMeanSquaredError", modelQuality.rootMeanSquaredError);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "r-squared", modelQuality.rSquared);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "adj-r-squared", modelQuality.adjRSquared);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sumSquaredError", modelQuality.sumSquaredError);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "sumSquaredRegression", modelQuality.sumSquaredRegression);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "numOfRecords", modelQuality.numOfRecords);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "numOfRecordsWeighted", modelQuality.numOfRecordsWeighted);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "numOfPredictors", modelQuality.numOfPredictors);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "degreesOfFreedom", modelQuality.degreesOfFreedom);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "fStatistic", modelQuality.fStatistic);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "AIC", modelQuality.AIC);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "BIC", modelQuality.BIC);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "AICc", modelQuality.AICc);
    }

    /**
     * Like exportPredictiveModelQuality, but wrapped in ModelExplanation and without comparing
     * target fields, so any non-null quality object is written in full.
     */
    public static void exportModelExplaination(XMLStreamWriter xmlWriter, PredictiveModelQualityAttributes modelQuality,
            List<GainsChart.LiftInfo> liftData) throws XMLStreamException {
        if (xmlWriter == null || modelQuality == null) {
            return;
        }
        xmlWriter.writeStartElement("ModelExplanation");
        xmlWriter.writeStartElement("PredictiveModelQuality");
        writePredictiveModelQualityAttributes(xmlWriter, modelQuality);
        exportLiftData(xmlWriter, liftData);
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }

    public static void exportParameter(XMLStreamWriter xmlWriter, String name, String label) throws XMLStreamException {
        xmlWriter.writeStartElement("Parameter");
        // The label and the name are handed to the helper together as two attribute/value pairs,
        // label first.
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "label", label, "name", name);
        xmlWriter.writeEndElement();
    }

    /**
     * Writes one Parameter for each entry, in list order, which is the same order exportPPMatrix
     * and exportParamMatrix walk. A null or empty list writes nothing, not even an empty
     * ParameterList.
     */
    public static void exportParameterList(XMLStreamWriter xmlWriter, List<RegParamAttributes> paramAttributes)
            throws XMLStreamException {
        if (xmlWriter == null || paramAttributes == null || paramAttributes.isEmpty()) {
            return;
        }
        xmlWriter.writeStartElement("ParameterList");
        for (int index = 0; index < paramAttributes.size(); ++index) {
            exportParameter(xmlWriter, paramAttributes.get(index).getName(), paramAttributes.get(index).getLabel());
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Writes an empty Predictor element holding just a name; the writer is not checked.
     */
    public static void exportPredictorElement(XMLStreamWriter xmlWriter, String name) throws XMLStreamException {
        xmlWriter.writeStartElement("Predictor");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
        xmlWriter.writeEndElement();
    }

    /**
     * Indexes are resolved to names through the VarList, and the indexes themselves are not
     * written. A null or empty list leaves out the whole FactorList.
     */
    public static void exportFactorList(XMLStreamWriter xmlWriter, VarList varList, List<Integer> activeFactorsIndexes)
            throws XMLStreamException {
        if (xmlWriter == null || varList == null || activeFactorsIndexes == null || activeFactorsIndexes.isEmpty()) {
            return;
        }
        xmlWriter.writeStartElement("FactorList");
        for (Integer varInd : activeFactorsIndexes) {
            exportPredictorElement(xmlWriter, varList.getVar(varInd).getName());
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Same shape as exportFactorList, but for continuous predictors under CovariateList.
     */
    public static void exportCovariateList(XMLStreamWriter xmlWriter, VarList varList,
            List<Integer> activeCovariatesIndexes) throws XMLStreamException {
        if (xmlWriter == null || varList == null || activeCovariatesIndexes == null
                || activeCovariatesIndexes.isEmpty()) {
            return;
        }
        xmlWriter.writeStartElement("CovariateList");
        for (Integer varInd : activeCovariatesIndexes) {
            exportPredictorElement(xmlWriter, varList.getVar(varInd).getName());
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Writes one cell that links a parameter to a predictor value.
     */
    public static void exportPPCellElement(XMLStreamWriter xmlWriter, String value, String predictorName,
            String parameterName) throws XMLStreamException {
        xmlWriter.writeStartElement("PPCell");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "parameterName", parameterName);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "predictorName", predictorName);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", value);
        xmlWriter.writeEndElement();
    }

    /**
     * For each parameter, writes one PPCell per factor pair and then one per covariate pair. In
     * each Tuple2, first is the predictor name and second is the value. For example, parameter p1
     * with factor pair (x, "A") gives PPCell parameterName=p1, predictorName=x, value=A. A
     * parameter with neither list adds no cells.
     */
    public static void exportPPMatrix(XMLStreamWriter xmlWriter, List<RegParamAttributes> paramAttributes)
            throws XMLStreamException {
        if (xmlWriter == null || paramAttributes == null || paramAttributes.isEmpty()) {
            return;
        }
        xmlWriter.writeStartElement("PPMatrix");
        for (int index = 0; index < paramAttributes.size(); ++index) {
            RegParamAttributes paramAttr = paramAttributes.get(index);
            String paramName = paramAttr.getName();

            List<Tuple2<String, String>> tuple2_factors = paramAttr.getFactorName2ValueList();
            if (tuple2_factors != null) {
                for (Tuple2<String, String> factor : tuple2_factors) {
                    exportPPCellElement(xmlWriter, factor.second, factor.first, paramName);
                }
            }

            List<Tuple2<String, String>> tuple2_covariates = paramAttr.getCovariateName2ValueList();
            if (tuple2_covariates != null) {
                for (Tuple2<String, String> covariate : tuple2_covariates) {
                    exportPPCellElement(xmlWriter, covariate.second, covariate.first, paramName);
                }
            }
        }
        xmlWriter.writeEndElement();
    }

    /**
     * A cell is dropped entirely when the value is missing or either parameter name is null. tRow,
     * tCol and targetCategory are optional extras written only when present.
     */
    public static void exportPCovCell(XMLStreamWriter xmlWriter, String pRow, String pCol, String tRow, String tCol,
            double value, String targetCategory) throws XMLStreamException {
        if (xmlWriter == null || pRow == null || pCol == null || MissingValue.isMissing(value)) {
            return;
        }
        xmlWriter.writeStartElement("PCovCell");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "pRow", pRow);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "pCol", pCol);
        if (tRow != null) {
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "tRow", tRow);
        }
        if (tCol != null) {
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "tCol", tCol);
        }
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "value", value);
        if (targetCategory != null && !targetCategory.isEmpty()) {
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "targetCategory", targetCategory);
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Writes one PCell with its beta and df. targetCategory may be empty for a continuous target,
     * and it is passed straight through to writeAttributeIfNotEmpty.
     */
    public static void exportPCell(XMLStreamWriter xmlWriter, String targetCategory, String parameterName, double beta,
            int df) throws XMLStreamException {
        if (xmlWriter == null) {
            return;
        }
        xmlWriter.writeStartElement("PCell");
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "beta", beta);
        XMLHelper.writeAttributeIfNotMissing(xmlWriter, "df", df);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "parameterName", parameterName);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "targetCategory", targetCategory);
        xmlWriter.writeEndElement();
    }

    /**
     * Attributes and estimates are paired by index. When the lists are null, empty or of different
     * sizes, nothing is written, not even an empty ParamMatrix.
     */
    public static void exportParamMatrix(XMLStreamWriter xmlWriter, String targetCategory,
            List<RegParamAttributes> regParamAttributes, List<Double> regParamEstimates, CCBitSet redundancyIndicator)
            throws XMLStreamException {
        if (xmlWriter == null || regParamAttributes == null || regParamEstimates == null
                || regParamAttributes.isEmpty() || regParamAttributes.size() != regParamEstimates.size()) {
            return;
        }
        xmlWriter.writeStartElement("ParamMatrix");
        // The redundancy bits are used only when there is one bit per parameter. Then df is 1
        // where bit i is set and 0 elsewhere; with three parameters and bits {0, 2} set, df comes
        // out as 1, 0, 1.
        if (redundancyIndicator != null && regParamAttributes.size() == redundancyIndicator.size()) {
            int df = 0;
            for (int i = 0; i < regParamAttributes.size(); ++i) {
                df = redundancyIndicator.isIn(i) ? 1 : 0;
                exportPCell(xmlWriter, targetCategory, regParamAttributes.get(i).getName(),
                        regParamEstimates.get(i).doubleValue(), df);
            }
        } else {
            // Without a usable indicator, every cell gets df 0.
            int df = 0;
            for (int i = 0; i < regParamAttributes.size(); ++i) {
                exportPCell(xmlWriter, targetCategory, regParamAttributes.get(i).getName(),
                        regParamEstimates.get(i).doubleValue(), df);
            }
        }
        xmlWriter.writeEndElement();
    }

}
