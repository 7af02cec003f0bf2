package com.qualara.ac.ppm.mr.estimatecovariance;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.ppm.base.PPMSpatialCovar;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds accumulated S (sums of residual products) and T (pair counts) as packed symmetric
 * matrices, plus the perfect-fit flag.
 */
public class EstimateCovRedResult implements ACSerializable, Mergeable<EstimateCovRedResult> {

    private static final long serialVersionUID = 5877659012577483615L;

    /**
     * Logger
     */
    private final static Logger log = Logger.getLogger(EstimateCovRedResult.class);

    // Accumulated S and T; according to the algorithm formula
    private DenseSymMatrix sMatrix = null;

    private DenseSymMatrix tMatrix = null;

    private boolean arPerfectFit = true;

    // Number of results that were merged into this object
    private transient int nMerged = 0;

    public EstimateCovRedResult() {
        // nothing to do.
    }

    public EstimateCovRedResult(DenseSymMatrix aSMat, DenseSymMatrix aTMat) {
        sMatrix = aSMat;
        tMatrix = aTMat;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acbase.ACSerializable#writeObject(java.io.DataOutput)
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Written as S, T, then flag; readObject must read in the same order.
        sMatrix.writeObject(dataOutput);
        tMatrix.writeObject(dataOutput);
        dataOutput.writeBoolean(arPerfectFit);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acbase.ACSerializable#readObject(java.io.DataInput)
     */
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        sMatrix = new DenseSymMatrix();
        tMatrix = new DenseSymMatrix();
        sMatrix.readObject(dataInput);
        tMatrix.readObject(dataInput);
        arPerfectFit = dataInput.readBoolean();
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acmapreduce.Mergeable#merge(com.qualara.ac.acmapreduce.Mergeable)
     */
    @Override
    public void merge(EstimateCovRedResult result) {

        // When empty, takes the argument's matrices by reference, so later merges also change the
        // argument's matrices.
        if (sMatrix == null) {
            sMatrix = result.getsMatrix();
            tMatrix = result.gettMatrix();
        } else {
            // The argument must have at least as many rows as this result, since the loop covers
            // this result's packed length.
            int numRows = sMatrix.getNRows();
            for (int i = 0; i < numRows * (numRows + 1) / 2; i++) {
                sMatrix.getMatrix()[i] += result.getsMatrix().getMatrix()[i];
                tMatrix.getMatrix()[i] += result.gettMatrix().getMatrix()[i];
            }
        }
        arPerfectFit = arPerfectFit && result.isArPerfectFit();
        nMerged++;

    }

    // Getters and Setters
    /**
     * @return the nMerged
     */
    public int getNMerged() {
        return nMerged;
    }

    /**
     * @return the sMatrix
     */
    public DenseSymMatrix getsMatrix() {
        return sMatrix;
    }

    /**
     * @param sMatrix the sMatrix to set
     */
    public void setsMatrix(DenseSymMatrix sMatrix) {
        this.sMatrix = sMatrix;
    }

    /**
     * @return the tMatrix
     */
    public DenseSymMatrix gettMatrix() {
        return tMatrix;
    }

    /**
     * @param tMatrix the tMatrix to set
     */
    public void settMatrix(DenseSymMatrix tMatrix) {
        this.tMatrix = tMatrix;
    }

    /**
     * @return the arPerfectFit
     */
    public boolean isArPerfectFit() {
        return arPerfectFit;
    }

    /**
     * @param arPerfectFit the arPerfectFit to set
     */
    public void setArPerfectFit(boolean arPerfectFit) {
        this.arPerfectFit = arPerfectFit;
    }

    /**
     * The spatial covariance of the AR residuals, from the sums of their products (S) over the
     * numbers of residual pairs (T) of each pair of locations. Needs both matrices non-null, i.e.
     * after a merge, the two-argument constructor or readObject.
     */
    public PPMSpatialCovar handleFinRes(int nLocations, PPMSettings settings) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Input of compute PPMSpatialCovar: nLocations = " + nLocations + ", s matrix = " + sMatrix
                    + ", t matrix = " + tMatrix);
        }
        // The constructor takes T before S.
        PPMSpatialCovar spatialCovar = new PPMSpatialCovar(nLocations, tMatrix, sMatrix);
        spatialCovar.setTol(settings.getComputeTolerance());
        return spatialCovar;
    }
}
