/*
 * Reads every input series record and works out which reducer partitions need it as a predictor,
 * returning one SelectedData per partition key. The partition-key-to-targets map comes from the
 * shared data on sharedDataChannel, and the predictor-to-target links come from conParser's
 * arimaModel. Model and forecast XML entries are read from tsContainer, which getResult opens and
 * closes itself. Each predictor window is cut back by the longest lag among its target models;
 * when no future values are supplied, it is extended with forecasts from the series' own ".es.xml"
 * model. A series named as a substitution source also yields substituted copies, which are routed
 * by each substituted predictor's targets.
 */
package com.qualara.ac.tsc.analysis.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.analysis.parameter.SubstitutedValues;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.TimeSeriesData;
import com.qualara.ac.tsc.score.mapreduce.ScoreSharedData;
import com.qualara.ac.tsc.score.mapreduce.SelectedData;
import com.qualara.ac.tsc.score.model.AMScoreModel;
import com.qualara.ac.tsc.score.model.ESScoreModel;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class <code>PredictorDataSelectMapper</code>
 * 
 */
public class PredictorDataSelectMapper {
  public String copyright() {
    return "Copyright Example Corp. 2011";
  }

  private SASettings settings = null;
  private VarList inputDataVarList = null;
  private VarList builtModelVarList = null;
  private RecordChannel inputRecordChannel = null;
  private RecordChannel sharedDataChannel = null;
  private ContainerParser conParser = null;
  private ReadableContainer tsContainer = null;
  private ScoreSettings scoreSettings = new ScoreSettings();;

  public PredictorDataSelectMapper(SASettings settings, VarList inputDataVarList, VarList builtModelVarList,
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

  /**
   * Consumes the whole record iterator in one pass. The returned map uses the shared partition
   * keys, plus the record-count keys below when raw input is also output.
   */
  public Map<String, ACSerializable> getResult() {
    ScoreSharedData sharedData = ComponentUtils.readObject(ScoreSharedData.class, sharedDataChannel);
    Map<String, List<String>> sharedKey4Targets = sharedData.getKeyTargetsInfo();

    // The number of partitions; it is used only as the modulus that spreads raw input records
    // across keys.
    int reducerMode = sharedKey4Targets.size();

    FieldRecordIterator iter = new FieldRecordIterator(inputDataVarList, inputDataVarList,
        inputRecordChannel.getRecordIterator(), settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(),
        settings.isDataEncoded());

    Map<String, ArrayList<String>> arimaModel = conParser.getArimaModel();
    // Caches one parsed AMScoreModel per target name for the whole pass, so each target's XML is
    // parsed at most once when it loads successfully.
    Map<String, AMScoreModel> modelMap = new HashMap<String, AMScoreModel>();
    Map<String, List<TimeSeriesData>> predictorsData = new HashMap<String, List<TimeSeriesData>>();
    int relativePos = settings.getTsIndex();
    int inputDataLen = settings.getNumOfTimePoints();

    List<FieldID> specifedtargetList = settings.getTargetSeries();
    // Opened before the loop and closed in the finally block, so the container stays readable for
    // model and forecast lookups on every record.
    tsContainer.open();
    int recordNO = 0;
    List<SubstitutedValues> substitutedValList = settings.getSubstitutedValues();
    try {
    while (iter.hasNext()) {
      recordNO++;
      FieldRecord record = iter.next();
      FieldID fieldID = record.getFieldID();
      // Re-encodes the ID from the input variable list to the built model's list, so its string
      // matches predictor names in arimaModel and the container entry names.
      FieldID newFieldID = TSUtils.reencodeFieldID(fieldID, settings.getDimMetricFieldIndex(), inputDataVarList,
          builtModelVarList);

      String predictorName = newFieldID.toString();
      List<String> targetList = TSUtils.getTargetListbyPredictor(arimaModel, predictorName, specifedtargetList);
      boolean isStustitudeSeries = isSubstituSeries(fieldID, substitutedValList);

      if (settings.isOutputInputData()) {
        TimeSeriesData tsInputData = new TimeSeriesData(fieldID, record.getSeriesData(),
            TimeSeriesData.DataType.RawInputData);
        // recordNO is incremented before use, so with 3 partitions records 1, 2, 3 and 4 go to
        // keys "1", "2", "0" and "1". The raw copy keeps the original, not re-encoded, field ID.
        String key = Integer.toString(recordNO % reducerMode);
        if (predictorsData.containsKey(key)) {
          predictorsData.get(key).add(tsInputData);
        } else {
          List<TimeSeriesData> tsDataList = new ArrayList<TimeSeriesData>();
          tsDataList.add(tsInputData);
          predictorsData.put(key, tsDataList);
        }
      }

      // Only series that feed at least one target, or that serve as a substitution source, are cut
      // into predictor windows.
      if ((targetList != null && targetList.size() != 0) || isStustitudeSeries) {
        List<AMScoreModel> modelList = getTargetModels(modelMap, targetList);
        // The window must reach back as far as the longest lag used by any target model; if no
        // model loads, this is 0.
        int predictorLen = getMaxPredictorLen(arimaModel, modelList, predictorName);
        double[] finalX = null;
        double[] substitudeVal = null;
        if (settings.hasFutureValues()) {
          // The start sits predictorLen points before relativePos so lagged terms have history;
          // for example, relativePos 100 and predictorLen 5 start the slice at 95.
          finalX = record.getSeriesData(relativePos - predictorLen, inputDataLen);
          if (isSubstituSeries(fieldID, substitutedValList))
            substitudeVal = record.getSeriesData(settings.getStartTimePointIndex(), settings.getEndTimePointIndex());

        } else {
          // Without supplied future values a series needs its own forecast model entry; otherwise
          // it is skipped entirely, substitution included.
          if (tsContainer.getEntry(newFieldID.toString() + ".es" + ".xml") == null)
            continue;
          double[] forecastedVals = null;
          InputStream predInputStream = tsContainer.getEntry(newFieldID.toString() + ".es" + ".xml").getData();
          try {
            ESScoreModel scoreModel = new ESScoreModel(predInputStream, scoreSettings);
            // If the forecast model fails to parse, the trace is printed and the record is
            // skipped, so it contributes no predictor data.
            forecastedVals = scoreModel.forecasts(settings.getForecastSpan(), false, null);
          } catch (ACException e) {
            e.printStackTrace();
            continue;
          } catch (FileNotFoundException e) {
            e.printStackTrace();
            continue;
          }
          // The +1 keeps the point at relativePos in the history slice, and the forecasts are
          // appended after it so the predictor covers the forecast horizon.
          double[] tmpfinalX = record.getSeriesData(relativePos - predictorLen, relativePos + 1);
          finalX = TSUtils.mergeData(tmpfinalX, forecastedVals);
          if (isSubstituSeries(fieldID, substitutedValList)) {
            double[] tmpData = record.getSeriesData();
            tmpData = TSUtils.mergeData(tmpData, forecastedVals);
            // The substituted values are cut from the full series plus its forecasts, from the
            // start index with a length of end minus start.
            substitudeVal = TSUtils.getPartData(tmpData, settings.getStartTimePointIndex(), settings.getEndTimePointIndex()
                - settings.getStartTimePointIndex());
          }
        }
        // This single instance is reused for every target, so the contains check below keeps it to
        // one copy per partition even when several targets in that partition use it.
        TimeSeriesData tsData = new TimeSeriesData(newFieldID, finalX);
        for (String target : targetList) {
          // A target listed under several partition keys gets the predictor added under each of
          // them.
          for (Map.Entry<String, List<String>> entry : sharedKey4Targets.entrySet()) {
            if (entry.getValue().contains(target)) {
              String key = entry.getKey();
              if (predictorsData.containsKey(key)) {
                if (predictorsData.get(key).contains(tsData))
                  continue;
                predictorsData.get(key).add(tsData);
              } else {
                List<TimeSeriesData> tsDataList = new ArrayList<TimeSeriesData>();
                tsDataList.add(tsData);
                predictorsData.put(key, tsDataList);
              }
            }
          }
        }
        if (substitudeVal != null) {

          TimeSeriesData substitueData = null;
          // One source series can stand in for several predictors; each gets its own
          // TimeSeriesData labelled with that predictor's ID.
          List<String> substituedPredictorList = getSubstituedSeriesList(fieldID, substitutedValList);

          for (String substituedPredict : substituedPredictorList) {
            // This uses the two-argument lookup, so the substituted predictor's targets are not
            // filtered by the specified target list.
            targetList = TSUtils.getTargetListbyPredictor(arimaModel, substituedPredict);
            FieldID predictorFieldID = new FieldID(substituedPredict);
            substitueData = new TimeSeriesData(predictorFieldID, substitudeVal, TimeSeriesData.DataType.substituedData);

            for (String target : targetList) {
              for (Map.Entry<String, List<String>> entry : sharedKey4Targets.entrySet()) {
                if (entry.getValue().contains(target)) {
                  String key = entry.getKey();
                  if (predictorsData.containsKey(key)) {
                    if (predictorsData.get(key).contains(substitueData))
                      continue;
                    predictorsData.get(key).add(substitueData);
                  } else {
                    List<TimeSeriesData> tsDataList = new ArrayList<TimeSeriesData>();
                    tsDataList.add(substitueData);
                    predictorsData.put(key, tsDataList);
                  }
                }
              }
            }
          }

        }

      }
    }
    } finally {
      // Closes the container even when reading or routing throws partway through the records.
      IOUtils.close(new Closeable[] {tsContainer});
    }

    Map<String, ACSerializable> mapResult = new HashMap<String, ACSerializable>();
    for (Map.Entry<String, List<TimeSeriesData>> entry : predictorsData.entrySet()) {
      mapResult.put(entry.getKey(), new SelectedData(entry.getKey(), entry.getValue()));
    }
    return mapResult;
  }

  /**
   * Returns the largest getMaxLen across the given models, or 0 for an empty list; the other two
   * parameters do not affect the result.
   */
  private int getMaxPredictorLen(Map<String, ArrayList<String>> arimaModel, List<AMScoreModel> modelList,
      String predictorName) {
    int maxLen = 0;
    for (AMScoreModel scoreModel : modelList) {
      int len = scoreModel.getMaxLen();
      if (maxLen < len)
        maxLen = len;
    }
    return maxLen;
  }

  /**
   * Serves models from the cache and loads "<target>.xml" from the container on a miss. A target
   * whose model throws ACException is left out of the result and is not cached, so it is tried
   * again on later records.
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
   * True when any substitution entry that does not take its value from the settings names this
   * series as its source.
   */
  private boolean isSubstituSeries(FieldID seriesID, List<SubstitutedValues> substitutedValues) {
    boolean ret = false;
    for (SubstitutedValues substitutedVal : substitutedValues) {
      if (!substitutedVal.isGetSubstitutedValuefromSetting()
          && substitutedVal.getSeriesSubstitutedValues().equals(seriesID)) {
        ret = true;
        break;
      }
    }
    return ret;
  }

  /**
   * Returns the predictor names of every matching entry in list order, keeping duplicates; the
   * match rule is the same as in isSubstituSeries.
   */
  private List<String> getSubstituedSeriesList(FieldID seriesID, List<SubstitutedValues> substitutedValues) {
    List<String> substituedSeriesList = new ArrayList<String>();
    for (SubstitutedValues substitutedVal : substitutedValues) {
      if (!substitutedVal.isGetSubstitutedValuefromSetting()
          && substitutedVal.getSeriesSubstitutedValues().equals(seriesID)) {
        substituedSeriesList.add(substitutedVal.getPredictorFID().toString());
      }
    }
    return substituedSeriesList;
  }
}
