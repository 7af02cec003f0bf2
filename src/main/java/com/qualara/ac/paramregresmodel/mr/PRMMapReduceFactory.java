/*
 * Turns one map task's records into the output that a parametric regression job expects.
 * createMapOutput parses the settings and the optional stratum map, then dispatches on the job.
 * The start-value jobs walk the rows once with startTime and the design matrix, the estimation and
 * Hessian jobs hand the records to an accumulator chosen by accumulate, and the two
 * model-evaluation passes compute residuals with ResidualComputer. Every path except ESTIMATION
 * wraps its single result under key "0" in a MAP_RESULTS channel, while ESTIMATION builds its own
 * one-record channel. Per-record double rows come from rows, and value, status and frequency read
 * them by field index.
 */
package com.qualara.ac.paramregresmodel.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.accumstats.ProvMeans;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.mr.prm.PRMRecurTimePointsCollector;
import com.qualara.ac.aclifetime.dp.mr.prm.PRMTimePointsCollector;
import com.qualara.ac.aclifetime.dp.record.SurvivalTimeEncodedRecordIterator;
import com.qualara.ac.paramregresmodel.accumstats.AFTAccumStats;
import com.qualara.ac.paramregresmodel.accumstats.RLTAFTAccumStats;
import com.qualara.ac.paramregresmodel.accumstats.RLTAccumStats;
import com.qualara.ac.paramregresmodel.base.BaseAccumStats;
import com.qualara.ac.paramregresmodel.base.FuncCompUtil;
import com.qualara.ac.paramregresmodel.base.MapperSharedData;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.base.enums.MapReduceJob;
import com.qualara.ac.paramregresmodel.comphess.HessianResult;
import com.qualara.ac.paramregresmodel.estimation.ADMMResult;
import com.qualara.ac.paramregresmodel.goodness.MESurResult;
import com.qualara.ac.paramregresmodel.initparam.InitParamResults;
import com.qualara.ac.paramregresmodel.initparam.Residual;
import com.qualara.ac.paramregresmodel.repLL.DistParamCombList;
import com.qualara.ac.paramregresmodel.repLL.RepLLMapper;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.ac.paramregresmodel.settings.SettingParser;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The map outputs of the parametric regression jobs (without subject field, the AFT models; with
 * one, the RLT frailty models over the subjects' records the data preparation passed on):
 * <ul>
 * <li>INITVALUE: provisional means of the design columns (without intercept) and log time (a
 * subject's last time), for the least squares start values;</li>
 * <li>INITVALUESCALE: the sum of squared residuals of log time at those start values;</li>
 * <li>ESTIMATION: for ADMM, the negative log-likelihood, gradient and Hessian at the parameters
 * ADMM sends (the scale slots hold tau, sigma = tau^2; RLT: log sigma and log theta);</li>
 * <li>COMP_HESS, COMP_RLTAFT: the negative log-likelihood and its Hessian at the estimates, with
 * the sum of log event times that turns the log-time likelihood into the time likelihood (RLTAFT:
 * the likelihood without frailty);</li>
 * <li>MODEL_EVAL_BIN, MODEL_EVAL_SURVIVE: the Cox-Snell residuals' largest value, then their
 * binned counts.</li>
 * </ul>
 */
public class PRMMapReduceFactory {

    /**
     * Name of the channel that createRepLLMapOutput and every createMapOutput job except
     * ESTIMATION return.
     */
    public static final String MAP_RESULTS = "PRMMapResults";

    private PRMMapReduceFactory() {
    }

    /**
     * The time points collector of the data preparation: recurrent events with a subject field,
     * otherwise single failure times.
     */
    public static TimePointsCollector createCollector(Parameters parameters, PRMSettings settings,
            DPSharedData dpSharedData) {
        // A subject field index of -1 means there is no subject field; rows, accumulate and
        // estimation use the same test to choose between the single-failure and recurrent-event
        // paths.
        if (settings.getSubjectFieldIndex() != -1) {
            return new PRMRecurTimePointsCollector(settings);
        }
        return new PRMTimePointsCollector(settings);
    }

    public static Traversable<RecordChannel> createRepLLMapOutput(RecordChannel recordChannel, Parameters parameters,
            VarList varList, DataInput sharedData, DistParamCombList distParamCombList) {
        RepLLMapper mapper = new RepLLMapper(distParamCombList);
        // The mapper must be initialised with the parameters, variables and shared data before
        // processRecords reads the channel; its results are then packed into one MAP_RESULTS
        // channel.
        mapper.initMapper(parameters, varList, sharedData);
        mapper.processRecords(recordChannel);
        return DPMapReduceFactory.single(
                RecordChannelHelper.generateCustomRecordChannelMultiChunks(MAP_RESULTS, mapper.getMapperResults()));
    }

    public static Traversable<RecordChannel> createMapOutput(RecordIterator dataIter, Parameters parameters,
            VarList varList, DataInput sharedData, MapReduceJob job, ADMMResult admmResult,
            DistParamCombList distParamCombList, CachedRecords cachedRecords) {
        // Settings are rebuilt from the parameters on every call, so each job sees the same field
        // indexes and distribution type.
        PRMSettings settings = new PRMSettings();
        SettingParser.parse(settings, parameters, varList);
        // Null means unstratified; scaleCount and ResidualComputer then use one stratum.
        Map<ArrayList<DataVal>, Integer> stratumMap = readStratumMap(parameters);
        ACSerializable result;
        switch (job) {
        case INITVALUE:
            result = initValues(dataIter, settings, varList);
            break;
        case INITVALUESCALE:
            // The shared data must hold a serialized InitParamResults whose parameters are the
            // start coefficients that initScale fits against.
            result = initScale(dataIter, settings, varList, ACSerializationUtils.readObjectDirect(
                    InitParamResults.class, sharedData));
            break;
        case ESTIMATION:
            // ESTIMATION returns the channel that toADMMChannel builds directly, without the
            // createResults wrapping below.
            return DPMapReduceFactory.single(estimation(dataIter, settings, varList, admmResult, stratumMap));
        case COMP_HESS:
        case COMP_RLTAFT: {
            // Both Hessian jobs read an ADMMResult; COMP_RLTAFT differs only in passing aftRLT =
            // true, which selects the likelihood without frailty for subject data.
            ADMMResult shared = ACSerializationUtils.readObjectDirect(ADMMResult.class, sharedData);
            result = hessian(dataIter, settings, varList, shared, stratumMap, job == MapReduceJob.COMP_RLTAFT);
            break;
        }
        case MODEL_EVAL_BIN: {
            MapperSharedData shared = ACSerializationUtils.readObjectDirect(MapperSharedData.class, sharedData);
            ResidualComputer residuals = new ResidualComputer(settings, varList, shared.getEstParams(),
                    shared.getCcbit(), stratumMap);
            // Every residual branch yields a positive value, so 0 is a floor; if no record yields
            // a residual, the maximum reported for binning stays 0.
            double max = 0;
            Traversable<double[]> rows = rows(dataIter, settings, varList);
            while (rows.hasNext()) {
                // A null result means the record has no residual (wrong status, non-positive time,
                // unexpandable row or unknown stratum) and is ignored.
                double[] r = residuals.residual(rows.next());
                if (r != null && r[0] > max) {
                    max = r[0];
                }
            }
            // The binning result carries the estimates, the redundancy bits, the largest residual
            // and the cutpoint count into the MODEL_EVAL_SURVIVE pass, which reads it back as
            // shared data.
            result = MESurResult.forBinning(shared.getEstParams(), shared.getCcbit(), max, settings.getNumCutpoints());
            break;
        }
        case MODEL_EVAL_SURVIVE: {
            // Second pass: the shared data is the merged binning result, so bins here use the
            // global maximum rather than this task's own.
            MESurResult binned = ACSerializationUtils.readObjectDirect(MESurResult.class, sharedData);
            MESurResult counts = MESurResult.forSurvival(binned);
            ResidualComputer residuals = new ResidualComputer(settings, varList, binned.getEstParams(),
                    binned.getRedun(), stratumMap);
            Traversable<double[]> rows = rows(dataIter, settings, varList);
            while (rows.hasNext()) {
                double[] r = residuals.residual(rows.next());
                if (r != null) {
                    // The arguments are the residual, the record weight, and whether the record is
                    // an event (index 2 is 1 for a failure, 0 for right censored).
                    counts.add(r[0], r[1], r[2] != 0);
                }
            }
            result = counts;
            break;
        }
        default:
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        // The single result is keyed "0" so that the reduce side merges the outputs of all map
        // tasks under one key.
        return DPMapReduceFactory.single(RecordChannelHelper.generateCustomRecordChannelMultiChunks(MAP_RESULTS,
                ACMapReduceUtils.createResults("0", result)));
    }

    /**
     * Reads the "_stratum" parameter; a missing parameter, a null value or an empty map all give
     * null, so callers need only one test for the unstratified case.
     */
    private static Map<ArrayList<DataVal>, Integer> readStratumMap(Parameters parameters) {
        Parameter param = parameters.getParameter("_stratum");
        if (param == null || param.getValue() == null) {
            return null;
        }
        Map<ArrayList<DataVal>, Integer> map = PRMUtility.fromStratumInfo(param.getValue());
        return map.isEmpty() ? null : map;
    }

    /**
     * Without a subject field the encoded record iterator supplies the rows; with one, each record
     * becomes one row built below.
     */
    private static Traversable<double[]> rows(final RecordIterator dataIter, final PRMSettings settings,
            VarList varList) {
        if (settings.getSubjectFieldIndex() == -1) {
            return new SurvivalTimeEncodedRecordIterator(dataIter, settings, varList);
        }
        // A subject's record (recurrent events): its predictors, and its last time with the status
        // there, a failure or right censored.
        return new Traversable<double[]>() {
            @Override
            public boolean hasNext() {
                return dataIter.hasNext();
            }

            @Override
            public double[] next() {
                Record record = dataIter.next();
                // The array is one longer than the record and starts as NaN, so fields that are
                // not predictors, the begin time or the status stay NaN, and the extra trailing
                // slot is the one status() falls back to.
                double[] row = ArrayUtils.newArray(record.getNumFields() + 1, Double.NaN);
                for (int index : settings.getPredictorFieldIndexes()) {
                    row[index] = FuncCompUtil.recPredictorTransfer(record.getField(index));
                }
                // Element 1 of the transferred time list is read as the subject's time array, and
                // only its last entry is kept. For example, times {2, 5, 9} give 9.
                double[] times = FuncCompUtil.recTimeTransfer(record.getField(settings.getBeginFieldIndex())).get(1);
                int[] status = FuncCompUtil.recStatusTransfer(record.getField(settings.getStatusFieldIndex()));
                // The last time and last status go into the begin and status slots, so startTime,
                // ResidualComputer and the design matrix read a subject's row like a
                // single-failure row.
                row[settings.getBeginFieldIndex()] = times[times.length - 1];
                row[settings.getStatusFieldIndex()] = status[status.length - 1];
                return row;
            }
        };
    }

    /** The time a record contributes to the start values, or NaN. */
    private static double startTime(double[] row, PRMSettings settings) {
        double begin = value(row, settings.getBeginFieldIndex());
        double end = value(row, settings.getEndFieldIndex());
        StatusType status = status(row, settings);
        double t;
        if (status == StatusType.IntervalCensored && !MissingValue.isMissing(end)) {
            t = (begin + end) / 2;
        } else if (status == StatusType.LeftCensored && !MissingValue.isMissing(end)) {
            t = end;
        } else {
            t = begin;
        }
        return MissingValue.isMissing(t) || t <= 0 ? Double.NaN : t;
    }

    /**
     * An index outside the row, such as -1 for an absent end or frequency field, reads as NaN
     * rather than throwing.
     */
    private static double value(double[] row, int index) {
        return index >= 0 && index < row.length ? row[index] : Double.NaN;
    }

    private static StatusType status(double[] row, PRMSettings settings) {
        int index = settings.getStatusFieldIndex();
        // When the status index is outside the row, the last slot is read instead. The cast
        // truncates the stored double to the integer code.
        double code = index >= 0 && index < row.length ? row[index] : row[row.length - 1];
        return StatusType.fromInt((int) code);
    }

    private static double frequency(double[] row, PRMSettings settings) {
        double f = value(row, settings.getFrequencyFieldIndex());
        // A missing frequency counts the record once.
        return MissingValue.isMissing(f) ? 1.0 : f;
    }

    /**
     * Builds weighted provisional means of the design columns without the intercept plus log time.
     * The vector has nParams entries: with nParams 3 the values are {x1, x2, log t}.
     */
    private static ProvMeans initValues(RecordIterator dataIter, PRMSettings settings, VarList varList) {
        LiteDesignMatrix design = PRMUtility.createDesignMatrix(varList, settings);
        int nParams = design.getNParameters();
        ProvMeans means = new ProvMeans(nParams, true);
        double[] x = new double[nParams];
        double[] values = new double[nParams];
        Traversable<double[]> rows = rows(dataIter, settings, varList);
        while (rows.hasNext()) {
            double[] row = rows.next();
            double t = startTime(row, settings);
            // A record is skipped when it has no usable time or when the design matrix cannot
            // expand it. The arrays x and values are reused across rows because every slot is
            // overwritten before each update.
            if (Double.isNaN(t) || !design.expandRowX(row, x)) {
                continue;
            }
            // Skips x[0], the first design column, so the predictors shift down one slot and the
            // last slot is free for log time.
            System.arraycopy(x, 1, values, 0, nParams - 1);
            values[nParams - 1] = Math.log(t);
            means.update(values, frequency(row, settings));
        }
        return means;
    }

    /**
     * Sums the weighted squared residuals of log time around the start fit, skipping the same
     * records as initValues.
     */
    private static Residual initScale(RecordIterator dataIter, PRMSettings settings, VarList varList,
            InitParamResults start) {
        LiteDesignMatrix design = PRMUtility.createDesignMatrix(varList, settings);
        double[] beta = start.getParam();
        double[] x = new double[design.getNParameters()];
        Residual residual = new Residual();
        Traversable<double[]> rows = rows(dataIter, settings, varList);
        while (rows.hasNext()) {
            double[] row = rows.next();
            double t = startTime(row, settings);
            if (Double.isNaN(t) || !design.expandRowX(row, x)) {
                continue;
            }
            double fit = 0;
            // The dot product stops at the shorter of the design row and the coefficients. For
            // example, x {1, 2} and beta {0.5, 1} give a fit of 2.5, so t = e^3 leaves e = 0.5,
            // and a weight of 2 adds 0.5.
            for (int i = 0; i < x.length && i < beta.length; i++) {
                fit += x[i] * beta[i];
            }
            double e = Math.log(t) - fit;
            residual.add(frequency(row, settings) * e * e);
        }
        return residual;
    }

    /**
     * The number of scale slots at the end of the parameter vector: none for the exponential
     * distribution, otherwise one per stratum (1 without strata).
     */
    private static int scaleCount(PRMSettings settings, Map<ArrayList<DataVal>, Integer> stratumMap) {
        if (settings.getDistType() == DistributionType.EXPONENTIAL) {
            return 0;
        }
        return stratumMap == null ? 1 : stratumMap.size();
    }

    private static BaseAccumStats accumulate(RecordIterator dataIter, PRMSettings settings, VarList varList,
            double[] params, int indicator, CCBitSet redun, Map<ArrayList<DataVal>, Integer> stratumMap,
            boolean aftRLT) {
        // Subject data goes to the RLT accumulators as raw records; other data goes to
        // AFTAccumStats as the rows that rows() builds, together with the stratum map.
        if (settings.getSubjectFieldIndex() != -1) {
            // The likelihood without frailty (RLTAFT) is compared with the frailty model's (RLT).
            BaseAccumStats stats = aftRLT ? new RLTAFTAccumStats(settings, varList, params, indicator, redun)
                    : new RLTAccumStats(settings, varList, params, indicator, redun);
            stats.updateForIterator(dataIter);
            return stats;
        }
        AFTAccumStats stats = new AFTAccumStats(settings, varList, params, indicator, redun, stratumMap);
        stats.updateForIterator(rows(dataIter, settings, varList));
        return stats;
    }

    private static RecordChannel estimation(RecordIterator dataIter, PRMSettings settings, VarList varList,
            ADMMResult admmResult, Map<ArrayList<DataVal>, Integer> stratumMap) {
        // The clone lets the scale slots be transformed without altering the admmResult's own
        // array.
        double[] params = admmResult.getEstParams().clone();
        if (settings.getSubjectFieldIndex() == -1) {
            // ADMM estimates tau; the accumulator reads sigma = tau^2 from the scale slots.
            int nScale = scaleCount(settings, stratumMap);
            // With two strata the last two slots change; tau = 0.5 becomes sigma = 0.25.
            for (int i = params.length - nScale; i < params.length; i++) {
                params[i] = params[i] * params[i];
            }
        } else {
            // With a subject field ADMM estimates log sigma and log theta (the controller takes
            // their exp), the accumulator reads sigma and theta.
            for (int i = params.length - (settings.getDistType() == DistributionType.EXPONENTIAL ? 1 : 2);
                    i < params.length; i++) {
                params[i] = Math.exp(params[i]);
            }
        }
        int indicator = admmResult.getIndicator();
        BaseAccumStats stats = accumulate(dataIter, settings, varList, params, indicator, admmResult.getRedun(),
                stratumMap, false);
        List<DataVal> gradient = new ArrayList<DataVal>();
        List<DataVal> hessian = new ArrayList<DataVal>();
        // An indicator of 2 or 3 reports the gradient, and only 3 also reports the packed Hessian;
        // otherwise both lists stay empty and their channel fields declare zero elements.
        if (indicator == 2 || indicator == 3) {
            for (double g : stats.getGradient()) {
                gradient.add(new RealVal(g));
            }
        }
        if (indicator == 3) {
            for (double h : stats.getHessian().getMatrix()) {
                hessian.add(new RealVal(h));
            }
        }
        return toADMMChannel(stats.getObjFun(), gradient, hessian);
    }

    private static HessianResult hessian(RecordIterator dataIter, PRMSettings settings, VarList varList,
            ADMMResult shared, Map<ArrayList<DataVal>, Integer> stratumMap, boolean aftRLT) {
        // Any non-zero indicator becomes 3, so the accumulator also computes the Hessian that
        // HessianResult needs.
        int indicator = shared.getIndicator() == 0 ? 0 : 3;
        BaseAccumStats stats = accumulate(dataIter, settings, varList, shared.getEstParams(), indicator,
                shared.getRedun(), stratumMap, aftRLT);
        // The reported term: the sum of the log event times (AFT: from the log-time to the time
        // likelihood; RLT: from the time to the log-time likelihood, as its reported likelihoods).
        return new HessianResult(stats.getHessian(), stats.getObjFun(), stats.getReportedObjFun());
    }

    /**
     * The one-record channel ADMM's mapper reads back: objective, gradient, packed Hessian,
     * step-halving objectives (none) and three probabilities that only classification clients
     * fill.
     */
    private static RecordChannel toADMMChannel(final double objFun, final List<DataVal> gradient,
            final List<DataVal> hessian) {
        // The field order here must match the positions that getField below answers; the list
        // field sizes come from the gradient and Hessian lists as they are passed in.
        final DataModel dataModel = new DataModel() {
            {
                fields = new Fields() {
                    {
                        addField(new Field("objFun", Measure.CONTINUOUS, Storage.REAL, Role.NONE));
                        addField(listField("gradient", gradient.size()));
                        addField(listField("hessian", hessian.size()));
                        addField(listField("objFunSH", 0));
                        addField(new Field("obsRespProbMin", Measure.CONTINUOUS, Storage.REAL, Role.NONE));
                        addField(new Field("obsRespProbMax", Measure.CONTINUOUS, Storage.REAL, Role.NONE));
                        addField(new Field("compProbMin", Measure.CONTINUOUS, Storage.REAL, Role.NONE));
                    }
                };
            }
        };
        final Record record = new Record() {
            @Override
            public DataVal getField(int pos) {
                switch (pos) {
                case 0:
                    return new RealVal(objFun);
                case 1:
                    return new ListVal(DataVal.DataType.REAL, gradient);
                case 2:
                    return new ListVal(DataVal.DataType.REAL, hessian);
                case 3:
                    return new ListVal(DataVal.DataType.REAL, new ArrayList<DataVal>());
                case 4:
                case 5:
                case 6:
                    // The three probability fields hold the missing value.
                    return new RealVal(MissingValue.getMissing());
                default:
                    return null;
                }
            }

            @Override
            public int getNumFields() {
                return 7;
            }
        };
        return new RecordChannel() {
            @Override
            public String getName() {
                return "ToADMMRecordChannel";
            }

            @Override
            public DataModel getDataModel() {
                return dataModel;
            }

            @Override
            public RecordIterator getRecordIterator() {
                // Each call returns a fresh iterator that yields the single record once; progress
                // moves from 0 to 1 after that.
                return new RecordIterator() {
                    private boolean done = false;

                    @Override
                    public boolean hasNext() {
                        return !done;
                    }

                    @Override
                    public Record next() {
                        done = true;
                        return record;
                    }

                    @Override
                    public float getProgress() {
                        return done ? 1f : 0f;
                    }
                };
            }
        };
    }

    /**
     * Builds a continuous real list field whose declared element count matches the list it will
     * carry.
     */
    private static Field listField(String name, int count) {
        Field.Builder builder = new Field.Builder();
        builder.setName(name);
        builder.setDisplayLabel(name);
        builder.setMeasure(Measure.CONTINUOUS);
        builder.setRole(Role.NONE);
        builder.setStorage(Storage.REAL);
        builder.setStructure(Structure.LIST);
        builder.setElementCount(count);
        return builder.build();
    }

    /**
     * The Cox-Snell residual -log S(t | x) of a record at the estimates (scale slots holding
     * sigma), with its weight and whether it is an event; only failures and right censored times
     * have one.
     */
    private static final class ResidualComputer {
        private final PRMSettings settings;
        private final LiteDesignMatrix design;
        private final double[] params;
        private final Map<ArrayList<DataVal>, Integer> stratumMap;
        /**
         * The number of intercepts that lead the parameter vector, one per stratum.
         */
        private final int strata;
        /**
         * The number of trailing scale slots, using the same rule as scaleCount.
         */
        private final int nScale;
        private final DistributionType dist;

        ResidualComputer(PRMSettings settings, VarList varList, double[] params, CCBitSet redun,
                Map<ArrayList<DataVal>, Integer> stratumMap) {
            this.settings = settings;
            this.design = PRMUtility.createDesignMatrix(varList, settings);
            this.params = params;
            this.stratumMap = stratumMap;
            this.strata = stratumMap == null ? 1 : stratumMap.size();
            this.dist = settings.getDistType();
            this.nScale = dist == DistributionType.EXPONENTIAL ? 0 : strata;
        }

        double[] residual(double[] row) {
            StatusType status = status(row, settings);
            // Only failures and right-censored records get a residual; any other status returns
            // null.
            if (status != StatusType.Failure && status != StatusType.RightCensored) {
                return null;
            }
            double t = value(row, settings.getBeginFieldIndex());
            double[] x = new double[design.getNParameters()];
            // !(t > 0) rejects both a non-positive time and NaN.
            if (!(t > 0) || !design.expandRowX(row, x)) {
                return null;
            }
            int stratum = 0;
            int[] strataFields = settings.getStrataFieldIndexes();
            // The stratum key is built from the row's strata values; a key that is not in the map
            // drops the record.
            if (stratumMap != null && strataFields != null && strataFields.length > 0) {
                ArrayList<DataVal> key = new ArrayList<DataVal>();
                for (int index : strataFields) {
                    key.add(new RealVal(row[index]));
                }
                Integer s = stratumMap.get(key);
                if (s == null) {
                    return null;
                }
                stratum = s;
            }
            // The layout is intercepts first, then the coefficients of x[1..], then the scale
            // slots. With 2 strata, x {1, 3} and params {a0, a1, b1, s0, s1}, stratum 1 gives mu =
            // a1 + 3 b1 and sigma = params[5 - 2 + 1] = s1.
            double mu = params[stratum];
            for (int k = 1; k < x.length; k++) {
                mu += params[k + strata - 1] * x[k];
            }
            double sigma = nScale == 0 ? 1.0 : params[params.length - nScale + stratum];
            double z = (Math.log(t) - mu) / sigma;
            double r;
            // At z = 0, LOGNORMAL gives -log 0.5 ≈ 0.693, LOGLOGISTIC gives log 2 ≈ 0.693, and
            // every other type, including EXPONENTIAL with sigma 1, gives 1.
            switch (dist) {
            case LOGNORMAL:
                r = -Math.log(DistributionFunctions.cdfStdNorm(-z));
                break;
            case LOGLOGISTIC:
                r = Math.log1p(Math.exp(z));
                break;
            default:
                r = Math.exp(z);
                break;
            }
            return new double[] { r, frequency(row, settings), status == StatusType.Failure ? 1 : 0 };
        }
    }
}
