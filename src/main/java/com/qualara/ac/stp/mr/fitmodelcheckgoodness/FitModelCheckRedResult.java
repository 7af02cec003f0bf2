/*
 * Holds, for one key or several merged keys, a symmetric matrix S of summed residual products and
 * a matching matrix T counting the additions to each entry. It also carries a flag telling whether
 * the autoregressive fit was perfect. Results merge by adding S and T entry-wise and ANDing the
 * flag, and serialize as S, T, flag. handleFinRes hands T and S, with a distance matrix, to
 * SpatialCovarStructure to fit a spatial covariance model.
 */
package com.qualara.ac.stp.mr.fitmodelcheckgoodness;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.stp.base.SpatialCovarStructure;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.ac.stp.parameters.SpatialCovarianceMatrixMethod;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FitModelCheckRedResult implements ACSerializable, Mergeable<FitModelCheckRedResult> {

    private static final long serialVersionUID = 5877659012577483615L;

    /**
     * Logger
     */
    private final static Logger log = Logger.getLogger(FitModelCheckRedResult.class);

    // Accumulated S and T; according to the algorithm formula
    private DenseSymMatrix sMatrix = null;

    private DenseSymMatrix tMatrix = null;

    /**
     * Starts true; merge ANDs it, so once any merged result is false it stays false.
     */
    private boolean arPerfectFit = true;

    // Number of results that were merged into this object
    private transient int nMerged = 0;

    /**
     * Leaves both matrices null; merge or readObject must set them before writeObject or
     * handleFinRes use them.
     */
    public FitModelCheckRedResult() {
        // nothing to do.
    }

    /**
     * Stores the given matrices as they are, without copying.
     */
    public FitModelCheckRedResult(DenseSymMatrix aSMat, DenseSymMatrix aTMat) {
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
        // The order S, T, flag must match readObject; nMerged is not written.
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
        // Replaces both matrices with new ones filled from the stream.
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
    public void merge(FitModelCheckRedResult result) {

        // An empty object adopts the other's matrices by reference, so later merges add into
        // arrays the first argument also holds.
        if (sMatrix == null) {
            sMatrix = result.getsMatrix();
            tMatrix = result.gettMatrix();
        } else {
            // The loop covers the packed entries for this object's row count, so the other result
            // must have the same dimension.
            int numRows = sMatrix.getNRows();
            for (int i = 0; i < numRows * (numRows + 1) / 2; i++) {
                sMatrix.getMatrix()[i] += result.getsMatrix().getMatrix()[i];
                tMatrix.getMatrix()[i] += result.gettMatrix().getMatrix()[i];
            }
        }
        arPerfectFit = arPerfectFit && result.isArPerfectFit();
        // Counts merge calls, including the first one that only adopted matrices.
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
     * Requires S and T to be set. Builds the covariance structure from the location count,
     * distances, T and S, applies the settings, then fits its parametric model and returns it.
     */
    public SpatialCovarStructure handleFinRes(int nLocations, DenseSymMatrix distMat, STPSettings settings) {

        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Input of compute SpatialCovarStructure: nLocations = " + nLocations); //$NON-NLS-1$
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Distances matrix = " + distMat.toString());
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("s matrix = " + sMatrix.toString());
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("t matrix = " + tMatrix.toString());
            }
        }

        SpatialCovarStructure spaCovStru = new SpatialCovarStructure(nLocations, distMat, tMatrix, sMatrix);

        // Don't support GOF
        if (settings.getSpatialCovarianceMaxtrixMethod() == SpatialCovarianceMatrixMethod.EOF_BASED) {
            spaCovStru.disableGOF();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("spaCovStru.disableGOF() ");
            }
        }

        spaCovStru.setOrder(settings.getVariogramModelOrder());
        // Both significance levels take the same settings value.
        spaCovStru.setSigLevel1(settings.getSignificanceLevel());
        spaCovStru.setSigLevel2(settings.getSignificanceLevel());
        spaCovStru.setTol(settings.getComputeTolerance());

        if (log.isDebugEnabled()) {

            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("VariogramModelOrder = " + settings.getVariogramModelOrder() //$NON-NLS-1$
                                + ", SigLevel1 = " + settings.getSignificanceLevel() + ", SigLevel2 = " //$NON-NLS-1$ //$NON-NLS-2$
                                + settings.getSignificanceLevel() + ", Tol = " + settings.getComputeTolerance()); //$NON-NLS-1$
            }
        }
        // Fitting runs only after every setting above is applied.
        spaCovStru.fitParamModel();

        return spaCovStru;
    }
}
