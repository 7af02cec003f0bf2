/*
 * Holds a model's per-field univariate statistics and its multivariate statistics, and answers
 * lookups on them. getFrequencyDistribution and getCentroidDistribution each first find a field's
 * UnivariateStats through getUnivariateStats. They then read one array from its continuous or
 * discrete stats and return it as strings, or null when any step finds nothing usable.
 * getMultivariateStat searches the MultivariateStats list by parameter name. Both lists are null
 * until their setters run, and each lookup handles that by returning null.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

import java.util.List;

@Copyright
public class ModelStats {

    private List<UnivariateStats> univariateStatsList;
    private MultivariateStats multivariateStats;

    public ModelStats() {
    }

    /**
     * @return the univariateStatsList
     */
    public List<UnivariateStats> getUnivariateStatsList() {
        return univariateStatsList;
    }

    /**
     * @param univariateStatsList
     */
    public void setUnivariateStatsList(List<UnivariateStats> univariateStatsList) {
        this.univariateStatsList = univariateStatsList;
    }

    /**
     * Continuous stats are used when present, and discrete stats are read only when getContStats
     * returns null. The result is null unless the chosen array is int-typed.
     */
    public String[] getFrequencyDistribution(String fieldName) {
        String[] rc = null;
        List<Array> arrayList = null;
        Array freqArray = null;
        UnivariateStats univStats = getUnivariateStats(fieldName);
        if (univStats == null) {
            return rc;
        }
        ContStats constats = univStats.getContStats();
        if (constats != null) {
            arrayList = constats.getArrayList();
            // Continuous stats must hold exactly two arrays, with frequencies first; a list of any
            // other length yields null.
            if (arrayList != null && arrayList.size() == 2) {
                freqArray = arrayList.get(0);
                if (freqArray.getType() == Array.Array_Type._int)
                    rc = freqArray.asStringArray();
            }
        } else {
            DiscrStats discStats = univStats.getDiscrStats();
            if (discStats == null) {
                return rc;
            }
            // Discrete stats take the first array, with no check on the list's length.
            arrayList = discStats.getArrayList();
            freqArray = arrayList.get(0);
            if (freqArray.getType() == Array.Array_Type._int)
                rc = freqArray.asStringArray();
        }
        return rc;
    }

    public String[] getCentroidDistribution(String fieldName) {
        String[] rc = null;
        UnivariateStats univStats = getUnivariateStats(fieldName);
        if (univStats == null) {
            return rc;
        }
        ContStats constats = univStats.getContStats();
        if (constats == null) {
            return rc;
        }

        List<Array> list = constats.getArrayList();
        // The centroid array is the second of exactly two arrays. It is returned only if typed
        // string or real, so an int-typed second array gives null.
        if (list != null && list.size() == 2) {
            Array centroidArray = list.get(1);
            if (centroidArray.getType() == Array.Array_Type.string ||
                    centroidArray.getType() == Array.Array_Type.real) {
                rc = centroidArray.asStringArray();
            }
        }
        return rc;

    }

    /**
     * @param fieldName
     * @return the univariateStats
     */
    public UnivariateStats getUnivariateStats(String fieldName) {
        UnivariateStats univariateStats = null;
        if (univariateStatsList == null) {
            return univariateStats;
        }
        // Linear scan in which the first entry whose field equals fieldName wins, so later
        // duplicates are never returned.
        for (UnivariateStats stats : univariateStatsList) {
            if (stats.getField().equals(fieldName)) {
                // this is the stat we want
                univariateStats = stats;
                break;
            }
        }
        return univariateStats;
    }


    /**
     * @return the multivariateStats
     */
    public MultivariateStats getMultivariateStats() {
        return multivariateStats;
    }

    /**
     * @param multivariateStats
     */
    public void setMultivariateStats(MultivariateStats multivariateStats) {
        this.multivariateStats = multivariateStats;
    }

    public MultivariateStat getMultivariateStat(String paramName) {
        MultivariateStat stat = null;

        // The comparison runs as paramName.equals(name), so an entry with a null name is simply
        // skipped.
        if (multivariateStats != null && multivariateStats.getMultivariateStatList() != null) {
            for (MultivariateStat multiStat : multivariateStats.getMultivariateStatList()) {
                if (paramName.equals(multiStat.getName())) {
                    stat = multiStat;
                    break;
                }
            }
        }

        return stat;
    }
}
