package com.qualara.ac.tcm.score.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.SeriesRecord;
import com.qualara.ac.tcm.Constant;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsgId;

import java.io.DataInput;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Helpers of the TCM score: which series a score step works on, the variable lists of the score
 * input and output data, and series names.
 * <p>
 * Series are named as in the target/predictor graph of the model: the encoded dimension values
 * and, last, the encoded metric value, joined by "-" (e.g. "0-2" is dimension code 0 with metric
 * code 2). The score data holds one record per series: the dimension fields, the metric field and
 * the values field (a list with one element per time point). The output names the metric
 * categories after the metric value they come from: "Sales" for the original series,
 * "Sales_predicted" for the predicted (forecast or fitted) values, "Sales_LCI" and "Sales_UCI" for
 * the lower and upper confidence limits and "Sales_residual" for the residuals of the fit.
 */
public class TCMScoreUtils {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private static final Logger log = Logger.getLogger(TCMScoreUtils.class);

    /** Suffix of the metric category holding the lower confidence limits. */
    private static final String LCI = "LCI";

    /** Suffix of the metric category holding the upper confidence limits. */
    private static final String UCI = "UCI";

    /** Suffix of the metric category holding the residuals of the fit. */
    private static final String RESIDUAL = "residual";

    /**
     * The series a score step works on, in the order of the series of the graph: the scored
     * targets and every series they need at that step. To forecast step forecastStep of
     * forecastSpan steps, a scored target needs the forecasts of its predictors for the steps
     * after it, and those predictors need their own predictors one step earlier: so the series
     * whose predictor distance from a scored target is at most forecastSpan - forecastStep are
     * needed. A needed series that is no target of the graph (it has no TCM model) is in the list
     * too. For example, with target "0-2" predicted by "0-0" and itself, span 1 (or the last
     * step) gives ["0-2"] and span 2 at step 1 gives ["0-0", "0-2"].
     * <p>
     * The scored targets are every target of the graph when settings.isScoreAll(), else the
     * targets of the include list, else the targets not in the exclude list.
     *
     * @param targetPredictGraph
     *            the target/predictor graph of the model
     * @param settings
     *            the score settings
     * @param forecastSpan
     *            the number of forecast steps
     * @param forecastStep
     *            the one-based forecast step
     * @return the names of the series
     */
    public static List<String> getEntryNameList(TargetPredictorGraph targetPredictGraph,
            TCMScoreSettings settings, int forecastSpan, int forecastStep) {
        List<String> targets = getScoredTargetList(targetPredictGraph, settings);
        int distance = forecastSpan - forecastStep;

        Set<String> needed = new HashSet<String>(targets);
        if (distance > 0) {
            for (String target : targets) {
                List<Set<Integer>> levels = targetPredictGraph.getPredictorIndexSetList(target, distance);
                for (Set<Integer> level : levels) {
                    needed.addAll(targetPredictGraph.getSeriesSet(level));
                }
            }
        }

        List<String> result = new ArrayList<String>(needed.size());
        for (String series : targetPredictGraph.getAllSeries()) {
            if (needed.contains(series)) {
                result.add(series);
            }
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Series of forecast step " + forecastStep + " of " + forecastSpan + ": " + result);
        }
        return result;
    }

    /**
     * The targets of the graph that are scored, in graph order.
     */
    private static List<String> getScoredTargetList(TargetPredictorGraph targetPredictGraph,
            TCMScoreSettings settings) {
        List<String> allTargets = targetPredictGraph.getAllTargetSeries();
        List<FieldID> included = settings.getIncludedTargetList();
        List<FieldID> excluded = settings.getExcludedTargetList();
        if (settings.isScoreAll() || (included == null && excluded == null)) {
            return allTargets;
        }

        List<String> result = new ArrayList<String>();
        for (String target : allTargets) {
            FieldID fieldID = getFieldIDFromStr(target);
            boolean scored = (included != null) ? included.contains(fieldID) : !excluded.contains(fieldID);
            if (scored) {
                result.add(target);
            }
        }
        return result;
    }

    /**
     * The FieldID of a series name: "3-0-2" gives the values {3, 0, 2}, the metric code last.
     *
     * @param series
     *            the series name, integers joined by "-"
     * @return the FieldID
     */
    public static FieldID getFieldIDFromStr(String series) {
        return new FieldID(series);
    }

    /**
     * The variable list of the score input data: the variables of varList (the data the model was
     * built on) in their order, with the metric field reduced to the metric values the scored
     * series use. inputMetricValueList holds those values as metric codes of varList, and their
     * order gives the new codes: [2, 0] with the metric categories "Ads", "Price", "Sales" gives
     * the categories "Sales", "Ads". The values field keeps its element count, since the score
     * input holds the history of the series only (the forecasts of the predictors are computed
     * by the score, not read). Every other variable is a copy.
     *
     * @param settings
     *            the score settings (metric and values field)
     * @param varList
     *            the variable list of the data the model was built on
     * @param inputMetricValueList
     *            the metric codes the scored series need
     * @return the variable list of the score input
     */
    public static VarList createScoreInputVarList(TCMScoreSettings settings, VarList varList,
            List<Integer> inputMetricValueList) {
        VarList scoreInputVarList = new VarList();

        for (Variable var : varList) {
            if (var.getName().equals(settings.getMetricField())) {
                Variable newVar = var.clone();
                List<DataVal> categoricalVals = new ArrayList<DataVal>(inputMetricValueList.size());
                for (Integer code : inputMetricValueList) {
                    categoricalVals.add(var.getEncoder().decode(code.intValue()));
                }
                newVar.setEncoder(new CategoricalEncoder(categoricalVals));
                scoreInputVarList.addVar(newVar);
            } else if (var.getName().equals(settings.getValueField())) {
                Variable newVar = var.clone();
                ListEncoder orgEncoder = (ListEncoder) var.getEncoder();
                newVar.setEncoder(new ListEncoder(new ContinuousEncoder(), orgEncoder.getElementCount()));
                scoreInputVarList.addVar(newVar);
            } else {
                scoreInputVarList.addVar(var.clone());
            }
        }

        return scoreInputVarList;
    }

    /**
     * The variable list of the score output data, from varList (the input data of the score, or
     * the data the model was built on): the variables of varList in their order, with new
     * categories for the metric field and a new element count for the values field.
     * <p>
     * For each metric category m of varList, in code order:
     * <ul>
     * <li>m itself, when the input data is output (isOutputInputData), or when the original
     * values are output (isOutOriginalVal) and m is scored;</li>
     * <li>for a scored m: "m_predicted" when forecasting or fitting, "m_LCI" and "m_UCI" when the
     * forecast or the fit has intervals, and "m_residual" when the fit outputs residuals.</li>
     * </ul>
     * m is scored when settings.getMetricValueList() is null or holds it. For example, the metric
     * categories "Ads", "Sales", the metric value list ["Sales"] and a forecast with intervals give
     * "Sales_predicted", "Sales_LCI", "Sales_UCI".
     * <p>
     * The values field holds the element count of varList plus the forecast span when
     * forecasting (the forecasts follow the history), its elements real. Every other variable is
     * a copy.
     *
     * @param settings
     *            the score settings
     * @param varList
     *            the variable list the output is derived from
     * @return the variable list of the score output
     */
    public static VarList createOutputVarList(TCMScoreSettings settings, VarList varList) {
        VarList outputVarList = new VarList();
        List<String> metricValueList = settings.getMetricValueList();
        boolean isPredicted = settings.isForecast() || settings.isFit();
        boolean hasInterval = settings.getForecastInterval() || settings.isFitInterval();

        for (Variable var : varList) {
            if (var.getName().equals(settings.getMetricField())) {
                Variable newVar = var.clone();
                Encoder encoder = var.getEncoder();
                List<DataVal> categoricalVals = new ArrayList<DataVal>();
                for (int i = 0; i < encoder.getNumOfCategories(); i++) {
                    DataVal metric = encoder.decode(i);
                    String name = metric.toString();
                    boolean isScored = (metricValueList == null) || metricValueList.contains(name);

                    if (settings.isOutputInputData() || (isScored && settings.isOutOriginalVal())) {
                        categoricalVals.add(metric);
                    }
                    if (isScored) {
                        if (isPredicted) {
                            categoricalVals.add(new StringVal(name + "_" + Constant.PREDICTED_VALUE));
                        }
                        if (hasInterval) {
                            categoricalVals.add(new StringVal(name + "_" + LCI));
                            categoricalVals.add(new StringVal(name + "_" + UCI));
                        }
                        if (settings.isFitResidual()) {
                            categoricalVals.add(new StringVal(name + "_" + RESIDUAL));
                        }
                    }
                }
                newVar.setEncoder(new CategoricalEncoder(categoricalVals));
                outputVarList.addVar(newVar);
            } else if (var.getName().equals(settings.getValueField())) {
                Variable newVar = var.clone();
                ListEncoder orgEncoder = (ListEncoder) var.getEncoder();
                int elementCount = orgEncoder.getElementCount();
                if (settings.isForecast()) {
                    elementCount += settings.getForecastSpan();
                }
                newVar.setEncoder(new ListEncoder(new ContinuousEncoder(), elementCount));
                outputVarList.addVar(newVar);
            } else {
                outputVarList.addVar(var.clone());
            }
        }

        return outputVarList;
    }

    /**
     * The text of a series given by its dimension values and metric value: ["North", "Sales"]
     * gives "[North, Sales]".
     *
     * @param dimMetricValue
     *            the dimension values, the metric value last
     * @return the text
     */
    public static String dimMetricValueToString(List<String> dimMetricValue) {
        return Utility.dimMetricValueToString(dimMetricValue);
    }

    /**
     * Sends a warning whose one message parameter is the given text, e.g. the list of the target
     * names not found in the model. Without a message service (null) the warning is only logged.
     *
     * @param messageService
     *            the message service, or null
     * @param msgId
     *            the message
     * @param content
     *            the message parameter
     */
    public static void sendWarningMessage(ACMessageService messageService, LocMsgId msgId, StringBuilder content) {
        String text = (content == null) ? "" : content.toString();
        if (messageService != null) {
            messageService.sendWarningMessage(msgId, text);
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("warning " + msgId + ": " + text);
        }
    }

    /**
     * The names of the series a forecast step works on (see the four-argument form); the needed
     * series that are no target of the graph, which have an AR model, are added to arEntryNameList
     * as well.
     */
    public static List<String> getEntryNameList(TargetPredictorGraph targetPredictGraph,
            TCMScoreSettings settings, int forecastSpan, int forecastStep, List<String> arEntryNameList) {
        List<String> result = getEntryNameList(targetPredictGraph, settings, forecastSpan, forecastStep);
        List<String> targets = targetPredictGraph.getAllTargetSeries();
        for (String series : result) {
            if (!targets.contains(series)) {
                arEntryNameList.add(series);
            }
        }
        return result;
    }

    /**
     * Whether the score input data has the variables of the data the model was built on: the
     * same variable names in the same order, so that the field indexes of the model apply to it.
     */
    public static boolean isSameVarList(VarList inputVarList, VarList builtModelVarList) {
        if (inputVarList == null || builtModelVarList == null
                || inputVarList.size() != builtModelVarList.size()) {
            return false;
        }
        for (int i = 0; i < inputVarList.size(); i++) {
            if (!inputVarList.getVar(i).getName().equals(builtModelVarList.getVar(i).getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The FieldID of a score input series in the coding of the data the model was built on:
     * encoded data carries the codes themselves, other data its values, which the variables of
     * the model encode.
     */
    public static FieldID getFieldID(VarList inputVarList, SeriesRecord record, boolean isEncoded,
            int[] dimMetricFieldIndex, VarList builtModelVarList) {
        List<DataVal> values = record.getSeriesID().asList();
        int[] ids = new int[dimMetricFieldIndex.length];
        for (int i = 0; i < dimMetricFieldIndex.length; i++) {
            DataVal value = values.get(i);
            double code = isEncoded ? Double.parseDouble(value.toString())
                    : builtModelVarList.getVar(dimMetricFieldIndex[i]).getEncoder().encodeConst(value);
            if (MissingValue.isMissing(code)) {
                return null;
            }
            ids[i] = (int) code;
        }
        return new FieldID(ids);
    }

    /**
     * The codes of a series in the output data: each code of the model's coding (dimMetricValue)
     * is decoded by the model's variable and encoded by the output variable at the same index.
     */
    public static int[] createOutputFieldIndex(VarList inputVarList, VarList builtModelVarList,
            VarList outputVarList, int[] dimMetricFieldIndex, int[] dimMetricValue) {
        int[] outputIndex = new int[dimMetricFieldIndex.length];
        for (int i = 0; i < dimMetricFieldIndex.length; i++) {
            DataVal dataVal = builtModelVarList.getVar(dimMetricFieldIndex[i]).getEncoder().decode(dimMetricValue[i]);
            outputIndex[i] = (int) outputVarList.getVar(dimMetricFieldIndex[i]).getEncoder().encodeConst(dataVal);
        }
        return outputIndex;
    }

    /**
     * The output code of the metric category "m_suffix" for the metric code metricValue of the
     * model ("m" itself for a null suffix).
     */
    public static int getNewMetricEncodedValue(VarList builtModelVarList, VarList outputVarList,
            int metricFieldIndex, int metricValue, String suffix) {
        String metric = builtModelVarList.getVar(metricFieldIndex).getEncoder().decode(metricValue).toString();
        StringVal value = new StringVal(suffix == null ? metric : metric + "_" + suffix);
        return (int) outputVarList.getVar(metricFieldIndex).getEncoder().encodeConst(value);
    }

    /**
     * Ends the run with the message of a status code of the score steps: 0 is no error, 1 that no
     * target could be scored, 2 a TCMXML entry that misses an element or attribute, 3 a TCMXML
     * entry that cannot be read, 4 that the data of the predictors are missing or too short.
     */
    public static void checkStatus(int errCode) {
        switch (errCode) {
        case 0:
            return;
        case 2:
            throw new ACException(Messages.INVALID_TCM_XML);
        case 3:
            throw new ACException(ACMessages.XML_PARSE_ERROR);
        case 1:
        case 4:
            throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
        default:
            throw new ACException("score status " + errCode, ACMessages.UNKNOWN_ERROR);
        }
    }

    /**
     * Logs the error of a director or component step and throws it on.
     */
    public static void reportErrorToAF(ACException e, String function, Logger logger) {
        if (logger.isEnabledFor(Level.ERROR)) {
            logger.error(function + "() failed: " + e.getMessage());
        }
        throw e;
    }

    public static void checkCancel(CancelInfo cancelInfo) {
        Utility.checkCancel(cancelInfo);
    }

    public static DataInput createDataInput(Record record) {
        return ACSerializationUtils.createDataInput(record);
    }

    public static Tuple2<String, InputStream> generateSharedData(String name, ACSerializable data) {
        return ACMapReduceUtils.generateSharedData(name, data);
    }

    /**
     * The dimension values and the metric value of each series, decoded by the variables of the
     * model (dimension fields, then the metric field).
     */
    public static List<List<String>> getDecodedTimeSeriesList(List<FieldID> seriesList,
            List<String> dimFieldList, String metricField, VarList builtModelVarList) {
        List<String> fields = new ArrayList<String>();
        if (dimFieldList != null) {
            fields.addAll(dimFieldList);
        }
        fields.add(metricField);
        List<List<String>> result = new ArrayList<List<String>>(seriesList.size());
        for (FieldID series : seriesList) {
            int[] codes = series.getDimMetricValue();
            List<String> values = new ArrayList<String>(codes.length);
            for (int i = 0; i < codes.length && i < fields.size(); i++) {
                values.add(builtModelVarList.getVar(fields.get(i)).getEncoder().decode(codes[i]).toString());
            }
            result.add(values);
        }
        return result;
    }

    public static List<List<String>> getDecodedTimeSeriesList(List<FieldID> seriesList,
            TCMScoreSettings settings, VarList builtModelVarList) {
        return getDecodedTimeSeriesList(seriesList, settings.getDimFieldList(), settings.getMetricField(),
                builtModelVarList);
    }

    /**
     * The series as text, e.g. "[North, Sales], [South, Sales]".
     */
    public static StringBuilder changeSeriesListToString(List<List<String>> seriesList) {
        StringBuilder sb = new StringBuilder();
        for (List<String> series : seriesList) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(dimMetricValueToString(series));
        }
        return sb;
    }

    /**
     * The lower bound of the interval of a value: value - t(prob, df) * sqrt(variance), t the
     * prob quantile of Student's t with df degrees of freedom (the normal one when df is missing
     * or not positive).
     */
    public static double computeLowerInterVal(double value, double variance, double prob, double df) {
        return value - quantile(prob, df) * Math.sqrt(variance);
    }

    public static double computeUpperInterVal(double value, double variance, double prob, double df) {
        return value + quantile(prob, df) * Math.sqrt(variance);
    }

    private static double quantile(double prob, double df) {
        if (MissingValue.isMissing(df) || df <= 0) {
            return DistributionFunctions.idfStdNorm(prob);
        }
        return DistributionFunctions.idfT(prob, df);
    }
}
