/*
 * Runs the map side of data-parallel scoring. It reads the shared target-to-bucket map, walks
 * every input field series, and sorts the data each bucket's reducer needs into per-bucket lists
 * under the same keys. For each predictor, it loads (and caches per call) the ARIMA or mining
 * models of the targets that use it, then takes the longest lag among them. It cuts the series to
 * that window and adds it to every bucket holding one of those targets. Exponential smoothing
 * targets get a placeholder entry, and the model container is open only for this pass.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.base.TimeSeriesData;
import com.qualara.ac.tsc.score.model.AMScoreModel;
import com.qualara.ac.tsc.score.model.TSMiningModel;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PredictorDataSelectMapper {
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private TSScoreSettings settings = null;
    private VarList inputDataVarList = null;
    private VarList builtModelVarList = null;
    private RecordChannel inputRecordChannel = null;
    private RecordChannel sharedDataChannel = null;
    private ContainerParser conParser = null;
    private ReadableContainer tsContainer = null;
    /**
     * Shared by every model parse in this mapper and left with its default contents.
     */
    private ScoreSettings scoreSettings = new ScoreSettings();

    public PredictorDataSelectMapper(TSScoreSettings settings, VarList inputDataVarList, VarList builtModelVarList,
            RecordChannel inputRecordChannel, RecordChannel sharedDataChannel, ReadableContainer tsContainer,
            ContainerParser conParser) {
        this.settings = settings;
        this.inputDataVarList = inputDataVarList;
        this.builtModelVarList = builtModelVarList;
        this.inputRecordChannel = inputRecordChannel;
        this.sharedDataChannel = sharedDataChannel;
        this.tsContainer = tsContainer;
        this.conParser = conParser;
    }

    public Map<String, ACSerializable> getResult() {
        /*
         * read shared data
         */
        ScoreSharedData sharedData = ComponentUtils.readObject(ScoreSharedData.class,
                sharedDataChannel);
        Map<String, List<String>> sharedKey4Targets = sharedData.getKeyTargetsInfo();
        // Number of buckets. Raw input series are spread round-robin over this many keys, so an
        // empty map makes the modulo below throw ArithmeticException.
        int reducerMode = sharedKey4Targets.size();
        int dataLen = settings.getNumOfTimePoints();

        FieldRecordIterator iter = null;
        // When input data is also output, the iterator is built against the list from
        // ScoreUtils.updateDataModel instead of the built model's list.
        if (settings.isOutputInputData()) {
            VarList updatedVarList = ScoreUtils.updateDataModel(settings, builtModelVarList, inputDataVarList);
            iter = new FieldRecordIterator(inputDataVarList, updatedVarList, inputRecordChannel.getRecordIterator(),
                    settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(), settings.isDataEncoded());
        } else {
            iter = new FieldRecordIterator(inputDataVarList, builtModelVarList, inputRecordChannel.getRecordIterator(),
                    settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(), settings.isDataEncoded());
        }

        Map<String, ArrayList<String>> arimaModel = conParser.getArimaModel();
        // These caches live only for this call, so each target's model file is parsed at most once
        // per getResult unless its parse fails.
        Map<String, AMScoreModel> modelMap = new HashMap<String, AMScoreModel>();
        Map<String, TSMiningModel> miningModelMap = new HashMap<String, TSMiningModel>();
        Map<String, List<TimeSeriesData>> predictorsData = new HashMap<String, List<TimeSeriesData>>();
        int relativePos = settings.getTsIndex();
        // The container must be open before the model loaders below read entries from it. The
        // finally block closes it even if a record or model load throws.
        tsContainer.open();
        try {
        int recordNO = 0;
        List<FieldID> targetFieldIDList = settings.getTargetList();

        while (iter.hasNext()) {

            // Incremented before use, so numbering starts at 1 and counts every record, including
            // ones not output raw.
            recordNO++;
            FieldRecord record = iter.next();
            FieldID fieldID = record.getFieldID();
            String predictorName = fieldID.toString();
            // Looked up by predictor name in the parser's ARIMA model map. A null or empty result
            // skips the windowing below, so the field contributes at most its raw series.
            List<String> targetList = TSUtils.getTargetListbyPredictor(arimaModel, predictorName, targetFieldIDList);

            if (settings.isOutputInputData()
                    || (settings.isOutUsedData() && ((targetFieldIDList.size() != 0) && targetFieldIDList
                            .contains(fieldID)))) {
                TimeSeriesData tsInputData = new TimeSeriesData(fieldID, record.getSeriesData(),
                        TimeSeriesData.DataType.RawInputData);
                // Raw series are spread round-robin by record number: with 3 buckets, records 1,
                // 2, 3 and 4 go to keys "1", "2", "0" and "1".
                String key = Integer.toString(recordNO % reducerMode);
                if (predictorsData.containsKey(key)) {
                    predictorsData.get(key).add(tsInputData);
                } else {
                    List<TimeSeriesData> tsDataList = new ArrayList<TimeSeriesData>();
                    tsDataList.add(tsInputData);
                    predictorsData.put(key, tsDataList);

                }
            }

            if ((targetList == null) || (targetList.size() == 0)) {
                continue;
            }
            // Longest lag among the models of this predictor's targets, or 0 if none of their
            // models loaded.
            int predictorLen = 0;
            if (conParser.isMiningModel()) {
                List<TSMiningModel> modelList = getTargetMiningModels(miningModelMap, targetList);
                predictorLen = getMaxPredictorLen(modelList, predictorName);
            } else {
                List<AMScoreModel> modelList = getTargetModels(modelMap, targetList);
                predictorLen = getMaxPredictorLen(arimaModel, modelList, predictorName);
            }
            double[] finalX = null;
            // Example with index 10 and a lag of 3: the window starts at 8 and ends at 11 without
            // future values, or at the number of time points with them. Only the future case skips
            // a field whose window would start below 0.
            if (settings.hasfutures()) {
                if ((relativePos - predictorLen + 1) < 0)
                    continue;
                finalX = record.getSeriesData(relativePos - predictorLen + 1, dataLen);
            } else {
                finalX = record.getSeriesData(relativePos - predictorLen + 1, relativePos + 1);
            }
            TimeSeriesData tsData = new TimeSeriesData(fieldID, finalX);

            // The predictor goes into each bucket holding any of its targets. The contains check
            // stops the same series object from being added twice when several of its targets
            // share a bucket.
            for (String target : targetList) {
                for (Map.Entry<String, List<String>> entry : sharedKey4Targets.entrySet()) {
                    if (entry.getValue().contains(target)) {
                        String key = entry.getKey();
                        if (predictorsData.containsKey(key)) {
                            if (!predictorsData.get(key).contains(tsData))
                                predictorsData.get(key).add(tsData);
                        } else {
                            List<TimeSeriesData> tsDataList = new ArrayList<TimeSeriesData>();
                            tsDataList.add(tsData);
                            predictorsData.put(key, tsDataList);
                        }
                    }
                }
            }

        }

        // Exponential smoothing targets get no predictor data here, so each one gets a one-value
        // placeholder of type TargetName in its bucket. This also makes sure such a bucket appears
        // in the result.
        List<String> esTargetList = conParser.getEsModelTargetList();
        for (Map.Entry<String, List<String>> entry : sharedKey4Targets.entrySet()) {
            String key = entry.getKey();
            List<String> targetList = entry.getValue();
            for (String target : targetList) {
                if (esTargetList.contains(target)) {
                    FieldID fieldId = new FieldID(target);
                    double[] data = new double[1];
                    TimeSeriesData tsData = new TimeSeriesData(fieldId, data, TimeSeriesData.DataType.TargetName);
                    if (predictorsData.containsKey(key)) {
                        predictorsData.get(key).add(tsData);
                    } else {
                        List<TimeSeriesData> tsDataList = new ArrayList<TimeSeriesData>();
                        tsDataList.add(tsData);
                        predictorsData.put(key, tsDataList);
                    }
                }
            }
        }
        } finally {
            IOUtils.close(tsContainer);
        }
        // Buckets that received nothing have no entry in the result. Each list is wrapped in a
        // SelectedData tagged with its bucket key.
        Map<String, ACSerializable> mapResult = new HashMap<String, ACSerializable>();
        for (Map.Entry<String, List<TimeSeriesData>> entry : predictorsData.entrySet())
            mapResult.put(entry.getKey(), new SelectedData(entry.getKey(), entry.getValue()));
        return mapResult;
    }

    /**
     * Returns the largest getMaxLen over the given models, or 0 for an empty list. The lookup into
     * arimaModel requires every model's target to be a key there, otherwise indexOf is called on
     * null.
     */
    private int getMaxPredictorLen(Map<String, ArrayList<String>> arimaModel, List<AMScoreModel> modelList,
            String predictorName) {
        int maxLen = 0;
        for (AMScoreModel scoreModel : modelList) {
            @SuppressWarnings("unused")
            int index = arimaModel.get(scoreModel.getTargetName()).indexOf(predictorName);
            int len = scoreModel.getMaxLen();
            if (maxLen < len)
                maxLen = len;
        }
        return maxLen;
    }

    /**
     * Mining-model variant: the maximum runs over every ARIMA sub-model inside each mining model.
     */
    private int getMaxPredictorLen(List<TSMiningModel> modelList, String predictorName) {
        int maxLen = 0;
        for (TSMiningModel scoreModel : modelList) {
            Set<Map.Entry<String, AMScoreModel>> arimaModelset = scoreModel.getAMScoreModels().entrySet();
            for (Map.Entry<String, AMScoreModel> entry : arimaModelset) {
                AMScoreModel amScoreModel = entry.getValue();

                @SuppressWarnings("unused")
                int index = amScoreModel.getPredictorsName().indexOf(predictorName);
                int len = amScoreModel.getMaxLen();
                if (maxLen < len)
                    maxLen = len;
            }
        }
        return maxLen;
    }

    /**
     * Returns the loaded models in target order, reading "<target>.xml" from the open container on
     * a cache miss. A target whose model raises ACException is left out of the list and is not
     * cached, so a later call tries it again.
     */
    private List<AMScoreModel> getTargetModels(Map<String, AMScoreModel> modelMap, List<String> targetList) {
        List<AMScoreModel> modelList = new ArrayList<AMScoreModel>();
        for (String targetName : targetList) {
            if (modelMap.containsKey(targetName)) {
                modelList.add(modelMap.get(targetName));
            } else {
                InputStream inputStream = tsContainer.getEntry(targetName + ".xml").getData();
                try {
                    AMScoreModel amScoreModel = new AMScoreModel(inputStream, scoreSettings, targetName, true);
                    modelMap.put(targetName, amScoreModel);
                    modelList.add(modelMap.get(targetName));
                } catch (ACException e) {
                }
            }
        }
        return modelList;
    }

    /**
     * Same caching and failure handling as getTargetModels, but each entry is parsed as a
     * TSMiningModel.
     */
    private List<TSMiningModel> getTargetMiningModels(Map<String, TSMiningModel> modelMap, List<String> targetList) {
        List<TSMiningModel> modelList = new ArrayList<TSMiningModel>();
        for (String targetName : targetList) {
            if (modelMap.containsKey(targetName)) {
                modelList.add(modelMap.get(targetName));
            } else {
                InputStream inputStream = tsContainer.getEntry(targetName + ".xml").getData();
                try {
                    TSMiningModel miningScoreModel = new TSMiningModel(inputStream, scoreSettings, targetName);
                    modelMap.put(targetName, miningScoreModel);
                    modelList.add(modelMap.get(targetName));
                } catch (ACException e) {
                }
            }
        }
        return modelList;
    }
}
