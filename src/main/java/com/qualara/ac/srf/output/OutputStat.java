/*
 * Pairs the run's SRFInfo with the list of trained RFTree models so both reach the exporter
 * together; the exporter reads statistics from the first and writes one PMML segment per tree from
 * the second.
 */
package com.qualara.ac.srf.output;

import com.qualara.ac.srf.base.SRFInfo;
import com.qualara.ac.srf.tree.RFTree;

import java.util.List;

public class OutputStat {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private SRFInfo srfInfo;
    private List<RFTree> srfModels;

    public OutputStat(SRFInfo srfInfo, List<RFTree> srfModels) {
        this.srfInfo = srfInfo;
        this.srfModels = srfModels;
    }

    public SRFInfo getSrfInfo() {
        return srfInfo;
    }

    public void setSrfInfo(SRFInfo srfInfo) {
        this.srfInfo = srfInfo;
    }

    public List<RFTree> getSrfModels() {
        return srfModels;
    }

    public void setSrfModels(List<RFTree> srfModels) {
        this.srfModels = srfModels;
    }

}
