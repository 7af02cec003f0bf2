/*
 * Builds per-group result objects from strata summaries and attaches them, together with totals
 * and model tests, to an output-stats object. setStrataGroupSummary walks the summary map. It
 * takes censoring counts from the summary when binning is set, and otherwise from the shared
 * per-group statistics, also generating a survival table for KM data. It then copies the
 * distribution vectors, adding a leading time-zero row unless the analysis is a life table or
 * recurrent. The ordered map of groups is handed over in one call at the end. setModelTest
 * separately copies pair-wise tests keyed by integer.
 */
package com.qualara.ac.km.model;

import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.aclifetime.dp.DPFinalStatistics;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.SingletonMessageService;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.mr.km.KMTimePointsCollector;
import com.qualara.ac.aclifetime.i18n.DPMessages;
import com.qualara.ac.km.base.Utils;
import com.qualara.ac.km.settings.Settings;
import com.qualara.ac.km.shared.KMLTBaseFinalResult;
import com.qualara.ac.km.shared.KMLTStrataGroupSummary;

import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class KMLTOutputStatsHelper {
    public static void setStrataGroupSummary(DPSharedData dpSharedData, Settings settings, KMLTBaseOutputStats outputStats,
                                             Map<IIPair, KMLTStrataGroupSummary> summaryMap) {
        // A TreeMap orders the groups by their IIPair keys, so the keys must be mutually
        // comparable.
        Map<IIPair, KMLTBaseGroupResult> groupDistributions = new TreeMap<IIPair, KMLTBaseGroupResult>();

        for (Entry<IIPair, KMLTStrataGroupSummary> entry: summaryMap.entrySet()) {
            KMLTBaseGroupResult  groupResult = new KMLTBaseGroupResult();

            KMLTStrataGroupSummary summary = entry.getValue();
            // With binning, the counts come from the summary itself; without binning, they come
            // from the shared statistics for the same key.
            if (settings.getBinning() != null) {
                // the (-1, -1) key carries the overall totals
                if (entry.getKey().first == -1 && entry.getKey().second == -1) {
                    // The (-1, -1) entry fills the overall totals on outputStats instead of this
                    // group's censoring counts.
                    outputStats.setTotalCount(summary.getTotalUnWeight());
                    outputStats.setTotalFreq(summary.getTotalWeight());
                    outputStats.setExcludedUW(summary.getExcludedUW());
                    outputStats.setExcludedW(summary.getExcludedW());
                } else {
                    groupResult.setUnwUncensored(summary.getUnwUncensored());
                    groupResult.setleftUnWCensored(summary.getUnwLeftcensored());
                    groupResult.setIntervalUnWCensored(summary.getUnwIntervalcensored());
                    groupResult.setRightUnWCensored(summary.getUnwRightcensored());
                }
            } else {
                // If no shared statistics exist for the key, the censoring counts are not set.
                DPFinalStatistics dpShared = dpSharedData.getStatisticTimepoints().get(entry.getKey());
                if (dpShared != null) {
                    groupResult.setUnwUncensored(dpShared.getUnwUncensored());
                    groupResult.setleftUnWCensored(dpShared.getUnwLeftcensored());
                    groupResult.setIntervalUnWCensored(dpShared.getUnwIntervalcensored());
                    groupResult.setRightUnWCensored(dpShared.getUnwRightcensored());

                    if (dpSharedData.getAlgorithmType() == AlgorithmType.KM) {
                        // The cast relies on the KM algorithm type pairing with a
                        // KMTimePointsCollector.
                        KMTimePointsCollector kmCollector = (KMTimePointsCollector) dpShared.getTimePointsCollector();
                        if (!kmCollector.isOverRightLimitation()) {
                            // The survival table is generated from the group's total weight before
                            // time, status, entering and exposed-to-risk are read from the
                            // collector.
                            kmCollector.genSurvivalTable(dpShared.getTotalWeight());
                            groupResult.setTime(kmCollector.getTime());
                            groupResult.setStatusString(kmCollector.getStatusString());
                            groupResult.setEntering(kmCollector.getEntering());
                            groupResult.setExposed(kmCollector.getExposedToRisk());
                        } else {
                            // When the right time points exceed the collector's limit, a warning
                            // is sent and no table columns are set.
                            SingletonMessageService.getInstance().sendWarningMessage(DPMessages.WARNING_RIGHT_TIMEPOINTS_TOO_BIG);
                        }
                    }
                }
            }

            // Groups not selected for distribution get no entry in groupDistributions and no
            // model-test reset.
            if (!Utils.isComputeDistribution(settings, entry.getKey())) {
                continue;
            }
            // life tables and recurrent analysis do not get a leading time-zero row
            boolean needAddZero = true;
            if (settings.getBinning() != null) {
                if (settings.getAlgorithmType() == AlgorithmType.LIFETABLE) {
                    outputStats.setAlgorithmType(AlgorithmType.LIFETABLE);
                    needAddZero = false;
                }
            } else {
                if (dpSharedData.getAlgorithmType() == AlgorithmType.LIFETABLE) {
                    outputStats.setAlgorithmType(AlgorithmType.LIFETABLE);
                    needAddZero = false;
                }
            }

            // Recurrent analysis drops the zero row whether or not binning is set.
            if(dpSharedData != null && dpSharedData.getAlgorithmType() == AlgorithmType.RECURRENT) {
                needAddZero = false;
            }

            groupResult.setMaxtime(summary.getMaxtime());

            // For example, a cumulative hazard of [0.1, 0.25] becomes [0, 0.1, 0.25]. The
            // standardized hazard and the pK vector are not prefixed, so they stay one row shorter
            // when the zero row is added.
            groupResult.setHazard(needAddZero ? addZeroValue(0, summary.getCumHazard()) : summary.getCumHazard());
            groupResult.setHazardRate(needAddZero ? addZeroValue(0, summary.getHazardRate()) : summary.getHazardRate());
            if (summary.getStdHazardRate() != null) {
                groupResult.setStdHazardRate(summary.getStdHazardRate());
            }
            if (summary.getpK() != null) {
                groupResult.setPropSurviving(summary.getpK());
            }

            if(settings.isOutputMeanSurvivalTime()) {
                groupResult.setMeanSurvivalTime(summary.getMeanSurvivalTime());
            }

            if (summary.getnCensored() != null) {
                groupResult.setNCensored(summary.getnCensored());
            }

            if (summary.getnUnCensored() != null) {
                groupResult.setNUnCensored(summary.getnUnCensored());
            }
            // A non-null entering vector from the summary replaces one set earlier from the KM
            // collector.
            if(summary.getEntering() != null) {
                groupResult.setEntering(summary.getEntering());
            }

            groupResult.setPercentiles(summary.getPercentiles());
            groupResult.setStdErrPercentiles(summary.getStdErrPercentiles());
            groupResult.setProbDensity(needAddZero ? addZeroValue(0, summary.getProbDensity()) : summary.getProbDensity());
            groupResult.setStdErrProbDensity(needAddZero ? addZeroValue(0, summary.getStdErrProbDensity()) : summary.getStdErrProbDensity());
            // Survival is prefixed with 1 instead of 0, so [0.9, 0.7] becomes [1, 0.9, 0.7].
            groupResult.setSurival(needAddZero ? addZeroValue(1, summary.getSurvival()) : summary.getSurvival());
            groupResult.setStdErrSurival(needAddZero ? addZeroValue(0, summary.getStdErrSurvival()) : summary.getStdErrSurvival());
            groupResult.setTimeInterval(needAddZero ? addZeroValue(0, summary.getTimePoints()) : summary.getTimePoints());
            groupDistributions.put(entry.getKey(), groupResult);
            // Registers a null test for the group's first key component; setModelTest can later
            // store real tests under the same integer key.
            outputStats.setModelTests(entry.getKey().first, null);
        }
        outputStats.setGroupDestributions(groupDistributions);
    }

    /**
     * Null or empty input gives null rather than a one-element array. Otherwise the result is one
     * longer, with zeroValue first: (0, [2, 5]) gives [0, 2, 5].
     */
    private static double[] addZeroValue(double zeroValue, double[] arrayValue) {
        if (arrayValue == null || arrayValue.length == 0) {
            return null;
        }
        double[] ret = new double[arrayValue.length + 1];
        ret[0] = zeroValue;
        for (int i = 0; i < arrayValue.length; i++) {
            ret[i+1] = arrayValue[i];
        }
        return ret;
    }

    /**
     * Each element becomes half of its input (censored[i] minus 0.5 times censored[i]), so [4, 1]
     * gives [2, 0.5]. A null argument throws NullPointerException.
     */
    public static double[] computeExposedToRisk(double[] censored) {
        int length = censored.length;
        double exposed[] = new double[length];

        for(int i=0; i<length; i++) {
            exposed[i] = censored[i] - 0.5 * censored[i];
        }

        return exposed;
    }

    public static void setModelTest(KMLTBaseOutputStats outputStats, KMLTBaseFinalResult finalResult) {
        // A null or empty pair-wise test map leaves outputStats unchanged.
        if (finalResult.getPairWiseTests() != null && finalResult.getPairWiseTests().size() > 0) {
            for (Entry<Integer, BaseModelTests> entry : finalResult.getPairWiseTests().entrySet()) {
                outputStats.setModelTests(entry.getKey(), entry.getValue());
            }
        }
    }
}
