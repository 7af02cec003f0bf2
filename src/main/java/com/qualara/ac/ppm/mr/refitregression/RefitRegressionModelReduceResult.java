package com.qualara.ac.ppm.mr.refitregression;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmath.accumstats.ProvMeans;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.ppm.mr.results.PPMReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RefitRegressionModelReduceResult extends PPMReduceResult implements Finishable {
    
    private static final Logger log = Logger.getLogger(RefitRegressionModelReduceResult.class);
    private transient Map<Integer, RefitRegRedMatrixes> matrixes = new HashMap<Integer, RefitRegRedMatrixes>();
    private RefitRegRedResult reducerResult = null;
    private transient RefitRegressionModelRedShareData shareData = new RefitRegressionModelRedShareData();
    /**
     * Number of lagged time points, read from the arLag parameter; it also sets how many alpha
     * values are applied.
     */
    private transient int maxTimeLag = 0;
    //Number of factors + Number of covariates + dependent variable
    private transient int realValueSize = 0;
    /**
     * Oldest time index still in the window; offsets are measured from it.
     */
    private transient int minTimeIndex = Integer.MAX_VALUE;
    /**
     * Start at opposite extremes so the first dependent value sets both bounds.
     */
    private transient double yMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE;
    
    /**
     * Scratch matrices reused for every completed time point, so stored matrices stay unchanged.
     */
    private RefitRegRedMatrixes matrixCur = null;
    private transient double[] designRowValues = null;
    private transient double[] tempProvRecord = null;
    /**
     * The matrixes.size() check in mergeResult keeps this start value from clearing anything on
     * the first record.
     */
    private transient int curRedKey = Integer.MAX_VALUE;
    @Override
    public void init(Parameters parameters, DataInput sharedData) {
        super.init(parameters, sharedData);
        ParamParser parser = ParamParser.getParser(parameters);
        this.maxTimeLag = parser.getInt("arLag");
        // init cannot throw a checked exception, so a read failure is rethrown unchecked.
        try{
            shareData.readObject(sharedData);
        }catch(IOException e){
            throw new RuntimeException("Failed to read shared data", e);
        }
        this.realValueSize = shareData.getMatDesign().getFactors().size()+
                             shareData.getMatDesign().getCovariates().size()+1;
        this.reducerResult = new RefitRegRedResult();
        // Statistics width is design parameters plus recordsQ size plus one, e.g. 4 parameters and
        // 3 gives 8; tempProvRecord below must match it.
        this.reducerResult.setProvMeans(new ProvMeansState(new ProvMeans(shareData.getMatDesign().getNParameters()+
                shareData.getRecordsQ().calculateSize()+1, false)));
        
        this.matrixCur = new RefitRegRedMatrixes(shareData);
        this.designRowValues = new double[shareData.getMatDesign().getNParameters()+1];
        this.tempProvRecord = new double[shareData.getMatDesign().getNParameters()+shareData.getRecordsQ().calculateSize()+1];
        log.debug("init RefitRegressionModelReduceResult");
    }

    @Override
    public void mergeResult(Record record) {
        // One sorting field (reducer key), two secondary fields (time, location) and realValueSize
        // real values.
        MultiSortRecord multiRecord = MultiSortRecord.readMultiSortRecord(1, 2, realValueSize, record, null);
        long redKey = ((IntVal) multiRecord.getSortingFields().get(0)).getVal();
        int timeIndex = (int) ((RealVal) multiRecord.getSecondarySortingFields().get(0)).getVal();
        int locIndex = (int) ((IntVal) multiRecord.getSecondarySortingFields().get(1)).getVal();

        // A new reducer key starts a new series: the window is dropped and its start reset to this
        // record's time.
        if(curRedKey != redKey && matrixes.size() > 0){
            log.debug("curRedKey:"+curRedKey+" |redKey:"+redKey);
            matrixes.clear();
            this.minTimeIndex = timeIndex;
        }
        curRedKey = (int)redKey;
        
        double[] realValue = new double[multiRecord.getRealValueList().size()];
        for(int i = 0; i < realValue.length; i++){
            realValue[i] = multiRecord.getRealValueList().get(i).getVal();
       	}
        // The last real value is the dependent variable; only it feeds the y range.
        if(realValue[realValue.length-1] > yMax ){
            yMax = realValue[realValue.length-1];
        }
        if(realValue[realValue.length-1] < yMin ){
            yMin = realValue[realValue.length-1];
        }
        
        // Matrices for a time index are created on first use, and an earlier time lowers the
        // window start.
        if(this.matrixes.get(timeIndex) == null){
            this.matrixes.put(timeIndex, new RefitRegRedMatrixes(shareData));
            if(timeIndex < minTimeIndex){
                this.minTimeIndex = timeIndex;
            }
        }
        this.matrixes.get(timeIndex).update(timeIndex, locIndex, realValue,designRowValues,
                                    shareData.getMatDesign(),shareData.getRecordsQ());
        // Nothing is computed until the matrices for this time index report their update finished.
        if(this.matrixes.get(timeIndex).updateFinished()){
            log.debug("Job5 reducer key:"+redKey+" | time index:"+timeIndex+" update finished");
            Runtime rt = Runtime.getRuntime();
            log.debug("-Before computing:");
            log.debug("---Max Memory  = "+rt.maxMemory());
            log.debug("---Total Memory= "+rt.totalMemory());
            log.debug("---Free Memory = "+rt.freeMemory());
            // Offset from the window start; with minTimeIndex 10 and arLag 2, times 10 and 11 only
            // fill the window and time 12 is the first processed.
            int curInd = timeIndex - this.minTimeIndex;
            if(curInd >= this.maxTimeLag){
                double[] curXTemp = null;
                double[] preXTemp = null;
                double[] curITemp = null;
                double[] preITemp = null;
                double[] curYTemp = null;
                double[] preYTemp = null;
                double alpha = 0;
                
                // Copy first, because the stored matrices are still needed as lags for later time
                // points.
                matrixes.get(timeIndex).getMatX().copyTo(matrixCur.getMatX());
                matrixes.get(timeIndex).getMatI().copyTo(matrixCur.getMatI());
                matrixes.get(timeIndex).getMatY().copyTo(matrixCur.getMatY());
                curXTemp = matrixCur.getMatX().getMatrix();
                curITemp = matrixCur.getMatI().getMatrix();
                curYTemp = matrixCur.getMatY().getMatrix();
                // For lag i+1, each element becomes cur minus alpha[i] times the earlier value;
                // the matrices for every time from timeIndex-1 down to timeIndex-arLag must be
                // present.
                for(int i=0;i<this.maxTimeLag;i++){
                    alpha = this.shareData.getAlphaArray()[i];
                    log.debug("compute X I Y start");
                    preXTemp = matrixes.get(timeIndex-(i+1)).getMatX().getMatrix();
                    for(int j=0;j<curXTemp.length;j++){
                        curXTemp[j] -= alpha*preXTemp[j];
                    }
                    preITemp = matrixes.get(timeIndex-(i+1)).getMatI().getMatrix();
                    for(int j=0;j<curITemp.length;j++){
                        curITemp[j] -= alpha*preITemp[j];
                    }
                    preYTemp = matrixes.get(timeIndex-(i+1)).getMatY().getMatrix();
                    for(int j=0;j<curYTemp.length;j++){
                        curYTemp[j] -= alpha*preYTemp[j];
                    }
                    log.debug("compute X I Y end");
                }
                log.debug("-Before remove:");
                log.debug("---Max Memory  = "+rt.maxMemory());
                log.debug("---Total Memory= "+rt.totalMemory());
                log.debug("---Free Memory = "+rt.freeMemory());
                // Drops the oldest time point and moves the start forward: after time 12, entry 10
                // is removed and minTimeIndex becomes 11.
                this.matrixes.remove(this.minTimeIndex);
                
                this.minTimeIndex++;
                log.debug("-Before HInv:");
                log.debug("---Max Memory  = "+rt.maxMemory());
                log.debug("---Total Memory= "+rt.totalMemory());
                log.debug("---Free Memory = "+rt.freeMemory());
                matrixCur.multiplyMatHORMatHInvHighSpeed(shareData.getMatHInv());
                log.debug("-After HInv:");
                log.debug("---Max Memory  = "+rt.maxMemory());
                log.debug("---Total Memory= "+rt.totalMemory());
                log.debug("---Free Memory = "+rt.freeMemory());
                log.debug("getProvMeans start");
                // Statistics of the transformed matrices are added to this reducer's accumulated
                // result.
                reducerResult.getProvMeanState().merge(matrixCur.getProvMeans(tempProvRecord));
            }
        }
    }

    @Override
    public ACSerializable getReduceResult() {
        log.debug("get RefitRegressionModelReduceResult");
        // Releases working state, so mergeResult cannot be called after this; the y range is
        // copied into the result before returning it.
        this.matrixes = null;
        this.shareData = null;
        this.designRowValues = null;
        this.tempProvRecord = null;
        this.reducerResult.setyMax(yMax);
        this.reducerResult.setyMin(yMin);
        return reducerResult;
    }

    /**
     * @return the maxTimeLag
     */
    public int getMaxTimeLag() {
        return maxTimeLag;
    }

    /**
     * @param maxTimeLag the maxTimeLag to set
     */
    public void setMaxTimeLag(int maxTimeLag) {
        this.maxTimeLag = maxTimeLag;
    }

    /* (non-Javadoc)
     * @see com.qualara.ac.acstem.mr.Finishable#finish()
     */
    @Override
    public boolean finish() {
        // Releases the working state, logs the sizes of the result's matrices and statistics and
        // the memory use, and copies the y range into the result.
        log.debug("finish()");
        log.debug("********************************************************");
        this.matrixes = null;
        this.shareData = null;
        this.matrixCur = null;
        this.designRowValues = null;
        this.tempProvRecord = null;
        
        int resMatSize = this.reducerResult.getMatrixes().size();
        log.debug("Map< Integer, RefitRegRedMatrixes > size: "+resMatSize);
        for (Map.Entry<Integer, RefitRegRedMatrixes> ent : reducerResult.getMatrixes().entrySet()) {
            log.debug("RefitRegRedMatrixes:"+ent.getKey());
            log.debug("----matX row="+ent.getValue().getMatX().getNRows()+"|matX col="+ent.getValue().getMatX().getNCols());
            log.debug("----matY row="+ent.getValue().getMatY().getNRows()+"|matY col="+ent.getValue().getMatY().getNCols());
            log.debug("----matI row="+ent.getValue().getMatI().getNRows()+"|matI col="+ent.getValue().getMatI().getNCols());
        }
        if(reducerResult.getProvMeanState().getProvMeans().getMeans() != null){
            log.debug("reducerResult ProvMeans meansArray size:"+reducerResult.getProvMeanState().getProvMeans().getMeans().length);
        }
        if(reducerResult.getProvMeanState().getProvMeans().getXProds() != null){
            log.debug("reducerResult ProvMeans XProds(SymMat) row:"+reducerResult.getProvMeanState().getProvMeans().getXProds().getNRows());
        }
        this.reducerResult.setyMax(yMax);
        this.reducerResult.setyMin(yMin);
        Runtime rt = Runtime.getRuntime();
        log.debug("-Finish() Memory Info:");
        log.debug("---Max Memory  = "+rt.maxMemory());
        log.debug("---Total Memory= "+rt.totalMemory());
        log.debug("---Free Memory = "+rt.freeMemory());
        return false;
    }

}
