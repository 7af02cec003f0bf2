/*
 * Combines the dropped-feature bit sets of merged FSReducerResult instances into one final set by
 * vote. A feature is dropped when the share of reducers that dropped it exceeds the minimum
 * frequency setting. init must precede merge, which writes the variable indexes into the settings.
 * The index getters need both the final set from finish and those settings. Only the final set and
 * the case count are serialized.
 */
package com.qualara.ac.cluster.twostep.mapreduce;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.settings.SettingParser;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FSFinalizerResult implements MapReduceResult, Finishable {

    private static final long      serialVersionUID = 6259459812271027438L;
    private transient TwoStepSettings settings;
    private transient VarList varList;

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * One bit set per merged reducer, in merge order. Bit positions cover the continuous variables
     * first, then the categorical ones, as the index getters read them.
     */
    private List<CCBitSet> feaDro = new ArrayList<CCBitSet>();
    private CCBitSet finalFeatureDroped = null;
    
//  Just for output
    private transient int nMerged;

    private long nCases = 0;
    
    public FSFinalizerResult() {

    }


    @Override
    public void init(Parameters parameters, VarList varList, DataInput sharedData) {
        this.varList = varList;
        if (this.varList == null && sharedData != null) {
            this.varList = ACSerializationUtils.readObjectDirect(VarList.class, sharedData);
        }
        SettingParser parser = new SettingParser(this.varList, parameters);
        this.settings = parser.parse();
    }

    @Override
    public void merge(MapReduceResult result) {
        FSReducerResult r = (FSReducerResult)result;
//         merge the dropped-feature sets of each reducer
        if(feaDro != null){
            feaDro.addAll(r.getFeaDro());
        }
        nCases += r.getnCases();
        // Each merge overwrites the settings' indexes, so the last merged reducer's indexes are
        // the ones kept.
        settings.setContVarIndex(r.getContVarIndex());
        settings.setCatVarIndex(r.getCatVarIndex());
        
        nMerged++;
    }
    
    @Override
    public int getNMerged(){
            return nMerged;
    }

    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeCCBitSet(finalFeatureDroped, dataOutput);
        dataOutput.writeLong(this.nCases);
    }


    public Object readObject(DataInput dataInput) throws IOException {
        this.finalFeatureDroped = ACSerializationUtils.readCCBitSet(dataInput);
        this.nCases = dataInput.readLong();
        return this;
    }

    @Override
    public boolean finish() {
//       check the feature dropped, do the logic, get the final feature dropped
        if(feaDro.size() != 0){
            if(feaDro.get(0).size() != 0){
                if(finalFeatureDroped == null){
                    finalFeatureDroped = new CCBitSet(feaDro.get(0).size());
                }
            }else{
                finalFeatureDroped = new CCBitSet();
                return true;
            }
        }else{
            finalFeatureDroped = new CCBitSet();
            return true;
        }
        
        int mergedRedNum = feaDro.size();
        double stdMinFreq = settings.getMinFrequency();
        for(int i=0; i<finalFeatureDroped.size(); ++i){
            int tmpDropNum = 0;
            for(CCBitSet oneFeaDrop : feaDro){
                if(oneFeaDrop.get(i)){
                    tmpDropNum++;
                }
            }
            // Strictly greater than the threshold. For example, 3 of 4 reducers gives 0.75, which
            // exceeds 0.5, so the bit is set; a share equal to the threshold does not drop the
            // feature.
            if((Double.valueOf(tmpDropNum)/(Double.valueOf(mergedRedNum))) > stdMinFreq){
                finalFeatureDroped.set(i);
            }
        }
        
        return true;
    }
    
    public CCBitSet getFinalFeatureDroped(){
        return finalFeatureDroped;
    }
    
    public int[] getContVarIndex(){
        int[] contVarOrigin = settings.getContVarIndex();
        int contNum = contVarOrigin.length;
        // The result of inRangeS over the continuous bit range is taken as the dropped count and
        // sizes the output as one slot per kept variable.
        int contDropNum = contNum>0 ? this.finalFeatureDroped.inRangeS(0, contNum) : 0;
        if(contDropNum < 0){
            contDropNum = 0;
        }
        int leftContNum = contNum - contDropNum;
        int[] contVar = new int[leftContNum];
        int contVarInd = 0;
        // Bit i matches the i-th continuous index. For example, indexes {3,5,8} with bit 1 set
        // give {3,8}.
        for(int i=0; i<contNum; ++i){
            if(false == this.finalFeatureDroped.get(i)){
                contVar[contVarInd++] = contVarOrigin[i];
            }
        }
        
        return contVar;
    }
    
    public int[] getCatVarIndex(){
        int contNum = settings.getContVarIndex().length;
        int[] catVarOrigin = settings.getCatVarIndex();
        int catNum = catVarOrigin.length;
        int catDropNum = catNum>0 ? this.finalFeatureDroped.inRangeS(contNum, contNum + catNum) : 0;
        if(catDropNum < 0){
            catDropNum = 0;
        }
        
        int leftCatNum = catNum - catDropNum;
        int[] catVar = new int[leftCatNum];
        int catVarInd = 0;
        for(int i=0; i<catNum; ++i){
            // Categorical bits start at contNum. For example, with contNum=3 and categorical
            // indexes {2,4}, a set bit 4 leaves {2}.
            if(false == this.finalFeatureDroped.get(contNum+i)){
                catVar[catVarInd++] = catVarOrigin[i];
            }
        }
        return catVar;
    }

    public long getnCases() {
        return nCases;
    }
}
