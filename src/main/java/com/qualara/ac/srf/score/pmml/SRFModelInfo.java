/*
 * Holds what parseModelInfo collects in one pass over a PMML document: the partial model built by
 * the translator and the count of all Segment elements in its Segmentation, both set by the
 * translator through the setters.
 */
package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.acpmml.model.miningmodel.MiningModel;

public class SRFModelInfo {
    
    public String copyright(){
        return "Copyright Example Vendor 2011";
    }
    
    protected MiningModel partialModel;
    protected int nSegment;
    
    public MiningModel getPartialModel() {
        return partialModel;
    }
    public void setPartialModel(MiningModel partialModel) {
        this.partialModel = partialModel;
    }
    public int getnSegment() {
        return nSegment;
    }
    public void setnSegment(int nSegment) {
        this.nSegment = nSegment;
    }
    
    @Override
    public String toString(){
        return "SRFModelInfo [partialModel=" + partialModel + ", nSegment="
                + nSegment + "]";
    }
}
