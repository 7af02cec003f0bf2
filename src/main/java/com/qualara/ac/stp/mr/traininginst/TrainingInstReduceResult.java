/*
 * Builds one training-instance matrix per time index on the reduce side. init reads arLag and a
 * TrainingInstRedShareData from the shared stream. Each mergeResult call feeds one sorted record
 * into a RefitRegRedMatrixes accumulator, and once that reports a complete time index,
 * computeTrainingInst turns it into rows of time, coordinates, transformed predictors and Z,
 * stored in a TrainingInstRedResult. getReduceResult and finish release the working state, so init
 * comes first and no merge may follow them.
 */
package com.qualara.ac.stp.mr.traininginst;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.refitregressionmodel.RefitRegRedMatrixes;
import com.qualara.ac.stp.mr.results.StpReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseRectColOrderMatrix;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TrainingInstReduceResult extends StpReduceResult implements Finishable{
    private static final Logger log = Logger.getLogger(TrainingInstReduceResult.class);

    private TrainingInstRedResult reducerResult = null;
    /**
     * Built on the first record of a time index; every return path of computeTrainingInst sets it
     * back to null, so the next record starts a fresh accumulator.
     */
    private transient RefitRegRedMatrixes matrix = null; 
    private transient DenseRectMatrix trainingInst = null;
    private transient TrainingInstRedShareData shareData = new TrainingInstRedShareData();
    /**
     * Read from the arLag parameter in init; in this class it is only exposed through its getter
     * and setter.
     */
    private transient int maxTimeLag = 0;
    private transient int realValueSize = 0;
    private transient double[] designRowValues = null;

    public TrainingInstReduceResult() {
    }
    @Override
    public void init(Parameters parameters, DataInput sharedData) {
        super.init(parameters, sharedData);
        ParamParser parser = ParamParser.getParser(this.parameters);
        this.maxTimeLag =parser.getInt("arLag");
        
        try {
            // The stream must hold a TrainingInstRedShareData as its writeObject wrote it; a read
            // failure stops initialization with an IllegalStateException.
            this.shareData.readObject(sharedData);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read shared data", e);
        }
        // One value per factor and covariate plus one for Z, for example 2 factors and 3
        // covariates give 6 values per record.
        this.realValueSize = shareData.getMatDesign().getFactors().size() + shareData.getMatDesign().getCovariates().size() + 1; //add one, since it is Z column
        // Scratch row handed to every update call, sized to the design's parameter count plus Z.
        this.designRowValues = new double[shareData.getMatDesign().getNParameters()+1]; //add one, since it is Z column
        this.reducerResult = new TrainingInstRedResult();
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("init RefitRegressionModelReduceResult");
        }
    }

    @Override
    public void mergeResult(Record record) {
        MultiSortRecord multiRecord = MultiSortRecord.readMultiSortRecord(1, 2, realValueSize, record, null);
        // Secondary field 0 carries the time index as a real value and field 1 the location index
        // as an integer; both are cast to int.
        int timeIndex = (int) ((RealVal) multiRecord.getSecondarySortingFields().get(0)).getVal();
        int locIndex = (int) ((IntVal) multiRecord.getSecondarySortingFields().get(1)).getVal();
        double[] realValue = new double[multiRecord.getRealValueList().size()];
        for(int i=0;i<realValue.length;i++) {
            realValue[i] = multiRecord.getRealValueList().get(i).getVal();
        }
        if (matrix == null) {
            matrix =  new RefitRegRedMatrixes(shareData);
        }
        matrix.update(timeIndex, locIndex, realValue, designRowValues, shareData.getMatDesign(), shareData.getRecordsQ());
        // The instance is computed only once update reports the time index complete; if computing
        // fails, nothing is stored for that time index.
        if (matrix.updateFinished() && computeTrainingInst(shareData.getMatHInvTransHInv(), timeIndex, 
                shareData.getStLocations(), shareData.getBetaArray())) {
            reducerResult.getMatrixes().put(timeIndex, trainingInst);
        }
    }

    public boolean computeTrainingInst(DenseSymMatrix matHInvTransHInv, int curTimeIndex, 
            STLocations locations, double[] fullBeta) {
        int nD = matrix.getMatX().getNCols();
        int nq = matrix.getMatI().getNCols();
        int nRows = matrix.getMatX().getNRows();
        int nDimension = locations.getDimension();
        // One time column, the coordinates, nD predictor columns and Z, for example 2-D locations
        // with nD 3 give 7 columns: 0 time, 1–2 coordinates, 3–5 predictors, 6 Z.
        int nColsInst = nDimension+nD+2;
        // The symmetric matrix must have one column per accumulated row; otherwise the accumulator
        // is dropped and this time index gets no instance.
        if (matHInvTransHInv.getNCols() != nRows) {
            matrix = null;
            return false;
        }
        DenseRectMatrix matX = matrix.getMatX();
        DenseRectMatrix matI = matrix.getMatI();
        DenseRectMatrix matY = matrix.getMatY();
        DenseRectMatrix finalX = new DenseRectMatrix(nRows, nD);
        DenseRectColOrderMatrix mat4STP = new DenseRectColOrderMatrix(matX);
        // computeSR fills finalX from matX and matHInvTransHInv; a false return drops this time
        // index.
        if (!mat4STP.computeSR(matHInvTransHInv, finalX)) {
            matrix = null;
            return false;
        }
        mat4STP = null;
        this.trainingInst = new DenseRectMatrix(nRows, nColsInst);
        for(int m=0;m<nRows;m++) {
            trainingInst.setElem(m, 0, curTimeIndex);
            // Row m takes location m, so accumulated rows must follow the order of the shared
            // locations.
            STPoint pnt = locations.getLocation(m);
            for(int n=0; n<nDimension; n++) {
                trainingInst.setElem(m, n+1, pnt.getCoordinate(n));
            }
            //For xi
            for(int k=0; k<finalX.getNCols(); k++) {
                trainingInst.setElem(m, nDimension+1+k, finalX.getElem(m, k));
            }
        }
        finalX= null;
        DenseRectMatrix fullX = new DenseRectMatrix(nRows, nD+nq);
        double[] tempZ = new double[nRows];
        //Get X * beta
        for (int nRowX = 0; nRowX < nRows; nRowX++) {
            for (int nColX = 0 ; nColX < nD ; nColX++) {
                fullX.setElem(nRowX, nColX, matX.getElem(nRowX, nColX));
            }
            for (int nColX = nD ; nColX < nD + nq ; nColX++) {
                fullX.setElem(nRowX, nColX, matI.getElem(nRowX, nColX - nD));
            }
        }
        matrix = null;
        // computeRV gives X times fullBeta as one value per row, replacing the array allocated
        // above.
        tempZ = fullX.computeRV(fullBeta);
        fullX = null;
        
        for (int n = 0; n < tempZ.length; n++) {
            // Residual Y minus X times beta, read from Y's backing array by row index.
            tempZ[n] = matY.getMatrix()[n] - tempZ[n];
        }

        double[] finalZ = new double[nRows];
        // On failure the Z column is never written and the caller stores nothing for this time
        // index.
        if (!matHInvTransHInv.computeSV(tempZ, finalZ)) {
            return false;
        }
        tempZ = null;
        //For z
        for(int m=0;m<nRows;m++) {
            trainingInst.setElem(m, nColsInst-1, finalZ[m]);
        }
        finalZ = null;
        return true;
    }
    @Override
    public ACSerializable getReduceResult() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("get RefitRegressionModelReduceResult");
        }
        // With shareData released, mergeResult cannot run after this; the accumulated map is
        // returned as it stands.
        matrix = null;
        shareData = null;
        designRowValues = null;
        return reducerResult;
    }
    public int getMaxTimeLag() {
        return maxTimeLag;
    }
    public void setMaxTimeLag(int maxTimeLag) {
        this.maxTimeLag = maxTimeLag;
    }
    @Override
    public boolean finish() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("finish()");
        }
        this.matrix = null;
        shareData = null;
        designRowValues = null;
        return false;
    }
}
