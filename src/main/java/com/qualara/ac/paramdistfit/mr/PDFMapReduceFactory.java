/*
 * Builds the map and reduce outputs of each job of the distribution fitting. createMapOutput
 * parses the settings, hands data preparation to the lifetime factory, and otherwise reads the
 * shared data, filters the records and builds either a PDFMapResult per group or pair key, or a
 * PDFBigDataStats per optimizer index. Both kinds of output go out as custom record chunks keyed
 * by zero-padded strings, so the sorted key order follows the numbers. createReduceOutput either
 * runs PDFReducer over the estimation results or merges the big data statistics by optimizer
 * index, and createReduceResultObject reads one reduced result back.
 */
package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.optimizer.BaseOptAccumStats;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.aclifetime.dp.mr.pdf.PDFTimePointsCollector;
import com.qualara.ac.aclifetime.dp.record.SurvivalTimeRecordFilter;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.mle.BigDataOptimizerManager;
import com.qualara.ac.paramdistfit.mle.BigDataOptimizerManager.BigDataOptimizer;
import com.qualara.ac.paramdistfit.mle.GeneralizedGammaInitValues;
import com.qualara.ac.paramdistfit.mle.PDFAccumStatsFactory;
import com.qualara.ac.paramdistfit.mle.PDFInitValues;
import com.qualara.ac.paramdistfit.mle.PDFTruncateUpdatable;
import com.qualara.ac.paramdistfit.settings.PDFParameterParser;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The map and reduce outputs of the jobs of the distribution fitting. The data preparation is
 * the lifetime one. In the estimation jobs each mapper summarizes its records by group (or pair
 * of groups to compare) and the reducers fit each group's data (PDFReducer). In the big data jobs
 * each mapper accumulates, for every optimizer its records belong to, the start-value sums or the
 * statistics the optimizer asks for, and the reducers merge them by optimizer.
 */
public class PDFMapReduceFactory {

    public static Traversable<RecordChannel> createMapOutput(MapReduceJob job, Parameters parameters,
            VarList varList, Record sharedRecord, RecordIterator data) {
        // The settings are parsed again from the parameters in every call; the reduce side does
        // the same for data preparation.
        PDFSettings settings = new PDFSettings();
        new PDFParameterParser().parsePDF(settings, parameters, varList);
        if (job == MapReduceJob.DATA_PREP) {
            return DPMapReduceFactory.createMapOutput(parameters, settings, varList, null, null, data,
                    new PDFTimePointsCollector(settings));
        }
        // Every job other than data preparation expects the shared record to hold a PDFSharedData;
        // its group-to-index map turns a record's group values into a group number.
        PDFSharedData shared = PDFSharedData.readShared(sharedRecord);
        Map<ArrayList<DataVal>, Integer> group2Index = shared.getDPSharedData().getGroup2Index();
        SurvivalTimeRecordFilter filter = new SurvivalTimeRecordFilter(settings, varList);
        // ESTIMATION and POST_ESTIMATION summarize records by group or pair; every other job that
        // reaches this point takes the big data path.
        Map<String, ACSerializable> results = job == MapReduceJob.ESTIMATION || job == MapReduceJob.POST_ESTIMATION
                ? groupResults(job, shared, filter, group2Index, data)
                : bigDataResults(job, settings, shared, filter, group2Index, data);
        return DPMapReduceFactory.single(RecordChannelHelper.generateCustomRecordChannelMultiChunks("PDFMapResults",
                results));
    }

    /** The group index of the filter's current record, -1 without groups. */
    private static int groupOf(SurvivalTimeRecordFilter filter, Map<ArrayList<DataVal>, Integer> group2Index) {
        // -1 stands for an analysis without groups, which applies when either the filter has no
        // group indexes or the shared data has no group map.
        if (filter.getGroupIndexes() == null || group2Index == null) {
            return -1;
        }
        Integer index = group2Index.get(filter.getGroupList());
        // Group values missing from the map give Integer.MIN_VALUE, and groupResults drops such
        // records.
        return index == null ? Integer.MIN_VALUE : index;
    }

    private static Map<String, ACSerializable> groupResults(MapReduceJob job, PDFSharedData shared,
            SurvivalTimeRecordFilter filter, Map<ArrayList<DataVal>, Integer> group2Index, RecordIterator data) {
        Map<String, ACSerializable> results = new TreeMap<String, ACSerializable>();
        while (data.hasNext()) {
            // Records that the filter rejects are not counted at all.
            if (!filter.preprocessRecord(data.next())) {
                continue;
            }
            int group = groupOf(filter, group2Index);
            if (group == Integer.MIN_VALUE) {
                continue;
            }
            if (job == MapReduceJob.ESTIMATION) {
                // The key is the group plus one, padded to eight digits, so group -1 becomes
                // "00000000" and group 4 becomes "00000005"; the padding keeps the string order
                // the same as the numeric order.
                add(results, String.format("%08d", group + 1), group, null, null, filter);
            } else if (shared.getCompareGroups() != null) {
                for (Map.Entry<DistributionType, List<IIPair>> entry : shared.getCompareGroups().entrySet()) {
                    for (IIPair pair : entry.getValue()) {
                        if (pair.first == group || pair.second == group) {
                            add(results, String.format("%08d_%08d", pair.first + 1, pair.second + 1), group, pair,
                                    entry.getKey(), filter);
                        }
                    }
                }
            }
        }
        return results;
    }

    private static void add(Map<String, ACSerializable> results, String key, int group, IIPair pair,
            DistributionType dist, SurvivalTimeRecordFilter filter) {
        // The first record for a key creates its result: a comparison result is tagged with the
        // pair's first group, and its distribution is set only at this point.
        PDFMapResult result = (PDFMapResult) results.get(key);
        if (result == null) {
            result = new PDFMapResult();
            result.setGroup(pair == null ? group : pair.first);
            result.setCompareGroups(pair);
            if (dist != null) {
                result.setDistType(dist);
            }
            results.put(key, result);
        }
        // Every accepted record adds its status, times, truncation time and frequency weight to
        // the result for its key.
        result.addRecord(filter.getStatus(), filter.getBeginTime(), filter.getEndTime(), truncation(filter),
                filter.getFrequencyValue());
    }

    private static double truncation(SurvivalTimeRecordFilter filter) {
        // NaN means no truncation; PDFMapResult.addRecord counts only truncation times above zero,
        // and NaN > 0 is false.
        return filter.getTruncationIndex() == -1 || filter.getTruncateTime() == null ? Double.NaN
                : filter.getTruncateTime();
    }

    /** The record &lt;T1, T2, Freq, Status&gt; of the filter's current record. */
    private static double[] row(SurvivalTimeRecordFilter filter) {
        // Maps each status onto a (T1, T2) pair: failure gives (begin, begin), right-censored
        // gives (begin, NaN), left-censored gives (0, end), and interval-censored gives (begin,
        // end); for example, a left-censored record ending at 5 with frequency 2 becomes {0, 5, 2,
        // code}.
        StatusType status = filter.getStatus();
        double begin = filter.getBeginTime();
        double end = filter.getEndTime() == null ? Double.NaN : filter.getEndTime();
        double t1 = status == StatusType.LeftCensored ? 0 : begin;
        double t2 = status == StatusType.Failure ? begin : status == StatusType.RightCensored ? Double.NaN : end;
        return new double[] { t1, t2, filter.getFrequencyValue(), StatusType.toInt(status) };
    }

    private static Map<String, ACSerializable> bigDataResults(MapReduceJob job, PDFSettings settings,
            PDFSharedData shared, SurvivalTimeRecordFilter filter, Map<ArrayList<DataVal>, Integer> group2Index,
            RecordIterator data) {
        // Comparison jobs lay out optimizers for the group pairs, goodness jobs lay them out for
        // goodness of fit, and the three INIT jobs collect start-value sums instead of the
        // statistics of a current estimate.
        boolean comparison = job == MapReduceJob.BIG_DATA_GROUP_COMP_INIT
                || job == MapReduceJob.BIG_DATA_GROUP_COMP_ESTIMATION;
        boolean forGoodness = job == MapReduceJob.BIG_DATA_GOODNESS_INIT
                || job == MapReduceJob.BIG_DATA_GOODNESS_ESTIMATION;
        boolean init = job == MapReduceJob.BIG_DATA_INIT_VALUES || job == MapReduceJob.BIG_DATA_GOODNESS_INIT
                || job == MapReduceJob.BIG_DATA_GROUP_COMP_INIT;
        // The layout is built from the index-to-group form of the group map, and from the
        // comparison pairs only in comparison jobs.
        List<BigDataOptimizer> optims = BigDataOptimizerManager.layout(settings,
                DPUtils.swapKeyAndValue(group2Index), forGoodness, comparison ? shared.getCompareGroups() : null);
        // Shared data that is not the big data kind gives null, so GOODNESS_INIT skips every
        // optimizer and the estimation jobs build no statistics.
        PDFSharedDataBigData big = shared instanceof PDFSharedDataBigData ? (PDFSharedDataBigData) shared : null;
        Map<Integer, ACSerializable> stats = new TreeMap<Integer, ACSerializable>();
        for (BigDataOptimizer optim : optims) {
            int i = optim.getIndex();
            if (init) {
                if (job == MapReduceJob.BIG_DATA_GOODNESS_INIT) {
                    // Start values for goodness of fit are gathered only for optimizers whose
                    // model converged.
                    if (big == null || big.getModelConverge() == null || !big.getModelConverge().get(i)) {
                        continue;
                    }
                    // With a single optimizer the fitted parameters are looked up first under -1
                    // (the key used without groups), and otherwise, or when that lookup fails,
                    // under the optimizer's own index.
                    double[] fitted = big.getEstParams().get(optims.size() == 1 ? -1 : i);
                    if (fitted == null) {
                        fitted = big.getEstParams().get(i);
                    }
                    // A converged Weibull fit seeds GeneralizedGammaInitValues from its fitted
                    // parameters instead of taking the factory's start values.
                    if (optim.getDist() == DistributionType.WEIBULL && fitted != null) {
                        stats.put(i, new GeneralizedGammaInitValues(fitted));
                        continue;
                    }
                }
                // If the factory returns null, this optimizer gets no entry and the record loop
                // skips it.
                PDFInitValues initValues = PDFAccumStatsFactory.createInitValues(optim.getDist(), forGoodness);
                if (initValues != null) {
                    stats.put(i, initValues);
                }
            } else if (big != null && big.getEstParams().containsKey(i)) {
                int indicator = big.getAccumStatsIndicator().get(i);
                double[] params = big.getEstParams().get(i);
                BaseOptAccumStats accumStats = PDFAccumStatsFactory.createAccumStats(optim.getDist(), params,
                        indicator, false, forGoodness, false);
                // Indicator 3 also carries the step-halving state, namely the current estimate,
                // its change and the initial step; it allows 10 halvings for three parameters and
                // 6 otherwise.
                if (indicator == 3) {
                    accumStats.setNStepHalvings(params.length == 3 ? 10 : 6);
                    accumStats.setEstParamsCur(params);
                    accumStats.setEstParamsChg(big.getEstChanges().get(i));
                    accumStats.setInitStep(big.getInitCoef().get(i));
                }
                // The reset with the indicator comes after all the setters and before any record
                // is added.
                accumStats.reset(indicator);
                stats.put(i, (ACSerializable) accumStats);
            }
        }
        while (data.hasNext()) {
            if (!filter.preprocessRecord(data.next())) {
                continue;
            }
            int group = groupOf(filter, group2Index);
            double[] row = row(filter);
            double trunc = truncation(filter);
            for (BigDataOptimizer optim : optims) {
                ACSerializable s = stats.get(optim.getIndex());
                // A record updates only the optimizers that have statistics and that cover its
                // group.
                if (s == null || !optim.covers(group)) {
                    continue;
                }
                if (s instanceof PDFInitValues) {
                    ((PDFInitValues) s).updateForRecord(row);
                } else {
                    ((BaseOptAccumStats) s).update(row);
                    StatusType status = filter.getStatus();
                    // The truncation correction applies only to failures and right-censored
                    // records with a positive truncation time, weighted by the frequency in
                    // row[2]; such statistics must implement PDFTruncateUpdatable.
                    if (trunc > 0 && (status == StatusType.Failure || status == StatusType.RightCensored)) {
                        ((PDFTruncateUpdatable) s).updateForTruncateField(trunc, row[2]);
                    }
                }
            }
        }
        // Each optimizer's statistics are wrapped with their index, so the reducer can merge the
        // ones from different mappers by that index.
        Map<String, ACSerializable> results = new TreeMap<String, ACSerializable>();
        for (Map.Entry<Integer, ACSerializable> entry : stats.entrySet()) {
            results.put(String.format("%08d", entry.getKey()), new PDFBigDataStats(entry.getKey(), entry.getValue()));
        }
        return results;
    }

    public static Traversable<RecordChannel> createReduceOutput(MapReduceJob job, Parameters parameters,
            Record sharedRecord, RecordChannel mapResults) {
        if (job == MapReduceJob.DATA_PREP) {
            // Data preparation reads a VarList straight from the shared record rather than a
            // PDFSharedData.
            VarList varList = ACSerializationUtils.readObjectDirect(VarList.class,
                    ACSerializationUtils.createDataInput(sharedRecord));
            PDFSettings settings = new PDFSettings();
            new PDFParameterParser().parsePDF(settings, parameters, varList);
            return DPMapReduceFactory.createReduceOutput(parameters, settings, varList, null, mapResults, null);
        }
        // The map results are read with the multi-chunk helper that matches the way the mappers
        // wrote them.
        RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(mapResults.getRecordIterator());
        Map<String, ACSerializable> results = new TreeMap<String, ACSerializable>();
        if (job == MapReduceJob.ESTIMATION || job == MapReduceJob.POST_ESTIMATION) {
            DataInput sharedData = ACSerializationUtils.createDataInput(sharedRecord);
            PDFReducer reducer = new PDFReducer();
            // The reducer is set up from the parameters and the shared data before it merges the
            // mapper results; it then returns the fits keyed as the mappers keyed them.
            reducer.initReducer(parameters, null, sharedData);
            reducer.mergeMapperResults(it);
            results = reducer.getReduceResults();
        } else {
            // The first statistics read for an index are kept and later ones are merged into them;
            // because the map is sorted, the results come out in ascending index order.
            Map<Integer, PDFBigDataStats> merged = new TreeMap<Integer, PDFBigDataStats>();
            while (it.hasNext()) {
                PDFBigDataStats stats = ACSerializationUtils.readObject(PDFBigDataStats.class, it.next());
                PDFBigDataStats mine = merged.get(stats.getIndex());
                if (mine == null) {
                    merged.put(stats.getIndex(), stats);
                } else {
                    mine.merge(stats);
                }
            }
            for (Map.Entry<Integer, PDFBigDataStats> entry : merged.entrySet()) {
                results.put(String.format("%08d", entry.getKey()), entry.getValue());
            }
        }
        return DPMapReduceFactory.single(RecordChannelHelper.generateCustomRecordChannelMultiChunks("PDFReduceResults",
                results));
    }

    /**
     * The fitted result of a group (or pair) that the next record of the reducers' output holds.
     */
    public static PDFReduceResult createReduceResultObject(MapReduceJob job, RecordIterator iterator,
            PDFSettings settings) {
        // A record that cannot be read as a PDFReduceResult gives null, which is raised as a
        // serialization error.
        PDFReduceResult result = ACSerializationUtils.readObject(PDFReduceResult.class, iterator.next());
        if (result == null) {
            throw new ACException(ACMessages.SERIALIZATION_ERROR);
        }
        return result;
    }
}
