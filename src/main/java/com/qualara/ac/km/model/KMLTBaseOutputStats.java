package com.qualara.ac.km.model;

import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;

import java.util.Map;
import java.util.TreeMap;

/**
 * The output of a Kaplan-Meier or life table estimate: the counts of the records used and
 * dropped, the algorithm, the survival distribution of each stratum and group, keyed
 * (stratum index, group index), and the group comparison tests of each stratum.
 */
public class KMLTBaseOutputStats {

    private long totalCount = 0;
    private long totalFreq = 0;
    private long excludedUW = 0;
    private long excludedW = 0;
    private AlgorithmType algorithmType = AlgorithmType.KM;
    private Map<IIPair, KMLTBaseGroupResult> groupDistributions = new TreeMap<IIPair, KMLTBaseGroupResult>();
    private Map<Integer, BaseModelTests> modelTests = new TreeMap<Integer, BaseModelTests>();

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getTotalFreq() {
        return totalFreq;
    }

    public void setTotalFreq(long totalFreq) {
        this.totalFreq = totalFreq;
    }

    public long getExcludedUW() {
        return excludedUW;
    }

    public void setExcludedUW(long excludedUW) {
        this.excludedUW = excludedUW;
    }

    public long getExcludedW() {
        return excludedW;
    }

    public void setExcludedW(long excludedW) {
        this.excludedW = excludedW;
    }

    public AlgorithmType getAlgorithmType() {
        return algorithmType;
    }

    public void setAlgorithmType(AlgorithmType algorithmType) {
        this.algorithmType = algorithmType;
    }

    public Map<IIPair, KMLTBaseGroupResult> getGroupDestributions() {
        return groupDistributions;
    }

    public void setGroupDestributions(Map<IIPair, KMLTBaseGroupResult> groupDistributions) {
        this.groupDistributions = groupDistributions;
    }

    /**
     * The tests of a stratum; a null test records that the stratum has a distribution but no
     * tests yet.
     */
    public void setModelTests(Integer stratum, BaseModelTests tests) {
        modelTests.put(stratum, tests);
    }

    public Map<Integer, BaseModelTests> getModelTests() {
        return modelTests;
    }
}
