/*
 * Carries what every training-instance reducer needs: betaArray, the symmetric matrix
 * matHInvTransHInv, the locations, recordsQ and the design matrix. TrainingInstReduceResult fills
 * a no-argument instance with readObject from its shared-data stream and then reads these values
 * through the getters for each time index. writeObject and readObject handle the five values in
 * one fixed order, so they must change together.
 */
package com.qualara.ac.stp.mr.traininginst;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.stp.mr.detectmissing.RecordSTIndexes;
import com.qualara.ac.stp.mr.detectmissing.Span;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TrainingInstRedShareData implements ACSerializable{
    private static final long serialVersionUID = -7925999115135746108L;

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    private double[] betaArray = null;
    private DenseSymMatrix matHInvTransHInv = null;
    private RecordSTIndexes recordsQ;
    private STLocations stLocations;
    private LiteDesignMatrix matDesign = null;
    /**
     * The given references are stored as they are, without copying.
     */
    public TrainingInstRedShareData(double[] betaArr, DenseSymMatrix matHInvTransHInv, 
            STLocations stLocations, RecordSTIndexes recordsQ, Span timeIndexRange, LiteDesignMatrix matDesign) {
        this.betaArray = betaArr;
        this.matHInvTransHInv = matHInvTransHInv;
        this.stLocations =stLocations;
        this.recordsQ = recordsQ;
        this.matDesign = matDesign;
    }

    /**
     * Meant for readObject, which fills all five fields.
     */
    public TrainingInstRedShareData() {
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeDoubleArray(betaArray, dataOutput);
        // The objects are dereferenced here, so each must be set before writing.
        matHInvTransHInv.writeObject(dataOutput);
        stLocations.writeObject(dataOutput);
        recordsQ.writeObject(dataOutput);
        matDesign.writeObject(dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        betaArray = ACSerializationUtils.readDoubleArray(dataInput);
        matHInvTransHInv = new DenseSymMatrix();
        matHInvTransHInv.readObject(dataInput);
        // Goes through newLocations so a subclass can read into its own STLocations type; the read
        // order still has to match writeObject.
        stLocations = newLocations();
        stLocations.readObject(dataInput);
        recordsQ = new RecordSTIndexes();
        recordsQ.readObject(dataInput);
        matDesign = new LiteDesignMatrix();
        matDesign.readObject(dataInput);
        return this;
    }

    /**
     * The locations readObject reads into.
     */
    protected STLocations newLocations() {
        return new STLocations();
    }

    public double[] getBetaArray() {
        return betaArray;
    }

    public void setBetaArray(double[] betaArray) {
        this.betaArray = betaArray;
    }

    public DenseSymMatrix getMatHInvTransHInv() {
        return matHInvTransHInv;
    }

    /**
     * Sets the same field that getMatHInvTransHInv returns.
     */
    public void setMatHInv(DenseSymMatrix matHInvTransHInv) {
        this.matHInvTransHInv = matHInvTransHInv;
    }

    public RecordSTIndexes getRecordsQ() {
        return recordsQ;
    }

    public void setRecordsQ(RecordSTIndexes recordsQ) {
        this.recordsQ = recordsQ;
    }

    

    /**
     * The reducer sizes its per-record value arrays from this matrix's factors, covariates and
     * parameter count.
     */
    public LiteDesignMatrix getMatDesign() {
        return matDesign;
    }

    /**
     * @return the stLocations
     */
    public STLocations getStLocations() {
        return stLocations;
    }

    /**
     * @param stLocations the stLocations to set
     */
    public void setStLocations(STLocations stLocations) {
        this.stLocations = stLocations;
    }
}
