package com.qualara.ac.paramdistfit.model;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.modeltests.ModelTestStats;
import com.qualara.ac.paramdistfit.mr.PDFReduceResult;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the distribution fitting found, for the exporters: the result of each group (the fit of
 * data held by one reducer, or, for big data, the fits run over the data in passes), the group
 * comparisons and the number of groups with a model.
 */
public class PDFOutputStats {

    private final PDFSettings settings;
    private final VarList varList;
    private Map<Integer, PDFReduceResult> groupDistributions = new TreeMap<Integer, PDFReduceResult>();
    private Map<Integer, PDFGroupResult> groupBigDataResults = new TreeMap<Integer, PDFGroupResult>();
    private List<PDFGroupComparisonStats> groupComparisonStats = null;
    private ModelTestStats testStats = null;
    private Map<Integer, ArrayList<DataVal>> index2Group = null;
    private int nGoodModels = 0;
    private boolean bigData = false;

    public PDFOutputStats(PDFSettings settings, VarList varList) {
        this.settings = settings;
        this.varList = varList;
    }

    public PDFSettings getSettings() {
        return settings;
    }

    public VarList getVarList() {
        return varList;
    }

    /**
     * The result of each group, keyed by group index (-1 without groups).
     */
    public Map<Integer, PDFReduceResult> getGroupDistributions() {
        return groupDistributions;
    }

    /**
     * The fits of big data, keyed by the index of their optimizer.
     */
    public Map<Integer, PDFGroupResult> getGroupBigDataResults() {
        return groupBigDataResults;
    }

    public List<PDFGroupComparisonStats> getGroupComparisonStats() {
        return groupComparisonStats;
    }

    public void setGroupComparisonStats(List<PDFGroupComparisonStats> groupComparisonStats) {
        this.groupComparisonStats = groupComparisonStats;
    }

    public ModelTestStats getTestStats() {
        return testStats;
    }

    public void setTestStats(ModelTestStats testStats) {
        this.testStats = testStats;
    }

    public Map<Integer, ArrayList<DataVal>> getIndex2Group() {
        return index2Group;
    }

    public void setIndex2Group(Map<Integer, ArrayList<DataVal>> index2Group) {
        this.index2Group = index2Group;
    }

    public int getnGoodModels() {
        return nGoodModels;
    }

    public void setnGoodModels(int nGoodModels) {
        this.nGoodModels = nGoodModels;
    }

    public boolean isBigData() {
        return bigData;
    }

    public void setBigData(boolean bigData) {
        this.bigData = bigData;
    }
}
