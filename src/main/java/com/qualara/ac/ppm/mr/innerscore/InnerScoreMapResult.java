/*
 * Maps each record at a known location to one tuple keyed by location index and then time. The
 * tuple carries the target value predicted by the fitted autoregressive regression and the
 * observed target. The shared data read at init is the covariance-estimation share data, and the
 * autoregressive share data (locations, design matrix, beta) is taken from it. The base
 * updateResult calls clearResult before each record, so getResult holds at most the one tuple of
 * the last record.
 */
package com.qualara.ac.ppm.mr.innerscore;

import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.STCompUtils;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveMapResult;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovMapShareData;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class InnerScoreMapResult extends AutoRegresiveMapResult {
    
    private static final Logger log = Logger.getLogger(InnerScoreMapResult.class);
    
    protected EstimateCovMapShareData fitShareData;
    
    @Override
    protected void setShareData() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("set data for InnerScoreMapResult");
        }
        
        // This replaces the parent's read, so sharedData must hold an EstimateCovMapShareData.
        // autoRegShareData has to be set here because the parent's init checks it right after this
        // call to size its design arrays.
        fitShareData = PPMUtils.readObject(EstimateCovMapShareData.class, sharedData);
        autoRegShareData = fitShareData.getAutoRegresiveShareData();
    }
    
    @Override
    public void updateResult(final double [] record,
                             final STPoint pt, 
                             final double time
                            ) {
        // A point not found among the shared locations gives a negative index, and the record is
        // dropped without output.
        int locationIndex = autoRegShareData.getStLocations().searchLocationIndex(pt);
        
        if(locationIndex < 0)
            return;
        
        List<DataVal> listSort1 = new ArrayList<DataVal>();
        listSort1.add(new IntVal(locationIndex));
        List<DataVal> listSort2 = new ArrayList<DataVal>();
        listSort2.add(new RealVal(time));
        List<RealVal> realValueList = new ArrayList<RealVal>();
        generateRealVarList(record, realValueList);
        
        result.add(new MultiSortRecord(listSort1, listSort2, realValueList, null)); // one tuple per location index and record
    }

    @Override
    public List<MultiSortRecord> getResult() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("get InnerSocreMapResult");
        }
        return result;
    }
    
    /**
     * Adds the predicted and the observed target value, or two nulls if the record has a missing value.
     */
    protected void generateRealVarList(final double[] record,
                                       List<RealVal> realVarList) {
        // Any missing target or predictor yields two nulls, which keeps every tuple at two values
        // so the reducer can read it the same way.
        if(PPMUtils.hasMissingValue(record, indexesOfTargetAndPredictors)) {
            realVarList.add(RealVal.makeNull());
            realVarList.add(RealVal.makeNull());
        } else {
            LiteDesignMatrix dM = fitShareData.getAutoRegresiveShareData().getDesignMatrix();
            int numEff = dM.getNEffects();
            // These buffers are allocated fresh for each record and sized to the number of
            // effects; they receive the sparse expansion of the record as a design-matrix row.
            int [] vIndices = new int[numEff];
            double [] vValues = new double[numEff];
            
            dM.expandRowX(record, vIndices, vValues);
            double preY = STCompUtils.predictTarget(vIndices, vValues, fitShareData.getAutoRegresiveShareData().getBeta());
            realVarList.add(new RealVal(preY));
            
            // The observed target is read from the last entry of indexesOfTargetAndPredictors, so
            // this relies on that array ending with the target field. The value was already
            // transformed by the base class, e.g. a count of 20 over an area of 4 arrives here as
            // log 5.
            double initY = record[indexesOfTargetAndPredictors[indexesOfTargetAndPredictors.length - 1]];
            realVarList.add(new RealVal(initY));
        }
    }

	/**
	 * The records of a job mapped record by record (see OutRecordChannelFactory) are those of the
	 * last record only.
	 */
	@Override
	public void clearResult() {
		result.clear();
	}
}
