/*
 * Drives the sequence of map-reduce jobs for scoring: an optional re-estimate job, then one
 * multi-step forecast job or one forecast job per step, then a fit or output job. Call init first;
 * it works out the job count and first job type. After each job, postMR reads the mapper results,
 * stores them in forecastedValues, advances the step count and moves curJobType on.
 * getForecastedData packs the stored values, step count and model lag so the next job's mappers
 * can continue. The sequence ends when curJobType returns to UNKNOWN.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mapper.ForecastMultiStepsResult;
import com.qualara.ac.tcm.score.mapper.ForecastOneStepResult;
import com.qualara.ac.tcm.score.mr.MRJobType;
import com.qualara.ac.tcm.score.mr.TCMScoreSharedData;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TCMScoreAlgorithm {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private TCMScoreSettings settings = null;

    private VarList varList = null;

    /**
     * Holds UNKNOWN both before init and after the last job has run, so getFinished cannot tell
     * those two states apart.
     */
    private MRJobType curJobType = MRJobType.UNKNOWN;

    /**
     * Total number of jobs expected, built up in init. It is only reported through
     * getNumOfJobsHint and does not steer the sequence.
     */
    private int numOfMRJobs = 0;

    /**
     * One array per target series. With forecast intervals on it holds [df, value0, variance0,
     * value1, variance1, ...]; otherwise it holds just one value per step.
     */
    private Map<FieldID, double[]> forecastedValues = null;

    private int forecastSpan = 1;

    /**
     * Number of forecast steps already stored. It is also the zero-based index at which the next
     * one-step result is written.
     */
    private int hasForecastSteps = 0;

    /**
     * Lag taken from the first result read while no steps are stored. It is passed to mappers only
     * once at least one step exists.
     */
    private int modelLag = 0;

    public TCMScoreAlgorithm(TCMScoreSettings settings, VarList varList,
            CancelInfo cancelInfo, ApplicationInfo appInfo) {
        this.settings = settings;
        this.varList = varList;

    }

    public TCMScoreAlgorithm(TCMScoreSettings settings, VarList varList) {
        this.settings = settings;
        this.varList = varList;
    }

    /**
     * Counts jobs by the same rules getNextJob follows. For example, re-estimate on, one-step
     * forecast with span 3, fit off gives 1 + 3 + 1 = 5 jobs: RE_ESTIMATE, FORECAST three times,
     * then OUTPUT.
     */
    public void init() {
        forecastSpan = settings.getForecastSpan();
        if (settings.isReestimate()) {
            numOfMRJobs++;
        }
        if (settings.isForecast()) {
            numOfMRJobs += settings.isMultiStpesForecast() ? 1 : forecastSpan;
        }
        if (settings.isFit() || settings.isForecast()) {
            numOfMRJobs++;
        }
        forecastedValues = new HashMap<FieldID, double[]>();
        curJobType = getFirstJob();
    }

    /**
     * Each later check overwrites the earlier one, so the precedence is RE_ESTIMATE, then
     * FORECAST, then FIT. If none is enabled the result is UNKNOWN, and getFinished is true at
     * once.
     */
    private MRJobType getFirstJob() {
        MRJobType firstJob = MRJobType.UNKNOWN;
        if (settings.isFit()) {
            firstJob = MRJobType.FIT;
        }
        if (settings.isForecast()) {
            firstJob = MRJobType.FORECAST;
        }
        if (settings.isReestimate()) {
            firstJob = MRJobType.RE_ESTIMATE;
        }
        if (firstJob.equals(MRJobType.UNKNOWN)) {
        }
        return firstJob;
    }

    public MRJobType getCurMRJobType() {
        return curJobType;
    }

    public boolean getFinished() {
        return curJobType.equals(MRJobType.UNKNOWN);
    }

    /**
     * Transitions: RE_ESTIMATE goes to FORECAST, or to FIT if there is no forecast. FORECAST
     * repeats until the span is reached, then goes to FIT if fit is set, else OUTPUT. FIT and
     * OUTPUT end the sequence. Any other state also leads to UNKNOWN.
     */
    public void getNextJob() {
        MRJobType nextJob = MRJobType.UNKNOWN;
        if (curJobType.equals(MRJobType.RE_ESTIMATE)) {
            if (settings.isForecast()) {
                nextJob = MRJobType.FORECAST;
            } else if (settings.isFit()) {
                nextJob = MRJobType.FIT;
            }
        }
        if (curJobType.equals(MRJobType.FORECAST)) {
            // Depends on postMR having already advanced hasForecastSteps for the job that just
            // finished.
            if (reachForecastSpan()) {
                if (settings.isFit()) {
                    nextJob = MRJobType.FIT;
                } else {
                    nextJob = MRJobType.OUTPUT;
                }
            } else {
                nextJob = MRJobType.FORECAST;
            }
        }
        if (curJobType.equals(MRJobType.FIT)
                || curJobType.equals(MRJobType.OUTPUT)) {
            nextJob = MRJobType.UNKNOWN;
        }
        curJobType = nextJob;
    }

    /**
     * With a null target list all stored series are shared. Otherwise only the listed ones are
     * shared, and a target with no stored values maps to null.
     */
    public ACSerializable getForecastedData(List<String> targetList) {
        int lags = 0;
        if (hasForecastSteps > 0) {
            lags = modelLag;
        }
        ACSerializable mapperInput = null;
        boolean isOutput = false;
        // Marks the data as final once every step of the span has been forecast.
        if (hasForecastSteps >= settings.getForecastSpan()) {
            isOutput = true;
        }
        if (targetList == null) {
            mapperInput = new TCMScoreSharedData(hasForecastSteps, lags,
                    forecastedValues, settings.getForecastInterval(), isOutput);
        } else {
            Map<FieldID, double[]> targetForecastedVals = new HashMap<FieldID, double[]>();
            for (String targetName : targetList) {
                // Target names are dash-separated integers, so "3-7" becomes FieldID {3, 7}. A
                // part that is not an integer makes parseInt throw NumberFormatException.
                String[] strValues = targetName.split("-");
                int[] fieldValues = new int[strValues.length];
                for (int i = 0; i < strValues.length; i++) {
                    fieldValues[i] = Integer.parseInt(strValues[i]);
                }
                FieldID fieldID = new FieldID(fieldValues);
                targetForecastedVals.put(fieldID, forecastedValues.get(fieldID));
            }
            mapperInput = new TCMScoreSharedData(hasForecastSteps, lags,
                    targetForecastedVals, settings.getForecastInterval(), isOutput);
        }
        return mapperInput;
    }

    public void postMR(RecordIterator iter,
            TargetPredictorGraph targetPredictGraph, VarList builtModelVarList) {
        // A multi-step job returns every step at once, so one pass fills the whole span.
        if (settings.isMultiStpesForecast()) {
            while (iter.hasNext()) {
                ForecastMultiStepsResult forecastRes = ACSerializationUtils
                        .readObject(ForecastMultiStepsResult.class,
                                iter.next());
                TCMScoreUtils.checkStatus(forecastRes.getErrCode());
                FieldID name = forecastRes.getName();
                // The lag is captured only from the first result, while no steps are stored and no
                // lag has been set.
                if (hasForecastSteps == 0 && modelLag == 0) {
                    modelLag = forecastRes.getModelLag();
                }
                double[] forecastedVal = forecastRes.getForecastedVal();
                double[] forecastedVariance = forecastRes
                        .getForecastedVariance();
                if (settings.getForecastInterval()) {
                    if (forecastedValues.containsKey(name)) {
                        // Existing series are filled only from the current step onward, with the
                        // result arrays indexed relative to that step. With 1 step done and span
                        // 3, forecastedVal[0] goes to step 1, slot 3, and forecastedVal[1] goes to
                        // step 2, slot 5.
                        for (int i = hasForecastSteps; i < forecastSpan; i++) {
                            forecastedValues.get(name)[1 + i * 2] = forecastedVal[i
                                    - hasForecastSteps];
                            forecastedValues.get(name)[1 + i * 2 + 1] = forecastedVariance[i
                                    - hasForecastSteps];
                        }
                    } else {
                        // Interval layout: for span 3 the array length is 7, and step i sits at 1
                        // + 2i (value) and 2 + 2i (variance).
                        double[] allValues = new double[forecastSpan * 2 + 1];
                        allValues[0] = forecastRes.getDf();
                        for (int i = 0; i < forecastSpan; i++) {
                            allValues[1 + i * 2] = forecastedVal[i];
                            allValues[1 + i * 2 + 1] = forecastedVariance[i];
                        }
                        forecastedValues.put(name, allValues);
                    }
                } else {
                    if (forecastedValues.containsKey(name)) {
                        for (int i = hasForecastSteps; i < forecastSpan; i++) {
                            forecastedValues.get(name)[i] = forecastedVal[i
                                    - hasForecastSteps];
                        }
                    } else {
                        double[] allValues = new double[forecastSpan];
                        for (int i = 0; i < forecastSpan; i++) {
                            allValues[i] = forecastedVal[i];
                        }
                        forecastedValues.put(name, allValues);
                    }
                }
            }
            // The span is marked as complete, so getNextJob leaves FORECAST after this single job.
            hasForecastSteps = settings.getForecastSpan();
        } else {

            // Targets whose forecast failed with error code 4 (not enough
            // data) are collected and reported below.
            List<FieldID> forecastFailedTargetList = new ArrayList<FieldID>();

            while (iter.hasNext()) {
                ForecastOneStepResult forecastRes = ACSerializationUtils
                        .readObject(ForecastOneStepResult.class,
                                iter.next());
                // Error code 4 is collected for a warning instead of being passed to checkStatus.
                if (forecastRes.getErrorCode() == 4) {
                    forecastFailedTargetList.add(forecastRes.getName());
                } else {
                    TCMScoreUtils.checkStatus(forecastRes.getErrorCode());
                }
                // The result is stored even when its target is in the failed list.
                FieldID name = forecastRes.getName();
                double value = forecastRes.getForecastedValue();
                double variance = forecastRes.getForecastedVariance();
                if (hasForecastSteps == 0 && modelLag == 0) {
                    modelLag = forecastRes.getModelLag();
                }
                if (settings.getForecastInterval()) {
                    if (forecastedValues.containsKey(name)) {
                        // Writes only the current step's pair; other steps already in the array
                        // are kept.
                        forecastedValues.get(name)[1 + (hasForecastSteps * 2)] = value;
                        forecastedValues.get(name)[1 + (hasForecastSteps * 2)
                                + 1] = variance;
                    } else {
                        double[] allValues = new double[forecastSpan * 2 + 1];
                        allValues[0] = forecastRes.getDf();
                        allValues[1 + (hasForecastSteps * 2)] = value;
                        allValues[1 + (hasForecastSteps * 2) + 1] = variance;
                        forecastedValues.put(name, allValues);
                    }
                } else {
                    if (forecastedValues.containsKey(name)) {
                        forecastedValues.get(name)[hasForecastSteps] = value;
                    } else {
                        double[] allValues = new double[forecastSpan];
                        allValues[hasForecastSteps] = value;
                        forecastedValues.put(name, allValues);
                    }
                }
            }
            if (forecastFailedTargetList.size() > 0) {
                // If the number of failed targets reaches the number of all target series, status
                // 1 is passed to checkStatus in place of a warning.
                if (forecastFailedTargetList.size() >= targetPredictGraph
                        .getAllTargetSeries().size()) {
                    // All the target series failed.
                    TCMScoreUtils.checkStatus(1);
                } else {
                    List<List<String>> decodedFailedTargetList = TCMScoreUtils
                            .getDecodedTimeSeriesList(forecastFailedTargetList,
                                    settings, builtModelVarList);
                    StringBuilder warnMsg = TCMScoreUtils
                            .changeSeriesListToString(decodedFailedTargetList);
                    TCMScoreUtils.sendWarningMessage(settings.getMessageService(),
                            Messages.NOT_ENGOUGH_PREDICTOR_DATA_FOR_TARGETS, warnMsg);
                }
            }
            // The step count advances before getNextJob, so reachForecastSpan sees this step as
            // done.
            hasForecastSteps++;
        }
        getNextJob();
    }

    public boolean getForecastFinished() {
        return hasForecastSteps >= forecastSpan;
    }

    public void exportPredictionResult() {
    }

    /**
     * One-based number of the step about to run.
     */
    public int getCurForecastStep() {
        return hasForecastSteps + 1;
    }

    public int getForecastedSteps() {
        return hasForecastSteps;
    }

    public void setForecastedSteps(int hasForecastSteps) {
        this.hasForecastSteps = hasForecastSteps;
    }

    /**
     * Uses equality, whereas getForecastFinished and reachForecastSpan use >=.
     */
    public boolean isReachForecastSpan() {
        return hasForecastSteps == forecastSpan;
    }

    public int getModelLag() {
        return modelLag;
    }

    public void setModelLag(int modelLag) {
        this.modelLag = modelLag;
    }

    private boolean reachForecastSpan() {
        return hasForecastSteps >= forecastSpan;
    }

    public int getNumOfJobsHint() {
        return numOfMRJobs;
    }
    
    /**
     * True when exactly one step remains, i.e. hasForecastSteps equals forecastSpan − 1.
     */
    public boolean isLastForecastStep() {
        return getCurForecastStep() == forecastSpan;
    }

}
