/*
 * Collects the diagnostics of one model run on one data usage: counts, statistics, univariate,
 * bivariate and multivariate data, matrices, model test statistics and data groups. Most setters
 * store their list as given. setStatisticList also copies each known statistic into a name-keyed
 * map, which getStatistic reads. The lookups by description scan their list in order and return
 * the first element whose description equals the argument, or null. The list a lookup reads must
 * be set before that lookup is called.
 */
package com.qualara.ac.output.xmldata.statxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.statxml.common.BivariateData;
import com.qualara.ac.output.xmldata.statxml.common.Counts;
import com.qualara.ac.output.xmldata.statxml.common.DataGroup;
import com.qualara.ac.output.xmldata.statxml.common.Matrix;
import com.qualara.ac.output.xmldata.statxml.common.ModelTestStats;
import com.qualara.ac.output.xmldata.statxml.common.MultivariateData;
import com.qualara.ac.output.xmldata.statxml.common.Statistic;
import com.qualara.ac.output.xmldata.statxml.common.StatisticName;
import com.qualara.ac.output.xmldata.statxml.common.UnivariateData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model diagnostics.
 * <br>
 * DataUsage : training, test, validation
 * <br>
 * Holds counts, statistics, univariate, bivariate and multivariate data,
 * matrices, model test statistics and data groups.
 */
@Copyright
public class ModelDiagnostics {

    private String dataName;

    public enum DataUsage {
        training,
        test,
        validation;
    }

    /**
     * Stays training unless setDataUsage is called.
     */
    private DataUsage dataUsage = DataUsage.training;

    private Counts counts;

    private List<Statistic> statisticList;
    private List<UnivariateData> univariateDataList;

    private List<BivariateData> bivariateDataList;

    private List<MultivariateData> multiData;

    private List<Matrix> matrixList;

    private List<ModelTestStats> modelTestStatsList;

    private List<DataGroup> dataGroupList;

    /**
     * Filled only by setStatisticList, keyed by the StatisticName that newValueOf gives for each
     * statistic's name; a later statistic with the same name replaces an earlier value.
     */
    private Map<StatisticName, Double> stats = new HashMap<StatisticName, Double>();

    public List<MultivariateData> getMultivariateData() {
        return multiData;
    }

    public void setMultivariteDataList(List<MultivariateData> multivariteDataList) {
        multiData = multivariteDataList;
    }

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public List<UnivariateData> getUnivariateDataList() {
        return univariateDataList;
    }

    public void setUnivariateDataList(List<UnivariateData> univariateDatas) {
        univariateDataList = univariateDatas;
    }

    public List<BivariateData> getBivariateDataList() {
        return bivariateDataList;
    }

    public void setBivariateDataList(List<BivariateData> bivariateDatas) {
        bivariateDataList = bivariateDatas;
    }

    public DataUsage getDataUsage() {
        return dataUsage;
    }

    public void setDataUsage(DataUsage dataUsage) {
        this.dataUsage = dataUsage;
    }

    public void setDataGroupList(List<DataGroup> dataGroupList) {
        this.dataGroupList = dataGroupList;
    }

    public List<DataGroup> getDataGroupList() {
        return dataGroupList;
    }

    /**
     * Scans in list order, so if two groups share a description the first one wins. A null
     * dataGroupList makes the loop throw NullPointerException.
     */
    public DataGroup getDataGroup(String description) {
        for (DataGroup dataGroup : dataGroupList) {
            if (dataGroup.getDescription().equals(description)) {
                return dataGroup;
            }
        }
        return null;
    }

    public void setCounts(Counts counts) {
        this.counts = counts;
    }

    public Counts getCounts() {
        return counts;
    }

    public void setStatisticList(List<Statistic> statisticList) {
        this.statisticList = statisticList;

        // The list must not be null. Statistics whose name newValueOf maps to null stay in the
        // list but are left out of the map, so getStatistic returns null for them. The map is not
        // cleared first, so entries from an earlier call remain unless the new list repeats their
        // names. Example: two statistics with one name and values 0.3 then 0.5 leave 0.5.
        for (Statistic stat : statisticList) {
            StatisticName statName = StatisticName.newValueOf(stat.getName());

            if (statName != null) {
                stats.put(statName, stat.getValue());
            }
        }
    }

    public List<Statistic> getStatisticList() {
        return statisticList;
    }

    public void setMatrixList(List<Matrix> matrixList) {
        this.matrixList = matrixList;
    }

    public List<Matrix> getMatrixList() {
        return matrixList;
    }

    public void setModelTestStatsList(List<ModelTestStats> modelTestStatsList) {
        this.modelTestStatsList = modelTestStatsList;
    }

    public List<ModelTestStats> getModelTestStatsList() {
        return modelTestStatsList;
    }

    /**
     * Same first-match scan as getDataGroup, over modelTestStatsList.
     */
    public ModelTestStats getModelTestStatsTyDescription(String description) {
        for (ModelTestStats stats : modelTestStatsList) {
            if (stats.getDescription().equals(description)) {
                return stats;
            }
        }
        return null;
    }

    /**
     * Looks up a statistic taken from the statistic list.
     * @param name statistic name
     * @return the value, or null if the statistic was not given
     */
    public Double getStatistic(StatisticName name) {
        return stats.get(name);
    }

    /**
     * Searches the list stored by setMultivariteDataList and returns the first description match,
     * or null.
     */
    public MultivariateData getMultivariateData(String description) {
        for (MultivariateData multivariateData : multiData) {
            if (multivariateData.getDescription().equals(description)) {
                return multivariateData;
            }
        }
        return null;
    }

    /**
     * Searches univariateDataList and returns the first element whose description equals the
     * argument.
     */
    public UnivariateData getUnivariateData(String description) {
        for (UnivariateData univariateData : univariateDataList) {
            if (univariateData.getDescription().equals(description)) {
                return univariateData;
            }
        }
        return null;
    }
}
