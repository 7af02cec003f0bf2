package com.qualara.ac.tcm.score.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.Constant;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.i18n.LocMsgId;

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
}
