package com.qualara.ac.tcm.score.parameter;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.ParallelMode;
import com.qualara.ac.tcm.score.mr.MRJobType;

import java.util.List;

/**
 * The settings of a TCM score run. ParametersParser.createSettings fills the field information
 * from the TSDP output of the model (dimension, metric and value fields and their indexes) and
 * the rest from the parameters; a parameter that is left out leaves the default given here.
 * <p>
 * Series are named by FieldID: one encoded value per dimension field, the metric code last.
 */
public class TCMScoreSettings {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /** Whether the dimension and metric values of the data are integer codes (default true). */
    private boolean isDataEncoded = true;

    /** Whether the input series are written to the output too (default false). */
    private boolean isOutputInputData = false;

    /** The dimension fields of the TSDP output, in TSDP order. */
    private List<String> dimFieldList = null;

    /** The metric field of the TSDP output. */
    private String metricField = null;

    /** The values (list) field of the TSDP output. */
    private String valueField = null;

    /** Indexes of the dimension fields in the input data; null until set. */
    private List<Integer> dimFieldIndexList = null;

    /** Index of the metric field in the input data; -1 until set. */
    private int metricFieldIndex = -1;

    /** Index of the values field in the input data; -1 until set. */
    private int valueFieldIndex = -1;

    /**
     * True when every target of the model is scored: no fieldSetting was given, or it named no
     * valid target of an exclude list.
     */
    private boolean isScoreAll = true;

    /** The targets to score, when fieldSetting holds an include list; null otherwise. */
    private List<FieldID> includedTargetList = null;

    /** The targets not to score, when fieldSetting holds an exclude list; null otherwise. */
    private List<FieldID> excludedTargetList = null;

    /**
     * The (decoded) metric values of the scored targets, e.g. ["Sales"]; null means every metric
     * value of the model.
     */
    private List<String> metricValueList = null;

    /** Receives the warnings of the score; null drops them. */
    private ACMessageService messageService = null;

    /** Whether the models are re-estimated on the input data first (default false). */
    private boolean isReestimate = false;

    /** Whether future values are forecast (default true). */
    private boolean isForecast = true;

    /** The number of time points to forecast (default 1). */
    private int forecastSpan = 1;

    /** Whether confidence intervals of the forecasts are computed (default false). */
    private boolean forecastInterval = false;

    /** How the forecast jobs are parallelized (default AUTO_SELECT). */
    private ParallelMode forecastParallelMode = ParallelMode.AUTO_SELECT;

    /** Whether the historical time points are fitted (default false). */
    private boolean isFit = false;

    /** Whether confidence intervals of the fitted values are computed (default false). */
    private boolean fitInterval = false;

    /** Whether the residuals of the fit are written (default false). */
    private boolean fitResidual = false;

    /** The time point the fit starts at (default 0, the first one). */
    private int fitStartPosition = 0;

    /** The confidence level of the intervals (default 0.95). */
    private double confidenLevel = 0.95;

    /** Whether the original values of the scored targets are written (default false). */
    private boolean isOutOriginalVal = false;

    /** Whether a flag telling future time points from historical ones is written (default false). */
    private boolean isOutFutureFlag = false;

    /** The map-reduce job the components run in (default UNKNOWN: none). */
    private MRJobType curJobType = MRJobType.UNKNOWN;

    /** The one-based forecast step the components run for (default 1). */
    private int curForecaststep = 1;

    /** The most models one mapper re-estimates (default 200). */
    private int mapMaxReestimateModels = 200;

    /** The most models one mapper fits (default 200). */
    private int mapMaxFitModels = 200;

    /** The fewest models one mapper fits (default 50). */
    private int mapMinFitModels = 50;

    /** The most models one mapper forecasts (default 200). */
    private int mapMaxForecastModels = 200;

    /** The fewest models one reducer forecasts (default 50). */
    private int mapRedMinForecastModels = 50;

    /** The most models that are forecast for all steps in one multi-step pass (default 200). */
    private int maxMultiStepForecastModels = 200;

    /** Whether the target/predictor graph decides the series each forecast step needs (default true). */
    private boolean isUsedGraph = true;

    /** Whether all forecast steps run in one pass (default false). */
    private boolean isMultiStpesForecast = false;

    /** Whether the score runs data parallel (default false). */
    private boolean isDataParallelMode = false;

    public boolean isDataEncoded() {
        return isDataEncoded;
    }

    public void setDataEncoded(boolean isDataEncoded) {
        this.isDataEncoded = isDataEncoded;
    }

    public boolean isOutputInputData() {
        return isOutputInputData;
    }

    public void setOutputInputData(boolean isOutputInputData) {
        this.isOutputInputData = isOutputInputData;
    }

    public List<String> getDimFieldList() {
        return dimFieldList;
    }

    public void setDimFieldList(List<String> dimFieldList) {
        this.dimFieldList = dimFieldList;
    }

    public String getMetricField() {
        return metricField;
    }

    public void setMetricField(String metricField) {
        this.metricField = metricField;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    /**
     * Sets the indexes of the dimension fields and of the metric field in the input data
     * together.
     */
    public void setDimensionMetricFieldIndex(List<Integer> dimFieldIndexList, int metricFieldIndex) {
        this.dimFieldIndexList = dimFieldIndexList;
        this.metricFieldIndex = metricFieldIndex;
    }

    public int getValueFieldIndex() {
        return valueFieldIndex;
    }

    public void setValueFieldIndex(int valueFieldIndex) {
        this.valueFieldIndex = valueFieldIndex;
    }

    public boolean isScoreAll() {
        return isScoreAll;
    }

    public void setScoreAll(boolean isScoreAll) {
        this.isScoreAll = isScoreAll;
    }

    public List<FieldID> getIncludedTargetList() {
        return includedTargetList;
    }

    public void setIncludedTargetList(List<FieldID> includedTargetList) {
        this.includedTargetList = includedTargetList;
    }

    public List<FieldID> getExcludedTargetList() {
        return excludedTargetList;
    }

    public void setExcludedTargetList(List<FieldID> excludedTargetList) {
        this.excludedTargetList = excludedTargetList;
    }

    public List<String> getMetricValueList() {
        return metricValueList;
    }

    public void setMetricValueList(List<String> metricValueList) {
        this.metricValueList = metricValueList;
    }

    public ACMessageService getMessageService() {
        return messageService;
    }

    public void setMessageService(ACMessageService messageService) {
        this.messageService = messageService;
    }

    public void setReestimate(boolean isReestimate) {
        this.isReestimate = isReestimate;
    }

    public boolean isForecast() {
        return isForecast;
    }

    public void setForecast(boolean isForecast) {
        this.isForecast = isForecast;
    }

    public int getForecastSpan() {
        return forecastSpan;
    }

    public void setForecastSpan(int forecastSpan) {
        this.forecastSpan = forecastSpan;
    }

    public boolean getForecastInterval() {
        return forecastInterval;
    }

    public void setForecastInterval(boolean forecastInterval) {
        this.forecastInterval = forecastInterval;
    }

    public void setForecastParallelMode(ParallelMode forecastParallelMode) {
        this.forecastParallelMode = forecastParallelMode;
    }

    public boolean isFit() {
        return isFit;
    }

    public void setFit(boolean isFit) {
        this.isFit = isFit;
    }

    public boolean isFitInterval() {
        return fitInterval;
    }

    public void setFitInterval(boolean fitInterval) {
        this.fitInterval = fitInterval;
    }

    public boolean isFitResidual() {
        return fitResidual;
    }

    public void setFitResidual(boolean fitResidual) {
        this.fitResidual = fitResidual;
    }

    public void setFitStartPosition(int fitStartPosition) {
        this.fitStartPosition = fitStartPosition;
    }

    public void setConfidenLevel(double confidenLevel) {
        this.confidenLevel = confidenLevel;
    }

    public boolean isOutOriginalVal() {
        return isOutOriginalVal;
    }

    public void setOutOriginalVal(boolean isOutOriginalVal) {
        this.isOutOriginalVal = isOutOriginalVal;
    }

    public void setOutFutureFlag(boolean isOutFutureFlag) {
        this.isOutFutureFlag = isOutFutureFlag;
    }

    public void setCurJobType(MRJobType curJobType) {
        this.curJobType = curJobType;
    }

    public void setCurForecaststep(int curForecaststep) {
        this.curForecaststep = curForecaststep;
    }

    public void setMapMaxReestimateModels(int mapMaxReestimateModels) {
        this.mapMaxReestimateModels = mapMaxReestimateModels;
    }

    public void setMapMaxFitModels(int mapMaxFitModels) {
        this.mapMaxFitModels = mapMaxFitModels;
    }

    public void setMapMinFitModels(int mapMinFitModels) {
        this.mapMinFitModels = mapMinFitModels;
    }

    public void setMapMaxForecastModels(int mapMaxForecastModels) {
        this.mapMaxForecastModels = mapMaxForecastModels;
    }

    public void setMapRedMinForecastModels(int mapRedMinForecastModels) {
        this.mapRedMinForecastModels = mapRedMinForecastModels;
    }

    public void setMaxMultiStepForecastModels(int maxMultiStepForecastModels) {
        this.maxMultiStepForecastModels = maxMultiStepForecastModels;
    }

    public void setUsedGraph(boolean isUsedGraph) {
        this.isUsedGraph = isUsedGraph;
    }

    public void setMultiStpesForecast(boolean isMultiStpesForecast) {
        this.isMultiStpesForecast = isMultiStpesForecast;
    }

    public void setDataParallelMode(boolean isDataParallelMode) {
        this.isDataParallelMode = isDataParallelMode;
    }

    /** The maximum lag of the model (from its StatXML). */
    private int maxLag = 0;

    /** The number of models one TCMXML entry of the model container holds. */
    private int oneTCMXMLModels = 1;

    /**
     * The indexes of the dimension fields and, last, of the metric field in the input data.
     */
    public int[] getDimensionMetricFieldIndex() {
        int[] result = new int[dimFieldIndexList.size() + 1];
        for (int i = 0; i < dimFieldIndexList.size(); i++) {
            result[i] = dimFieldIndexList.get(i);
        }
        result[dimFieldIndexList.size()] = metricFieldIndex;
        return result;
    }

    public boolean isReestimate() {
        return isReestimate;
    }

    public ParallelMode getForecastParallelMode() {
        return forecastParallelMode;
    }

    public int getFitStartPosition() {
        return fitStartPosition;
    }

    public double getConfidenLevel() {
        return confidenLevel;
    }

    public boolean isOutFutureFlag() {
        return isOutFutureFlag;
    }

    public MRJobType getCurJobType() {
        return curJobType;
    }

    public int getCurForecaststep() {
        return curForecaststep;
    }

    public int getMapMaxReestimateModels() {
        return mapMaxReestimateModels;
    }

    public int getMapMaxFitModels() {
        return mapMaxFitModels;
    }

    public int getMapMinFitModels() {
        return mapMinFitModels;
    }

    public int getMapMaxForecastModels() {
        return mapMaxForecastModels;
    }

    public int getMaxMultiStepForecastModels() {
        return maxMultiStepForecastModels;
    }

    public boolean isUsedGraph() {
        return isUsedGraph;
    }

    public boolean isMultiStpesForecast() {
        return isMultiStpesForecast;
    }

    public boolean isDataParallelMode() {
        return isDataParallelMode;
    }

    public int getMaxLag() {
        return maxLag;
    }

    public void setMaxLag(int maxLag) {
        this.maxLag = maxLag;
    }

    public int getOneTCMXMLModels() {
        return oneTCMXMLModels;
    }
}
