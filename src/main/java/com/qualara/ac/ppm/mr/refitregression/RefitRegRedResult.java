/*
 * Holds one reducer's regression output: a ProvMeansState of accumulated statistics, a map from
 * time index to RefitRegRedMatrixes, and the largest and smallest target value seen. writeObject
 * stores the fields in a fixed order and readObject reads them back in that same order. merge
 * folds another result into this one. Coefficients are estimated on the first getBeta or
 * getFullBeta call and cached together with the redundancy sets and ryyAndVy.
 */
package com.qualara.ac.ppm.mr.refitregression;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RefitRegRedResult implements ACSerializable, Mergeable<RefitRegRedResult> {
    
    private static final long serialVersionUID = 1273747191411423080L;

    private ProvMeansState provMeansState = null;
    
    private Map<Integer, RefitRegRedMatrixes> matrixes = new HashMap<Integer, RefitRegRedMatrixes>();
    
    /**
     * Cached coefficients, not serialized; null until a beta getter runs PPMUtils.estimate.
     */
    private transient double[] fullBeta = null;
    private transient List<CCBitSet> redun = null;
    /**
     * Two values filled by PPMUtils.estimate; stays null until getBeta or getFullBeta has run.
     */
    double[] ryyAndVy = null;
    private double yMax = 0;
    private double yMin = 0;
    
    private transient int nMerged = 0;
    
    public RefitRegRedResult(ProvMeansState provMeans){
        this.provMeansState = provMeans;
    }
    
    public RefitRegRedResult(){
        
    }
    
    public ProvMeansState getProvMeanState(){
        return provMeansState;
    }
    
    public void setProvMeans(ProvMeansState provMeans){
        this.provMeansState = provMeans;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Stream order is prov means, entry count, then each key followed by its matrices, then
        // yMax and yMin; readObject depends on this exact order.
        provMeansState.writeObject(dataOutput);
        dataOutput.writeInt(this.getMatrixes().size());
        Iterator<Map.Entry<Integer, RefitRegRedMatrixes>> iter = matrixes.entrySet().iterator();  
        while(iter.hasNext()){  
              Map.Entry<Integer, RefitRegRedMatrixes> cur = iter.next();
              dataOutput.writeInt(cur.getKey());
              cur.getValue().writeObject(dataOutput);
        }
        dataOutput.writeDouble(yMax);
        dataOutput.writeDouble(yMin);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        provMeansState = new ProvMeansState();
        provMeansState.readObject(dataInput);
        int validSize = dataInput.readInt();
        for(int i=0;i<validSize;i++){
            Integer timeIndex = dataInput.readInt();
            RefitRegRedMatrixes val = new RefitRegRedMatrixes();
            val.readObject(dataInput);
            matrixes.put(timeIndex, val);
        }
        yMax = dataInput.readDouble();
        yMin = dataInput.readDouble();
        return this;
    }

    @Override
    public void merge(RefitRegRedResult result) {
        // Statistics are combined, while a matrix entry from the other result replaces any entry
        // with the same time index, because put overwrites.
        provMeansState.merge(result.getProvMeanState());
        if(result.getMatrixes().size() > 0){
            for(Integer key:result.getMatrixes().keySet()){
                matrixes.put(key, result.getMatrixes().get(key));
            }
        }
        // Keeps the wider range: the larger maximum and the smaller minimum of the two results.
        if(this.yMax < result.getyMax()){
            this.yMax = result.getyMax();
        }
        if(this.yMin > result.getyMin()){
            this.yMin = result.getyMin();
        }
        // Counts merges into this instance only; the finalizer logs this value.
        nMerged++;
    }
    
    @Override
    public int getNMerged() {
        return nMerged;
    }
    
    public Map<Integer, RefitRegRedMatrixes> getMatrixes(){
        return this.matrixes;
    }
    
    public void setMatrixes(Map<Integer, RefitRegRedMatrixes> matrixes){
        this.matrixes = matrixes;
    }
    
    /**
     * Returns a copy, so callers cannot alter the cache; Arrays.copyOf cuts to size or pads with
     * zeros, e.g. five coefficients and size 3 give the first three.
     */
    public double[] getBeta(int size){
        if(fullBeta == null){
            redun = new ArrayList<CCBitSet>();
            ryyAndVy = new double[2];
            fullBeta = PPMUtils.estimate(provMeansState.getProvMeans(), redun, ryyAndVy);
        }
        return Arrays.copyOf(fullBeta, size);
    }
    
    public double[] getFullBeta(){
        if(fullBeta == null){
            redun = new ArrayList<CCBitSet>();
            ryyAndVy = new double[2];
            fullBeta = PPMUtils.estimate(provMeansState.getProvMeans(), redun, ryyAndVy);
        }
        return Arrays.copyOf(fullBeta, fullBeta.length);
    }
    
    /**
     * Valid only after getBeta or getFullBeta, since redun is created there; returns the first
     * redundancy set, or null when estimate added none.
     */
    public CCBitSet getRedun(){
        if(redun.size() > 0){
            return redun.get(0);
        }else{
            return null;
        }
    }
    
    public double[] getRyyAndVy(){
        return ryyAndVy;
    }
    
    public double getyMax(){
        return this.yMax;
    }
    
    public void setyMax(double yMax){
        this.yMax = yMax;
    }
    
    public double getyMin(){
        return this.yMin;
    }
    
    public void setyMin(double yMin){
        this.yMin = yMin;
    }
}
