/*
 * Produces forecasts for AMScoreModel target models in which predictor series can be replaced by
 * substitute values before the targets are forecast, collecting the results in a map from field ID
 * to forecast values. Two drivers share the same forecasting overloads. doForecast works from a
 * MapInstruction's target list and reads the input records once. start and the Traversable from
 * getSAResultIterable walk reducer input grouped by key and forecast one key per next call. Each
 * driver loads models from "<target>.xml" container entries, gathers series into a name-keyed data
 * map, runs an optional raw-score pass on unsubstituted data, writes substitutions into the
 * predictor arrays in place, then runs the final pass, reading "<series>.es.xml" entries while the
 * container is open.
 */
package com.qualara.ac.tsc.analysis.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tsc.analysis.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.analysis.parameter.SubstitutedValues;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSeriesArray;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.TimeSeriesData;
import com.qualara.ac.tsc.score.mapreduce.MapInstruction;
import com.qualara.ac.tsc.score.mapreduce.ScoreSharedData;
import com.qualara.ac.tsc.score.mapreduce.SelectedData;
import com.qualara.ac.tsc.score.model.AMScoreModel;
import com.qualara.ac.tsc.score.model.ESScoreModel;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * One instance holds one run's state; targetsSuc, targetsFailed and messages are only ever added
 * to, while scoredRes gathers every target in doForecast but is replaced for each reducer key.
 */
public class SAForecast {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
    private static Logger log = Logger.getLogger(SAForecast.class);

    private SASettings settings = null;
    private ReadableContainer tsContainer = null;
    private ContainerParser conParser = null;
    private VarList builtModelVarList = null;
    private RecordChannel inputRecordChannel = null;
    private VarList inputDataVarList = null;
    private VarList outputVarList = null;
    private MapInstruction instruction = null;
    /**
     * Shared by every AMScoreModel and ESScoreModel built here, so the confidence level set in the
     * constructors applies to all of them.
     */
    private ScoreSettings scoreSettings = new ScoreSettings();
    /**
     * Maps a target name to its ordered predictor names; the position of a name in the list is the
     * index passed to getFinalXLen and setfinalX.
     */
    private Map<String , ArrayList<String>> arimaModel = null;
    /**
     * Field IDs of targets whose forecast was written; a target can appear here and in
     * targetsFailed across the raw and final passes.
     */
    private Set<FieldID> targetsSuc = new HashSet<FieldID>();
    private Set<FieldID> targetsFailed = new HashSet<FieldID>();
    /**
     * Localized messages taken from each caught ACException, kept alongside targetsFailed.
     */
    private ACLocMessages messages = new ACLocMessages();
    private ACCodes codes = new ACCodes();
    
    /**
     * Key name to the target names whose models are loaded for that key; set only by the reducer
     * constructor.
     */
    private Map<String,List<String>> keyTargetsInfo = null;
    /**
     * Reducer input iterator; records must arrive with all records of one key adjacent, because a
     * key that reappears later is processed as a new group.
     */
    private RecordIterator curReducerInputIter = null;
    /**
     * One-record lookahead: the first SelectedData of the key that has not been forecast yet, or
     * null once input is exhausted.
     */
    private SelectedData curPredictorsData = null;
    private Map<String, AMScoreModel> modelMgr = null;
    /**
     * Output of the forecast passes, filled through OutRecordChannelFactory and returned by
     * getForecastVal.
     */
    private Map<FieldID, double[]> scoredRes = new HashMap<FieldID, double[]>();

    /**
     * Constructor for the doForecast path; it keeps conParser and instruction, which doForecast
     * reads, and leaves keyTargetsInfo null.
     */
    public SAForecast(SASettings settings, ReadableContainer tsContainer, ContainerParser conParser, 
            VarList builtModelVarList, RecordChannel inputRecordChannel, 
            VarList inputDataVarList,MapInstruction instruction) {
        this.settings = settings;
        this.tsContainer = tsContainer;
        this.conParser = conParser;
        this.builtModelVarList = builtModelVarList;
        this.inputRecordChannel = inputRecordChannel;
        this.inputDataVarList = inputDataVarList;
        this.instruction = instruction;
        // Set before any model is built, since every model constructed later receives
        // scoreSettings.
        scoreSettings.setConfidenceLevel(settings.getConfidenceLevel());
        this.outputVarList = OutRecordChannelFactory.createSAOutputVarList(this.settings, this.builtModelVarList, this.inputDataVarList);
    }
    
    /**
     * Constructor for the reducer path: it takes keyTargetsInfo from the shared data and reads
     * arimaModel at once, leaving conParser and instruction null, so instances built this way are
     * driven through start and getSAResultIterable rather than doForecast.
     */
    public SAForecast(SASettings settings, ReadableContainer tsContainer, ContainerParser conParser, 
            VarList builtModelVarList, ScoreSharedData sharedData, 
            RecordChannel inputRecordChannel, 
            VarList inputDataVarList) {
        this.settings = settings;
        this.tsContainer = tsContainer;
        this.builtModelVarList = builtModelVarList;
        this.keyTargetsInfo = sharedData.getKeyTargetsInfo();
        this.inputRecordChannel = inputRecordChannel;
        this.inputDataVarList = inputDataVarList;
        
        this.arimaModel = conParser.getArimaModel();
        scoreSettings.setConfidenceLevel(settings.getConfidenceLevel());
        this.outputVarList = OutRecordChannelFactory.createSAOutputVarList(this.settings, this.builtModelVarList, this.inputDataVarList);
    }

    /**
     * Map-side driver: loads models, collects series, runs the optional raw pass, applies
     * substitutions, then runs the final pass, so all four steps see the same dataMgr and predMap.
     */
    public void doForecast() {
        this.arimaModel = conParser.getArimaModel();
        List<String> targetNameList = instruction.getEntryList();
        tsContainer.open();
        Map<String, AMScoreModel> amScoreModelMap = new HashMap<String, AMScoreModel>();
        // A target whose model fails to load is recorded as failed and left out of
        // amScoreModelMap, so both forecast passes below skip it.
        for (String targetName : targetNameList) {
            InputStream inputStream = tsContainer.getEntry(targetName + ".xml").getData();  
            FieldID fieldID = new FieldID(targetName);
            try {
                AMScoreModel amScoreModel = new AMScoreModel(inputStream, scoreSettings, targetName, true);
                amScoreModelMap.put(fieldID.toString(), amScoreModel);
            } catch (ACException e) {
                targetsFailed.add(fieldID);
                messages.add(e.getLocMsg());
            }
        }
        // Container is closed once models are loaded; both branches below reopen it for the ES
        // entries, the future branch keeping it open until forecasting ends.
        IOUtils.close(new Closeable[]{tsContainer});
        
        int relativePos = settings.getTsIndex();
        Map<String, double[]> replaceData = new HashMap<String, double[]>();
        Map<String, double[]> dataMgr = new HashMap<String, double[]>();
        Map<String, double[]> predMap = new HashMap<String, double[]>();
        List<SubstitutedValues> allSubstitutedValues = settings.getSubstitutedValues();

        // With supplied future values the series already reach past tsIndex, so no ES forecasts
        // are needed here; the container stays open because the forecast passes may read ES
        // entries when the span exceeds the supplied data.
        if (settings.hasFutureValues()){
            tsContainer.open();
            FieldRecordIterator iter = new FieldRecordIterator(inputDataVarList, this.inputDataVarList, 
                    this.inputRecordChannel.getRecordIterator(), 
                    settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(), 
                    settings.isDataEncoded());
    
            while(iter.hasNext()){
                FieldRecord record = iter.next();
                FieldID fieldID = record.getFieldID();
                FieldID newFieldID = TSUtils.reencodeFieldID(fieldID, 
                        settings.getDimMetricFieldIndex(), 
                        inputDataVarList, builtModelVarList);
                
                // Keeps only series that are targets, predictors of some target, or sources of
                // substitute values; every other record is dropped.
                if (targetNameList.contains(newFieldID.toString())
                        || isPredictor(targetNameList, arimaModel, newFieldID.toString())
                        || isSubstituSeries(fieldID,settings.getSubstitutedValues())
                        ){
                    // replaceData is keyed by the original field ID, matching isSubstituSeries and
                    // the getSeriesSubstitutedValues lookup in the substitution loop, while
                    // dataMgr uses the reencoded ID.
                    if (isSubstituSeries(fieldID,settings.getSubstitutedValues())){
                        replaceData.put(fieldID.toString(), 
                                record.getSeriesData(
                                        settings.getStartTimePointIndex(), 
                                        settings.getEndTimePointIndex()));
                    }
                    // The whole series, history plus supplied future values, so time indexes into
                    // this array are absolute.
                    dataMgr.put(newFieldID.toString(), record.getSeriesData());
                }
            }
        }
        else {
            FieldRecordIterator iter = new FieldRecordIterator(inputDataVarList, this.inputDataVarList, 
                    this.inputRecordChannel.getRecordIterator(), 
                    settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(), 
                    settings.isDataEncoded());
            // Opened only to read ES entries for this loop; it is closed again before any model is
            // forecast.
            tsContainer.open();
            while(iter.hasNext()){
                FieldRecord record = iter.next();
                FieldID fieldID = record.getFieldID();
                FieldID newFieldID = TSUtils.reencodeFieldID(fieldID, 
                        settings.getDimMetricFieldIndex(), 
                        inputDataVarList, builtModelVarList);
    
                if (targetNameList.contains(newFieldID.toString())
                        || isPredictor(targetNameList, arimaModel, newFieldID.toString())
                        || isSubstituSeries(fieldID,settings.getSubstitutedValues())
                        ){
                    //get forecast data
                    double[] forecastedVals = null;
                    // Only series with an ES model get values past tsIndex; the target series
                    // themselves are not needed in dataMgr here because the non-future forecast
                    // uses predictor values only.
                    if (tsContainer.getEntry(newFieldID.toString()+".es"+".xml") != null){
                        InputStream predInputStream = tsContainer.getEntry(newFieldID.toString()+".es"+".xml").getData();  
                        try {
                            ESScoreModel scoreModel = new ESScoreModel(predInputStream,scoreSettings);
                            forecastedVals = scoreModel.forecasts(settings.getForecastSpan(), false, null);
                            
                            predMap.put(newFieldID.toString(), forecastedVals);
                        } catch (ACException e) {
                            targetsFailed.add(newFieldID);
                            messages.add(e.getLocMsg());
                        } catch (FileNotFoundException e) {
                            targetsFailed.add(newFieldID);
                            log.error(e.getMessage(), e);
                        }
                        // On a failed ES forecast the series stays out of dataMgr, so any target
                        // using it as a predictor later gets a missing result.
                        if (forecastedVals == null){
                            continue;
                        }
                        // History up to and including tsIndex followed by the ES forecasts: with
                        // tsIndex 14 and a span of 6 this gives 15 + 6 = 21 values, whose last 6
                        // are the future predictor values.
                        double[] data = TSUtils.mergeData(record.getSeriesData(0, relativePos + 1), forecastedVals);
                        dataMgr.put(newFieldID.toString(), data);
                        if (isSubstituSeries(fieldID,settings.getSubstitutedValues())){
                            // Slice of the merged series from the start time point, of length end
                            // minus start, so a substitute window may reach into the forecast
                            // part.
                            replaceData.put(fieldID.toString(), 
                                    TSUtils.getPartData(data, 
                                            settings.getStartTimePointIndex(), 
                                            settings.getEndTimePointIndex() - settings.getStartTimePointIndex()));
                        }
                    }
                    else{
                        // Without an ES model the series is kept only as a substitute source,
                        // taken from its raw data; it is not added to dataMgr.
                        if (isSubstituSeries(fieldID,settings.getSubstitutedValues())){
                            replaceData.put(fieldID.toString(), 
                                    TSUtils.getPartData(record.getSeriesData(), 
                                            settings.getStartTimePointIndex(), 
                                            settings.getEndTimePointIndex() - settings.getStartTimePointIndex()));
                        }
                    }
                }
            }
            
            IOUtils.close(new Closeable[]{tsContainer});
        }
        
        // Runs before substitution so raw scores come from the unaltered predictor data; the final
        // pass later re-slices predMap values from the updated arrays.
        if (settings.isOutputRawScoreValues()){
            for (String targetName : targetNameList){
                AMScoreModel model = amScoreModelMap.get(targetName);
                if (model == null){
                    continue;
                }
                forecastArimaModel(model, dataMgr, predMap, targetName, true);
            }
        }
        
        // Substitutions are applied only to predictors present in dataMgr; others are ignored.
        for (SubstitutedValues substituedVal : allSubstitutedValues){
            String predictorName = substituedVal.getPredictorFID().toString();
            if (dataMgr.containsKey(predictorName)){
                double[] substitueValue = null;
                // Fixed values from the settings; each element must be non-null for the unboxing
                // cast.
                if (substituedVal.isGetSubstitutedValuefromSetting()){
                    Double[] val = substituedVal.getSpecifiedSubstitutedValues();
                    substitueValue = new double[val.length];
                    for (int i = 0; i < val.length; i++){
                        substitueValue[i] = (double)val[i];

                    }
                }
                else {
                    substitueValue = replaceData.get(substituedVal.getSeriesSubstitutedValues().toString());
                }
                
                // Putting null rather than removing the entry makes forecastArimaModel treat every
                // target using this predictor as not ready and write missing values for it.
                if (substitueValue == null){
                    dataMgr.put(predictorName, null);
                    continue;
                }

                // Writes into the array held by dataMgr, starting at the absolute
                // startTimePointIndex, which is valid here because both branches store series that
                // begin at time 0; the values must fit inside the array.
                updatePredictValue(predictorName, settings.getStartTimePointIndex(), substitueValue, dataMgr);
            }
        }
        
        // Final pass on substituted data, producing the scenario results with confidence limits
        // when requested.
        for (String targetName : targetNameList){
            AMScoreModel model = amScoreModelMap.get(targetName);
            if (model == null){
                continue;
            }
            forecastArimaModel(model, dataMgr, predMap, targetName, false);
        }
        // Closes the container left open by the future-values branch, only after the final pass
        // has read every ES entry it needs.
        if (settings.hasFutureValues()){
            IOUtils.close(new Closeable[]{tsContainer});
        }
    }
    
    /**
     * Prepares one target's predictors and dispatches: with future values it builds aligned target
     * and predictor windows for the one-step overload; otherwise it passes the predictor future
     * values to the multi-step overload.
     */
    private void forecastArimaModel(AMScoreModel model,
            Map<String, double[]> dataMgr, Map<String, double[]> predMap, String targetName,
            boolean isRawScore){
        FieldID fieldID = new FieldID(targetName);
        // The target must have an entry in arimaModel, and every listed predictor must be in
        // dataMgr with a non-null array or the target is marked failed.
        List<String> predList = arimaModel.get(targetName);
        boolean isDataReady = true;
        int inputDataLen = settings.getNumOfTimePoints();
        // Number of supplied points after tsIndex: with 20 time points and tsIndex 14 this is 20 -
        // 14 - 1 = 5.
        int newDataLen = inputDataLen - settings.getTsIndex() - 1;
        // Extra leading points the model needs before the new data; it widens the windows built
        // further down.
        int maxLen = model.getMaxLen();
        for (String predictName : predList){
            // indexOf gives the predictor's position in the model, used to pair it with its
            // final-X slot.
            int index = predList.indexOf(predictName);
            int finalXlen = model.getFinalXLen(index);
            
            double[] data = dataMgr.get(predictName);
            // A series shorter than the model's final-X length cannot fill that slot, so the whole
            // target is abandoned.
            if (data == null || finalXlen > data.length){
                isDataReady = false;
                break;
            }
            
            if (finalXlen > 0){
                double[] finalX = null;
                // With future values the final X is the series' tail; otherwise it ends just
                // before the last forecastSpan points, which are the ES forecasts, so it is the
                // history ending at tsIndex.
                if (settings.hasFutureValues()){
                    finalX = TSUtils.getPartData(data, data.length - finalXlen, finalXlen);
                }
                else {
                    finalX = TSUtils.getPartData(data, data.length - finalXlen - settings.getForecastSpan(), finalXlen);
                }
                if (finalX == null){
                    isDataReady = false;
                    break;
                }
                model.setfinalX(index, finalX);
            }
            
            double[] predVal = null;
            // Future predictor values are the supplied points after tsIndex, capped at
            // forecastSpan: 5 new points and a span of 3 give the first 3 of them.
            if (settings.hasFutureValues()){
                if (newDataLen < settings.getForecastSpan()){
                    predVal = TSUtils.getPartData(data, data.length - newDataLen, newDataLen);
                }
                else {
                    predVal = TSUtils.getPartData(data, data.length - newDataLen, settings.getForecastSpan());
                }
            }
            else {
                // Without future values the last forecastSpan points are the ES forecasts,
                // possibly overwritten by substitution.
                predVal = TSUtils.getPartData(data, data.length - settings.getForecastSpan(), 
                        settings.getForecastSpan());
                
                if (predVal == null){
                    isDataReady = false;
                    break;
                }
            }
            predMap.put(predictName, predVal);
        }
        // Any missing or short predictor yields a span of missing values for the target and marks
        // it failed, without calling the model.
        if (!isDataReady){
            double[] missingArray = getMissingArray(settings.getForecastSpan());
            OutRecordChannelFactory.putRawScoredResult(settings, outputVarList,
                    builtModelVarList, fieldID, missingArray, scoredRes);
            
            targetsFailed.add(new FieldID(targetName));
            return;
        }
        
        if (settings.hasFutureValues()){
            TSDataSeriesArray xSeries = new TSDataSeriesArray();
            for (String predictor : predList){
                double[] dataX = dataMgr.get(predictor);
                // The last newDataLen + maxLen points of each predictor: with 5 new points and
                // maxLen 3 this is the final 8 values.
                double[] predictorData = TSUtils.getPartData(
                        dataX, dataX.length - newDataLen - maxLen, newDataLen + maxLen);
                xSeries.add(new TSDataSeries(predictorData));
            }

            //get target series data
            double[] yValues = new double[newDataLen + maxLen];
            double[] tmpYData = dataMgr.get(targetName);
            // The target needs at least newDataLen + maxLen values in dataMgr; its window lines up
            // point for point with the predictor windows.
            System.arraycopy(tmpYData, tmpYData.length - newDataLen - maxLen, yValues, 0, newDataLen + maxLen);
            
            //forecast new data, and calculate forecast
            forecastArimaModel(model, yValues, xSeries, predMap, newDataLen, isRawScore);
            
        }
        else {
            // Predictor futures are added in predList order, the order the model expects.
            TSSeriesArray predictorFutures = new TSSeriesArray();
            //forecast new data, and calculate forecast
            for (String predictor : predList){
                double[] forecastedVals = predMap.get(predictor);
                predictorFutures.AddSeries(forecastedVals);
            }
            forecastArimaModel(model, predictorFutures, isRawScore);
        }
    }
    
    /**
     * Multi-step forecast of forecastSpan points from predictor future values, written as a raw
     * score or as a result with optional confidence limits.
     */
    private void forecastArimaModel(AMScoreModel amScocreModel, 
            TSSeriesArray predictorFutures, boolean isRawScore){
        FieldID fieldID = new FieldID(amScocreModel.getTargetName());
        try {
            double[] forecastedVals = amScocreModel.forecast(predictorFutures, 
                    settings.getForecastSpan(), settings.isConfidenceIntervals());
            if (isRawScore){
                OutRecordChannelFactory.putRawScoredResult(settings, outputVarList,
                        builtModelVarList, fieldID, forecastedVals, scoredRes);
            }
            else {
                double[] lowerLimits = null;
                double[] upperLimits = null;
                // Limits are read from the model after forecast, so they belong to the call just
                // made.
                if (settings.isConfidenceIntervals()){
                    lowerLimits = amScocreModel.getConfidenceLowerLimits();
                    upperLimits = amScocreModel.getConfidenceUpperLimits();
                }
                OutRecordChannelFactory.putSAResult(settings, outputVarList,
                        builtModelVarList, fieldID, forecastedVals, 
                        lowerLimits, upperLimits, scoredRes);
            }
            targetsSuc.add(fieldID);
        } catch (ACException e) {
            putMissingResult(fieldID, isRawScore);
            targetsFailed.add(fieldID);
            messages.add(e.getLocMsg());
        }
        
    }

    
    /**
     * One-step forecast over the supplied new points, extended with a multi-step forecast driven
     * by ES predictor forecasts when the span is longer than the new data; a null yValues goes
     * straight to a multi-step forecast of the full span.
     */
    private void forecastArimaModel(AMScoreModel amScocreModel
            , double[] yValues, TSDataSeriesArray xSeries, 
            Map<String, double[]> predMap, 
            int newDataLen, boolean isRawScore){
        List<String> predList = amScocreModel.getPredictorsName();
        String targetName = amScocreModel.getTargetName();
        
        TSSeriesArray predictorFutures = null;
        
        FieldID fieldID = new FieldID(targetName);
        
        if (yValues != null){

            TSDataSeries ySeries = new TSDataSeries(yValues);
            //calculate the one step forecast
            double[] oneStepLowerLimits = null;
            double[] oneStepUpperLimits = null;
            // Only the last newDataLen values of the returned forecast and limits are kept: the
            // fitted values for the supplied future points.
            double[] oneStepForecast = amScocreModel.forecast(ySeries, xSeries, 
                    newDataLen, settings.isConfidenceIntervals());
            oneStepForecast = TSUtils.getPartData(oneStepForecast, 
                    oneStepForecast.length - newDataLen, newDataLen);
            if (settings.isConfidenceIntervals()){
                oneStepLowerLimits = amScocreModel.getConfidenceLowerLimits();
                oneStepLowerLimits = TSUtils.getPartData(oneStepLowerLimits, 
                        oneStepLowerLimits.length - newDataLen, newDataLen);
                oneStepUpperLimits = amScocreModel.getConfidenceUpperLimits();
                oneStepUpperLimits = TSUtils.getPartData(oneStepUpperLimits, 
                        oneStepUpperLimits.length - newDataLen, newDataLen);
            }
            
            //if the forecast span does not exceed the new data number, calculate the forecast only using the one step forecast
            //Otherwise, use model to predict the rest data
            if (settings. getForecastSpan() > newDataLen){
                // With a span of 8 and 5 new points, 3 more points are needed, taken as the last 3
                // of each predictor's ES forecast.
                int needForecastLen = settings.getForecastSpan() - newDataLen;
                predictorFutures = new TSSeriesArray();
                InputStream predInputStream = null;
                boolean predFailed = false;
                // Each predictor's ES entry must exist in the open container; one failing
                // predictor makes the whole target missing.
                for (String predictor : predList){
                    predInputStream = tsContainer.getEntry(predictor+".es"+".xml").getData();  
                    try {
                        ESScoreModel scoreModel = new ESScoreModel(predInputStream,scoreSettings);
                        double[] forecastedVals = scoreModel.forecasts(settings.getForecastSpan(), false, null);
                        double[] newESForecastedData = TSUtils.getPartData(forecastedVals, 
                                forecastedVals.length - needForecastLen, needForecastLen);
                        predictorFutures.AddSeries(newESForecastedData);
                    } catch (ACException e) {
                        targetsFailed.add(fieldID);
                        messages.add(e.getLocMsg());
                        predFailed = true;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        targetsFailed.add(fieldID);
                        predFailed = true;
                    }
                }
                // predFailed stops the model from being called with fewer predictor series than it
                // expects.
                if (predFailed){
                    putMissingResult(fieldID, isRawScore);
                    return;
                }
                try {
                    double[] finalForecast = null;
                    double[] finalLowerLimits = null;
                    double[] finalUpperLimits = null;

                    //calculate multiple step forecast
                    double[] multiStepLowerLimits = null;
                    double[] multiStepUpperLimits = null;
                    
                    // The multi-step forecast covers only the remaining points; merged after the
                    // one-step part it gives forecastSpan values, 5 + 3 = 8 in the example.
                    double[] multiStepForecast = 
                    amScocreModel.forecast(predictorFutures, 
                            settings.getForecastSpan() - newDataLen, settings.isConfidenceIntervals());
                    //merge the one step forecast data and the multiple step forecast data
                    finalForecast = TSUtils.mergeData(oneStepForecast, multiStepForecast);
                    // Limits are merged in the same order as the forecasts so they stay aligned.
                    if (settings.isConfidenceIntervals()){
                        multiStepLowerLimits = amScocreModel.getConfidenceLowerLimits();
                        multiStepUpperLimits = amScocreModel.getConfidenceUpperLimits();
                    
                        finalLowerLimits = TSUtils.mergeData(oneStepLowerLimits, multiStepLowerLimits);
                        finalUpperLimits = TSUtils.mergeData(oneStepUpperLimits, multiStepUpperLimits);
                    }
                    
                    if (isRawScore){
                        OutRecordChannelFactory.putRawScoredResult(settings, outputVarList,
                                builtModelVarList, fieldID, finalForecast, scoredRes);
                    }
                    else {
                        OutRecordChannelFactory.putSAResult(settings, outputVarList,
                                builtModelVarList, fieldID, finalForecast, 
                                finalLowerLimits, finalUpperLimits, scoredRes);
                    }
                    targetsSuc.add(fieldID);
                } catch (ACException e) {
                    putMissingResult(fieldID, isRawScore);
                    targetsFailed.add(fieldID);
                    messages.add(e.getLocMsg());
                }
                
            }
            else {
                // When the new data reaches past the span, only the first forecastSpan one-step
                // values are reported; when they are equal, all of them are.
                if (settings.getForecastSpan() < newDataLen){
                    double[] finalOneStepForecast = 
                        TSUtils.getPartData(oneStepForecast, 0, settings.getForecastSpan());

                    double[] finalOneStepLowerLimits = null;
                    double[] finalOneStepUpperLimits = null;
                    if (settings.isConfidenceIntervals()){
                        finalOneStepLowerLimits = 
                            TSUtils.getPartData(oneStepLowerLimits, 0, settings.getForecastSpan());

                        finalOneStepUpperLimits = 
                            TSUtils.getPartData(oneStepUpperLimits, 0, settings.getForecastSpan());

                    }
                    
                    if (isRawScore){
                        OutRecordChannelFactory.putRawScoredResult(settings, outputVarList,
                                builtModelVarList, fieldID, finalOneStepForecast, scoredRes);
                    }
                    else {
                        OutRecordChannelFactory.putSAResult(settings, outputVarList,
                                builtModelVarList, fieldID, finalOneStepForecast, 
                                finalOneStepLowerLimits, finalOneStepUpperLimits, scoredRes);
                    }
                }
                else {
                    if (isRawScore){
                        OutRecordChannelFactory.putRawScoredResult(settings, outputVarList,
                                builtModelVarList, fieldID, oneStepForecast, scoredRes);
                    }
                    else {
                        OutRecordChannelFactory.putSAResult(settings, outputVarList,
                                builtModelVarList, fieldID, oneStepForecast, 
                                oneStepLowerLimits, oneStepUpperLimits, scoredRes);
                    }
                }
                
                // Reached after either short-span branch, so the target counts as written.
                targetsSuc.add(fieldID);
            }
        }
        else {
            // Builds every predictor's future from predMap, topped up with ES forecasts when the
            // span exceeds newDataLen.
            predictorFutures = new TSSeriesArray();
            if (settings.getForecastSpan() > newDataLen){
                InputStream predInputStream = null;
                for (String predictor : predList){
                    predInputStream = tsContainer.getEntry(predictor+".es"+".xml").getData();  
                    try {
                        ESScoreModel scoreModel = new ESScoreModel(predInputStream,scoreSettings);
                        double[] forecastedVals = scoreModel.forecasts(settings.getForecastSpan(), false, null);
                        double[] newESForecastedData = TSUtils.getPartData(forecastedVals, 
                                forecastedVals.length - newDataLen, newDataLen);
                        // Merges the predictor's predMap values with the last newDataLen points of
                        // its ES forecast.
                        double[] predictorVal = TSUtils.mergeData(predMap.get(predictor), newESForecastedData);
                        predictorFutures.AddSeries(predictorVal);
                    } catch (ACException e) {
                        // The failure is recorded but the loop goes on, so predictorFutures may
                        // hold fewer series than predList.
                        targetsFailed.add(fieldID);
                        messages.add(e.getLocMsg());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // When the span fits, predMap values are used as they are.
                for (String predictor : predList){
                    double[] forecastedVals = predMap.get(predictor);
                    predictorFutures.AddSeries(forecastedVals);
                }
            }
            
            double[] multiStepLowerLimits = null;
            double[] multiStepUpperLimits = null;

            
            //calculate multiple steps forecast
            double[] multiStepForecast = 
                amScocreModel.forecast(predictorFutures, settings.getForecastSpan(), settings.isConfidenceIntervals());
            
            // Confidence limits from the multi-step call are passed only when intervals are
            // requested.
            if (settings.isConfidenceIntervals()){
                multiStepLowerLimits = amScocreModel.getConfidenceLowerLimits();
                multiStepUpperLimits = amScocreModel.getConfidenceUpperLimits();
            }
            if (isRawScore){
                OutRecordChannelFactory.putRawScoredResult(settings, outputVarList,
                        builtModelVarList, fieldID, multiStepForecast, scoredRes);
            }
            else {
                OutRecordChannelFactory.putSAResult(settings, outputVarList,
                        builtModelVarList, fieldID, multiStepForecast, 
                        multiStepLowerLimits, multiStepUpperLimits, scoredRes);
            }
            targetsSuc.add(fieldID);
        }
    }
    
    /**
     * Returns the live scoredRes map; in the reducer path a new map is made per key, so earlier
     * returned maps keep their own key's results.
     */
    public Map<FieldID, double[]> getForecastVal(){
        return scoredRes;
    }
    
    
    /**
     * Must be called before iterating: it reads the first reducer record into the lookahead, and
     * without it hasNext is false.
     */
    public void start() {
        curReducerInputIter = inputRecordChannel.getRecordIterator();
        if (curReducerInputIter.hasNext()) {
            curPredictorsData = ACSerializationUtils.readObject(SelectedData.class, curReducerInputIter.next());
        }
    }

    /**
     * Each next call forecasts the key held in the lookahead and returns that key's results;
     * hasNext turns false once the input iterator has no record of a new key.
     */
    public Traversable<Map<FieldID, double[]>> getSAResultIterable() {
        final SAForecast reducer = this;
        return new Traversable<Map<FieldID, double[]>>() {
            @Override
            public boolean hasNext() {
                return reducer.hasDataFromNewKey();
            }

            @Override
            public Map<FieldID, double[]> next() {
                reducer.doForecastForNewKey();
                Map<FieldID, double[]> curScoredRes = reducer.getForecastVal();
				return curScoredRes;
            }
        };
    }

    /**
     * Reads every record of the current key, loads that key's models and runs saModels with the
     * container open, closing it in finally even if forecasting throws.
     */
    private void doForecastForNewKey() {
        if (curPredictorsData!=null){
            tsContainer.open();
            try {
            String curKeyName = curPredictorsData.getKeyName();
            boolean bSuc = this.createNewModelMgr(curKeyName);
            // A new map per key so the map returned by the previous next call is not changed.
            scoredRes = new HashMap<FieldID, double[]>();
            Map<String, double[]> dataMgr = new HashMap<String, double[]>();
            Map<String, double[]> substitudeDataMgr = new HashMap<String, double[]>();
            getDataFromNewKey(dataMgr,substitudeDataMgr);
            // Data is collected before this check, so the lookahead still moves to the next key
            // even when models are not used.
            if (bSuc){
                saModels(dataMgr,substitudeDataMgr);
            }
            } finally {
                IOUtils.close(new Closeable[]{tsContainer});
            }
        } 
    
    }

    /**
     * Replaces the model map with this key's targets; keyTargetsInfo must hold an entry for the
     * key.
     */
    private boolean createNewModelMgr(String keyName) {
        boolean ret = true;
        modelMgr = null; //release old model information
        modelMgr = new HashMap<String, AMScoreModel>();
        List<String> targetList = keyTargetsInfo.get(keyName);
        for (String targetName : targetList){
            InputStream inputStream = tsContainer.getEntry(targetName + ".xml").getData();  
            try {
                AMScoreModel amScoreModel = new AMScoreModel(inputStream, scoreSettings, targetName, true);
                modelMgr.put(targetName, amScoreModel);
            } catch (ACException e) {
                // targets whose model cannot be loaded are skipped
            }
        }
        return ret;
    }
    
    /**
     * Splits each record's series into substitute data and other data, then reads on until the key
     * changes, leaving the first record of the next key in curPredictorsData.
     */
    private void getDataFromNewKey(Map<String, double[]> dataMgr,
            Map<String, double[]> substituedDataMgr) {
        String curKeyName = curPredictorsData.getKeyName();
        List<TimeSeriesData> tsDataList = curPredictorsData.getPredictorsData();
        for (TimeSeriesData tsData : tsDataList){
            if (tsData.getDataType().equals(TimeSeriesData.DataType.substituedData)){//substituteData
                substituedDataMgr.put(tsData.getFieldID().toString(), tsData.toArray());
            }else{//otherData
                dataMgr.put(tsData.getFieldID().toString(), tsData.toArray());
            }
            
        }
        
        // Cleared first so that exhausting the iterator ends the traversal.
        curPredictorsData = null;
        while (curReducerInputIter.hasNext()) {
            SelectedData predictorsData = ACSerializationUtils.readObject(SelectedData.class, curReducerInputIter.next());
            // The record of a different key is kept, not processed, and becomes the next key's
            // first record.
            if (!curKeyName.equals(predictorsData.getKeyName())) {
                curPredictorsData = predictorsData;
                break;
            } else {
                tsDataList = predictorsData.getPredictorsData();
                for (TimeSeriesData tsData : tsDataList){
                    if (tsData.getDataType().equals(TimeSeriesData.DataType.substituedData)){//substituteData
                        substituedDataMgr.put(tsData.getFieldID().toString(), tsData.toArray());
                    }else{//otherData
                        // A later record of the same key with the same field ID replaces the
                        // earlier array.
                        dataMgr.put(tsData.getFieldID().toString(), tsData.toArray());
                    }
                }
            }
        }
    }
    
    /**
     * Reducer counterpart of doForecast's final steps: optional raw pass, substitution, then the
     * final pass over every model loaded for the key.
     */
    private void saModels(Map<String, double[]> dataMgr, Map<String, double[]> substitudeDataMgr) {
        Map<String, double[]> predMap = new HashMap<String, double[]>();
        // Raw scores are taken before substitutions change the predictor arrays.
        if (settings.isOutputRawScoreValues()){
            Set<Map.Entry<String, AMScoreModel>> entrySet = modelMgr.entrySet();
            for (Map.Entry<String, AMScoreModel> entry: entrySet){
                String targetName = entry.getKey();
                AMScoreModel model = modelMgr.get(targetName);
                forecastArimaModel(model, dataMgr, predMap, targetName, true);
           }
        }
        List<SubstitutedValues> allSubstitutedValues = settings.getSubstitutedValues();
        for (SubstitutedValues substituedVal : allSubstitutedValues){
            String predictorName = substituedVal.getPredictorFID().toString();
            if (dataMgr.containsKey(predictorName)){
                double[] substitueValue = null;
                if (substituedVal.isGetSubstitutedValuefromSetting()){
                    Double[] val = substituedVal.getSpecifiedSubstitutedValues();
                    substitueValue = new double[val.length];
                    for (int i = 0; i < val.length; i++){
                        substitueValue[i] = (double)val[i];

                    }
                }
                else {
                    // Series-based substitute values are looked up under the predictor's field ID
                    // in the substitute map.
                    substitueValue = substitudeDataMgr.get(substituedVal.getPredictorFID().toString());
                }
                
                if (substitueValue == null){
                    dataMgr.put(predictorName, null);
                    continue;
                }

                // Uses the overload that maps absolute time points onto the tail held in the
                // array.
                updatePredictValue(predictorName, settings.getTsIndex(), settings.getForecastSpan(),settings.getStartTimePointIndex(), substitueValue, dataMgr);
            }
        }
        // Final pass, whose forecastArimaModel calls may read ES entries from the container opened
        // by doForecastForNewKey.
        Set<Map.Entry<String, AMScoreModel>> entrySet = modelMgr.entrySet();
        for (Map.Entry<String, AMScoreModel> entry: entrySet){
            String targetName = entry.getKey();
            AMScoreModel model = modelMgr.get(targetName);
            forecastArimaModel(model, dataMgr, predMap, targetName, false);
        }
    }
 
    /**
     * True while a lookahead record of an unprocessed key exists.
     */
    private boolean hasDataFromNewKey() {
        boolean ret = false;
        ret = curPredictorsData!=null;
        return ret;
    }
    
    /**
     * Overwrites the predictor's array in place from startPos; startPos plus the number of
     * substitute values must not exceed the array length, and a predictor absent from dataMgr is
     * left alone.
     */
    private void updatePredictValue(String predictName, int startPos,
            double[] sustibutValues, Map<String, double[]> dataMgr){
            double[] updatedValue = dataMgr.get(predictName);
            if (updatedValue != null){
                for (int i = 0; i < sustibutValues.length; i++){
                    updatedValue[startPos + i ] = sustibutValues[i];
            }
        }
    }

    /**
     * Treats the array as the last updatedValue.length points of the timeline and writes only the
     * part of the substitute window that overlaps it.
     */
    private void updatePredictValue(String predictName,int relativePos, int forecastSpan,
            int startPos, double[] sustibutValues, Map<String, double[]> dataMgr){
        double[] updatedValue = dataMgr.get(predictName);
        int beginPos = -1;   //the begin postion of data
        
        if (settings.hasFutureValues()){
            // beginPos is the time index just before the first array element: 20 time points and 8
            // values give 11, so the array covers times 12 to 19.
            beginPos = settings.getNumOfTimePoints() - updatedValue.length - 1;
        }else{
            // Without future values the timeline is extended by forecastSpan points, the ES
            // forecasts at the tail.
            beginPos = settings.getNumOfTimePoints() + settings.getForecastSpan() - updatedValue.length  - 1;
        }
        int endPos = beginPos + updatedValue.length;
        
        // A window lying wholly before or after the array changes nothing.
        if (startPos + sustibutValues.length < beginPos || startPos > endPos){
            return;
        }

        // Smaller of endPos and the window's end; the loops run up to it exclusively.
        int updateEnd = endPos < startPos + sustibutValues.length ? endPos 
                : startPos + sustibutValues.length;
        // Window starting inside the array: beginPos 11, startPos 15 and 3 values give updateEnd
        // 18, so times 15 to 17 go to indexes 3 to 5.
        if (beginPos < startPos){
            for (int i = startPos; i < updateEnd; i++){
                
                updatedValue[i - beginPos-1] = sustibutValues[i - startPos];
            }
        }
        else {
            // Window starting before the array: beginPos 11, startPos 10 and 5 values write
            // substitute values 2 to 4 into indexes 0 to 2, skipping those before the array.
            for (int i = beginPos + 1; i < updateEnd; i++){

                updatedValue[i - beginPos-1] = sustibutValues[i - startPos];
            }
        }
    }
    
    /**
     * True only for series named as the source of some substitution that takes its values from a
     * series rather than from the settings.
     */
    private boolean isSubstituSeries(FieldID seriesID, 
            List<SubstitutedValues> substitutedValues){
        boolean ret = false;
        for (SubstitutedValues substitutedVal : substitutedValues){
            // Compared with the original field ID, not the reencoded one.
            if (!substitutedVal.isGetSubstitutedValuefromSetting() && substitutedVal.getSeriesSubstitutedValues().equals(seriesID)){
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * True when the series is among the predictors of any listed target; every target must have an
     * entry in arimaModel.
     */
    private boolean isPredictor(List<String> targetList,
            Map<String , ArrayList<String>> arimaModel, String seriesName){
        boolean ret = false;
        for (String target : targetList){
            if (arimaModel.get(target).contains(seriesName)){
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Puts forecastSpan missing values for a target that could not be forecast, as a raw score or
     * as a scenario result.
     */
    private void putMissingResult(FieldID fieldID, boolean isRawScore){
        double[] missingArray = getMissingArray(settings.getForecastSpan());
        if (isRawScore){
            OutRecordChannelFactory.putRawScoredResult(settings, outputVarList,
                    builtModelVarList, fieldID, missingArray, scoredRes);
        }
        else {
            // The same missing array serves as forecast, lower limit and upper limit.
            OutRecordChannelFactory.putSAResult(settings, outputVarList,
                    builtModelVarList, fieldID, missingArray,
                    missingArray, missingArray, scoredRes);
        }
    }

    /**
     * A len-long array filled with the library's missing value, used whenever a target cannot be
     * forecast.
     */
    private double[] getMissingArray(int len){
        double[] missingArray = new double[len];
        Arrays.fill(missingArray , 0, len, MissingValue.getMissing());
        return missingArray;
    }
}
