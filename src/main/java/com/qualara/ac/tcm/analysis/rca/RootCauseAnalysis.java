/*
 * Scores how much each candidate series explains the target's values at given outlier time points,
 * using scenario analysis on a predictor graph. For each candidate, run finds the paths and
 * minimum distance to the target and derives a data window from the points and the lag. It pools
 * the models needed for the candidate into a batch. When the pooled models exceed the limit, or at
 * the last candidate, the batch's models are loaded and the data is read once over the union
 * window. Each selected candidate is then scored at each point, and non-negative scores are merged
 * into the returned RCAResult.
 */
package com.qualara.ac.tcm.analysis.rca;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.IIPair;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.RCAResult;
import com.qualara.ac.tcm.analysis.mapreduce.SAResults;
import com.qualara.ac.tcm.analysis.parameter.RCASettings;
import com.qualara.ac.tcm.analysis.parameter.SASettings;
import com.qualara.ac.tcm.analysis.sa.ScenarioAnalysis;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RootCauseAnalysis {

	public String copyright() { return "Copyright IBM Corp. 2011"; }

    private static final Logger log = Logger.getLogger(RootCauseAnalysis.class);

    private StatXMLParser statXML;
    private ReadableContainer pmmlContainer;
    private RCASettings settings;
    private TargetPredictorGraph graph;
    private VarList varList;
    private RecordChannel recordChannel;
    /**
     * Both indexes are computed once in the constructor and handed to every FieldRecordIterator
     * built in run.
     */
    private int[] dimMetricFieldIndex;
    private int valuesFieldIndex;
    /**
     * Copied from the settings and used both in the window arithmetic and in the SASettings of the
     * scenario analysis.
     */
    private int lag;

    /**
     * Used as the batch threshold. The check runs after a candidate's models are added, so a
     * flushed batch can hold more than 1000 entries.
     */
    private final int MAX_MODELS = 1000;

    public RootCauseAnalysis(RCASettings settings,
                             StatXMLParser statXML,
                             ReadableContainer pmmlContainer,
                             TargetPredictorGraph graph,
                             VarList varList,
                             RecordChannel recordChannel) {
        this.settings = settings;
        this.statXML = statXML;
        this.pmmlContainer = pmmlContainer;
        this.graph = graph;
        this.varList = varList;
        this.lag = settings.getLag();
        this.recordChannel = recordChannel;

        dimMetricFieldIndex = Utility.getDimMetricFieldIndex(varList,
                                                             statXML.getDimFields(),
                                                             statXML.getMetricField());
        valuesFieldIndex = varList.indexOf(statXML.getValueField());
        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) log.debug("dimMetricFieldIndex: " + Arrays.toString(dimMetricFieldIndex));
            if (log.isEnabledFor(Level.DEBUG)) log.debug("valuesFieldIndex: " + valuesFieldIndex);
        }
    }

    /**
     * Returns the merge of one (time point, series, score) entry for each selected series and
     * point whose score is at least 0; an empty series list gives an empty result.
     */
    public RCAResult run(int[] points,
                         List<FieldID> series,
                         FieldID target) {
        RCAResult result = new RCAResult();

        // These settings stay fixed for the whole run, while the start, end and furthest indexes
        // are overwritten before each scenario computation.
        SASettings saSettings = new SASettings();
        saSettings.setComputeARModel(true);
        saSettings.setLag(lag);
        saSettings.setYongestGeneration(settings.getOldestGeneration());
        saSettings.setMethod(settings.getMethod());
        saSettings.setNumOfTimePoints(settings.getNumOfTimePoints());
        ScenarioAnalysis sa = new ScenarioAnalysis(saSettings,
                                                   statXML,
                                                   pmmlContainer,
                                                   graph,
                                                   varList);

        // These per-series maps are kept across batches because a flush scores every series
        // selected since the previous flush.
        Map<FieldID, Set<List<Integer>>> allPathes = new HashMap<FieldID, Set<List<Integer>>>(series.size());
        Map<FieldID, IIPair> allPairLevels = new HashMap<FieldID, IIPair>(series.size());
        Set<FieldID> allEntries = new HashSet<FieldID>();
        List<FieldID> selected = new ArrayList<FieldID>();
        Map<FieldID, Integer> allLevels = new HashMap<FieldID, Integer>(series.size());

        // This is the union window of the current batch, reset after every flush.
        int tbmAll = Integer.MAX_VALUE;
        int temAll = Integer.MIN_VALUE;
        int tsmAll = Integer.MIN_VALUE;

        // These caches are keyed by time point and survive across batches, so the fitted and tilde
        // values for each point are computed only once.
        Map<Integer, Double> preVals = new HashMap<Integer, Double>(points.length);
        Map<Integer, Double> tildeVals = new HashMap<Integer, Double>(points.length);

        for (int i = 0; i < series.size(); i++) {
            FieldID root = series.get(i);
            if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                log.debug("The root series: " + root);
            }

            IIPair pairLevel = new IIPair();
            Set<List<Integer>> pathes = sa.collectRooteSet(root, target, pairLevel);
            // The first element of the pair filled by collectRooteSet is used as the series'
            // minimum distance to the target.
            int level = pairLevel.first;
            allLevels.put(root, level);
            allPathes.put(root, pathes);
            allPairLevels.put(root, pairLevel);

            if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                log.debug("The min distance: " + level);
            }

            int tbm = Integer.MAX_VALUE;
            int tem = Integer.MIN_VALUE;
            int tsm = Integer.MIN_VALUE;
            for (int t: points) {
                // For example, with t=20, lag=3 and level=2, the window is tb=16, te=19 and ts=21,
                // and since 16 >= 3 the point widens the window. Points where tb is below lag do
                // not contribute.
                int tb = t - lag - level + 1;
                int te = t - level + 1;
                int ts = t + 1;
                if (tb >= lag) {
                    if (tb < tbm) {
                        tbm = tb;
                    }
                    if (te > tem) {
                        tem = te;
                    }
                    if (ts > tsm) {
                        tsm = ts;
                    }
                }
            }

            if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                log.debug("tbm=" + tbm + ", tem=" + tem + ", tsm=" + tsm);
            }

            // When tbm is still MAX_VALUE, no point produced a usable window, so the series is not
            // selected.
            if (tbm == Integer.MAX_VALUE) {
                // a skipped last series still flushes the series selected before it
                if (selected.isEmpty() || i != series.size()-1) {
                    continue;
                }
            }
            else {
                if (tbm < tbmAll) {
                    tbmAll = tbm;
                }
                if (tem > temAll) {
                    temAll = tem;
                }
                if (tsm > tsmAll) {
                    tsmAll = tsm;
                }

                // The models are collected over this series' own window, and all entries are
                // pooled so that the batch loads them together.
                Set<FieldID> entrySet = sa.collectModels(root, target, pathes, tbm, tem, tsm);
                allEntries.addAll(entrySet);
                selected.add(root);
            }

            // Flushes when the pooled models exceed MAX_MODELS or when this is the last series.
            if (allEntries.size() > MAX_MODELS || i == series.size()-1) {
                sa.loadModels(allEntries);
                FieldRecordIterator seriesRecordIterator =
                    new FieldRecordIterator(varList, statXML.getVarList(),
                                            recordChannel.getRecordIterator(),
                                            dimMetricFieldIndex, valuesFieldIndex,
                                            settings.isDataEncoded());

                if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                    log.debug("tbmAll=" + tbmAll + ", temAll=" + temAll + ", tsmAll=" + tsmAll);
                }

                // The data is read once per batch, over the union of the windows of all series
                // selected in it.
                sa.setDataRange(tbmAll, temAll, tsmAll);
                sa.readData(seriesRecordIterator, target);

                for (FieldID rootSelected: selected) {
                    for (int t : points) {
                        int minLevel = allLevels.get(rootSelected);
                        if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                            log.debug("rootSelected:" + rootSelected + " minLevel: " + minLevel);
                        }
                        // The window is recomputed per point with the same formula. A series
                        // qualifying through one point does not make every point qualify, so a
                        // point with tb below lag is skipped here.
                        int tb = t - lag - minLevel + 1;

                        int te = t - minLevel + 1;
                        int ts = t + 1;
                        if (tb < lag) {
                            if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                                log.debug("Ignore this sereis at " + t + " because tb=" + tb + " that is less than lag=" + lag);
                            }
                            continue;
                        }

                        saSettings.setStartTimePointIndex(tb);
                        saSettings.setEndTimePointIndex(te);
                        saSettings.setFurthestTimePointIndex(ts);
                        sa.setSettings(saSettings);
                        // The forecasts are cleared so that values from the previous point or
                        // series do not feed this scenario.
                        sa.clearForecasts();

                        SAResults saResults = new SAResults();
                        sa.computeScenarioValues(saResults,
                                                 rootSelected,
                                                 target,
                                                 allPathes.get(rootSelected),
                                                 allPairLevels.get(rootSelected));
                        // The last value of the target's scenario series is compared against the
                        // fitted and tilde values at t.
                        double saVal = ACUtils.back(saResults.get(target).getValues());

                        Double preValObj = preVals.get(t);
                        if (preValObj == null) {
                            preValObj = ACUtils.back(sa.fitTCMModel(target, t, t+1));
                            preVals.put(t, preValObj);
                        }
                        double preVal = preValObj;
                        
                        Double tildeValObj = tildeVals.get(t);
                        if (tildeValObj == null) {
                            tildeValObj = sa.computeTildeValue(target, t);                   
                            tildeVals.put(t, tildeValObj);
                        }
                        double tildeVal = tildeValObj;
                        
                        // The score measures how much closer the scenario value is to the tilde
                        // value than the fitted value is. For example, with preVal=10 and
                        // tildeVal=4, saVal=6 gives 6-2=4 and is kept, while saVal=12 gives 6-8=-2
                        // and is dropped.
                        double maxVal = Math.abs(preVal - tildeVal) - Math.abs(saVal - tildeVal);

                        if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                            log.debug("t=" + t + " saVal=" + saVal + " preVal=" + preVal + " tildeVal=" + tildeVal + 
                                      " maxVal=" + maxVal);
                        }

                        if (maxVal >= 0) {
                            result.merge(new RCAResult(t, rootSelected, maxVal));
                        }
                    }
                }

                // Clearing the batch state lets the next series start a new batch, while the
                // per-series maps and per-point caches are kept.
                selected.clear();
                allEntries.clear();
                tbmAll = Integer.MAX_VALUE;
                temAll = Integer.MIN_VALUE;
                tsmAll = Integer.MIN_VALUE;
            }
        }

      return result;
    }
}
