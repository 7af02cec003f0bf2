/*
 * Turns scored series into output records, pulled lazily through hasNext and next. fill draws from
 * one of two sources until the pending buffer holds a row. One source is rows made already. The
 * other is the input series, each expanded by createScoredRows into its original row and its
 * predicted, interval and residual rows. next takes the first pending row and turns its codes into
 * series values: it keeps them as integer codes when the data are encoded and decodes them through
 * the output variables otherwise.
 */
package com.qualara.ac.tcm.score.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.SeriesRecord;
import com.qualara.ac.actimeseries.meta.SeriesRecordIterator;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The records of the score output: for each scored series of the input, one series record per
 * output metric category (see TCMScoreUtils.createOutputVarList) whose values list holds the
 * history followed by the forecast span, and the input series themselves when they are output.
 * <p>
 * The scores of a target come as one array: the fitted values of the history when fitting (then,
 * with fit intervals, the degrees of freedom and the variance of each fitted value), followed,
 * when forecasting, by the forecasts as the score algorithm keeps them: [df, value, variance, ...]
 * with forecast intervals, [value, ...] without.
 */
public class ScoredSeriesRecordIterator implements RecordIterator {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private TCMScoreSettings settings = null;
    private VarList inputVarList = null;
    private VarList builtModelVarList = null;
    private VarList outputVarList = null;
    private Map<FieldID, double[]> scores = null;
    /**
     * Targets as FieldID strings; null lets every scored series through.
     */
    private List<String> outputTargetList = null;
    private boolean onlyOutputInputData = false;
    private SeriesRecordIterator input = null;
    /**
     * When set, fill reads only these rows and never touches the input iterator.
     */
    private Traversable<Tuple2<FieldID, double[]>> rows = null;
    /**
     * One input series can yield several output rows, so rows wait here until next takes them in
     * order.
     */
    private LinkedList<Tuple2<FieldID, double[]>> pending = new LinkedList<Tuple2<FieldID, double[]>>();

    /**
     * The input series with the scores of the targets (keyed by their FieldID in the coding of the
     * model), only those of outputTargetList when it is not null.
     */
    public ScoredSeriesRecordIterator(TCMScoreSettings settings, List<String> outputTargetList,
            VarList inputVarList, VarList builtModelVarList, VarList outputVarList,
            Map<FieldID, double[]> scores, RecordIterator inputIterator) {
        this.settings = settings;
        this.outputTargetList = outputTargetList;
        this.inputVarList = inputVarList;
        this.builtModelVarList = builtModelVarList;
        this.outputVarList = outputVarList;
        this.scores = scores;
        this.input = seriesIterator(settings, inputIterator);
    }

    /**
     * The input series without scores: only those output as input data.
     */
    public ScoredSeriesRecordIterator(TCMScoreSettings settings, VarList inputVarList,
            VarList builtModelVarList, VarList outputVarList, RecordIterator inputIterator,
            boolean onlyOutputInputData) {
        // With no scores, every series gets only the rows createScoredRows makes without scores,
        // that is, the original series when input data are output.
        this(settings, null, inputVarList, builtModelVarList, outputVarList, null, inputIterator);
        this.onlyOutputInputData = onlyOutputInputData;
    }

    /**
     * Output rows made already (output FieldID, values).
     */
    public ScoredSeriesRecordIterator(TCMScoreSettings settings, VarList outputVarList,
            Traversable<Tuple2<FieldID, double[]>> rows) {
        // The input iterator stays null here, so the rows must not be null, since fill reads only
        // from them.
        this.settings = settings;
        this.outputVarList = outputVarList;
        this.rows = rows;
    }

    /**
     * The last index is the metric field and the ones before it are dimension fields; [2, 5, 7]
     * gives dimensions [2, 5] and metric 7.
     */
    private static SeriesRecordIterator seriesIterator(TCMScoreSettings settings, RecordIterator it) {
        int[] dimMetricFieldIndex = settings.getDimensionMetricFieldIndex();
        List<Integer> dimFieldIndex = new ArrayList<Integer>();
        for (int i = 0; i < dimMetricFieldIndex.length - 1; i++) {
            dimFieldIndex.add(dimMetricFieldIndex[i]);
        }
        return new SeriesRecordIterator(it, dimFieldIndex, dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
                settings.getValueFieldIndex(), null);
    }

    /**
     * Loops until a row is pending or the source is empty. It skips series without a FieldID and
     * series that yield no rows, such as unscored series when input data are not output.
     */
    private void fill() {
        while (pending.isEmpty()) {
            if (rows != null) {
                if (!rows.hasNext()) {
                    return;
                }
                pending.add(rows.next());
            } else {
                if (!input.hasNext()) {
                    return;
                }
                SeriesRecord record = input.next();
                int[] dimMetricFieldIndex = settings.getDimensionMetricFieldIndex();
                FieldID fid = TCMScoreUtils.getFieldID(inputVarList, record, settings.isDataEncoded(),
                        dimMetricFieldIndex, builtModelVarList);
                if (fid == null) {
                    continue;
                }
                double[] score = null;
                // A score is looked up only for listed targets in scoring mode; a series missing
                // from the map gets null and thus no scored rows.
                if (!onlyOutputInputData && scores != null
                        && (outputTargetList == null || outputTargetList.contains(fid.toString()))) {
                    score = scores.get(fid);
                }
                pending.addAll(createScoredRows(settings, builtModelVarList, outputVarList, fid,
                        record.getSeriesData(), score));
            }
        }
    }

    @Override
    public boolean hasNext() {
        fill();
        return !pending.isEmpty();
    }

    @Override
    public Record next() {
        // Calling next on an empty iterator makes removeFirst throw NoSuchElementException.
        fill();
        Tuple2<FieldID, double[]> row = pending.removeFirst();
        int[] dimMetricFieldIndex = settings.getDimensionMetricFieldIndex();
        int[] codes = row.first.getDimMetricValue();
        DataVal[] seriesID = new DataVal[codes.length];
        for (int i = 0; i < codes.length; i++) {
            seriesID[i] = settings.isDataEncoded() ? new IntVal(codes[i])
                    : outputVarList.getVar(dimMetricFieldIndex[i]).getEncoder().decode(codes[i]);
        }
        return new ScoredSeriesRecord(seriesID, dimMetricFieldIndex, row.second, settings.getValueFieldIndex());
    }

    @Override
    public float getProgress() {
        // Progress is not tracked.
        return 0;
    }

    /**
     * The output rows of one input series (fid in the coding of the model, original its history):
     * the series itself when the input data or the original values are output, and, when it has
     * scores, the predicted values, the confidence limits and the residuals the settings ask for.
     */
    public static List<Tuple2<FieldID, double[]>> createScoredRows(TCMScoreSettings settings,
            VarList builtModelVarList, VarList outputVarList, FieldID fid, double[] original, double[] score) {
        List<Tuple2<FieldID, double[]>> result = new ArrayList<Tuple2<FieldID, double[]>>();
        int[] dimMetricFieldIndex = settings.getDimensionMetricFieldIndex();
        int metricPos = dimMetricFieldIndex.length - 1;
        // The series' codes converted into the coding of the output variables; every row of the
        // series starts from them.
        int[] outputCodes = TCMScoreUtils.createOutputFieldIndex(null, builtModelVarList, outputVarList,
                dimMetricFieldIndex, fid.getDimMetricValue());
        int t = original.length;
        int span = settings.isForecast() ? settings.getForecastSpan() : 0;
        // Every row spans history plus forecast; 24 points and a span of 3 give 27 values, with
        // the last 3 missing in the original row.
        int n = t + span;
        boolean scored = score != null;

        // Passing -1 as the metric code keeps the series' own metric in the original row.
        if (settings.isOutputInputData() || (scored && settings.isOutOriginalVal())) {
            double[] values = missing(n);
            System.arraycopy(original, 0, values, 0, t);
            result.add(row(outputCodes, metricPos, -1, values));
        }
        if (!scored) {
            return result;
        }

        // the scores by time point
        double[] predicted = missing(n);
        double[] lower = missing(n);
        double[] upper = missing(n);
        // The upper tail probability of a two-sided interval; a level of 0.95 gives 0.975.
        double prob = 0.5 + settings.getConfidenLevel() / 2.0;
        int pos = 0;
        // The fit part holds t fitted values. With intervals, the degrees of freedom and t
        // variances follow, so the forecast part starts at 2t + 1.
        if (settings.isFit()) {
            System.arraycopy(score, 0, predicted, 0, t);
            pos = t;
            if (settings.isFitInterval()) {
                double df = score[pos];
                for (int i = 0; i < t; i++) {
                    if (!MissingValue.isMissing(predicted[i])) {
                        lower[i] = TCMScoreUtils.computeLowerInterVal(predicted[i], score[pos + 1 + i], prob, df);
                        upper[i] = TCMScoreUtils.computeUpperInterVal(predicted[i], score[pos + 1 + i], prob, df);
                    }
                }
                pos += 1 + t;
            }
        }
        // With intervals the forecast part is df followed by (value, variance) pairs, so step k =
        // 1 reads pos + 3 and pos + 4. When the score holds no forecast part, the future points
        // stay missing.
        if (settings.isForecast() && pos < score.length) {
            boolean interval = settings.getForecastInterval();
            double df = interval ? score[pos] : 0;
            for (int k = 0; k < span; k++) {
                double value = interval ? score[pos + 1 + 2 * k] : score[pos + k];
                predicted[t + k] = value;
                if (interval && !MissingValue.isMissing(value)) {
                    double variance = score[pos + 2 + 2 * k];
                    lower[t + k] = TCMScoreUtils.computeLowerInterVal(value, variance, prob, df);
                    upper[t + k] = TCMScoreUtils.computeUpperInterVal(value, variance, prob, df);
                }
            }
        }

        // Each scored row swaps the metric code for that of its output category, derived from the
        // series' metric.
        int metric = fid.getDimMetricValue()[metricPos];
        int metricIndex = dimMetricFieldIndex[metricPos];
        result.add(row(outputCodes, metricPos, TCMScoreUtils.getNewMetricEncodedValue(builtModelVarList,
                outputVarList, metricIndex, metric, "predicted"), predicted));
        // Interval rows are written when either interval is asked for; points without one stay
        // missing.
        if (settings.getForecastInterval() || settings.isFitInterval()) {
            result.add(row(outputCodes, metricPos, TCMScoreUtils.getNewMetricEncodedValue(builtModelVarList,
                    outputVarList, metricIndex, metric, "LCI"), lower));
            result.add(row(outputCodes, metricPos, TCMScoreUtils.getNewMetricEncodedValue(builtModelVarList,
                    outputVarList, metricIndex, metric, "UCI"), upper));
        }
        // Residuals exist only for the history, where both values are present; 10.0 observed and
        // 8.5 fitted give 1.5.
        if (settings.isFitResidual()) {
            double[] residual = missing(n);
            for (int i = 0; i < t; i++) {
                if (!MissingValue.isMissing(predicted[i]) && !MissingValue.isMissing(original[i])) {
                    residual[i] = original[i] - predicted[i];
                }
            }
            result.add(row(outputCodes, metricPos, TCMScoreUtils.getNewMetricEncodedValue(builtModelVarList,
                    outputVarList, metricIndex, metric, "residual"), residual));
        }
        return result;
    }

    /**
     * The codes are cloned so that the rows of one series share no array; a negative metric code
     * leaves the metric as it is.
     */
    private static Tuple2<FieldID, double[]> row(int[] outputCodes, int metricPos, int metricCode, double[] values) {
        int[] codes = outputCodes.clone();
        if (metricCode >= 0) {
            codes[metricPos] = metricCode;
        }
        return new Tuple2<FieldID, double[]>(new FieldID(codes), values);
    }

    /**
     * Starts every row as all missing, so points with no value remain missing in the output.
     */
    private static double[] missing(int n) {
        double[] values = new double[n];
        Arrays.fill(values, MissingValue.getMissing());
        return values;
    }
}
