package com.qualara.ac.ppm.mr.fitarmodel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.ppm.base.PPMLocations;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * AutoRegresiveShareData contains stLocations, the design matrix, the coefficient of the regression beta for the map
 * and reduce result
 */
public class AutoRegresiveShareData implements ACSerializable {
    private static final long serialVersionUID = 3899538169825788876L;

    // ST locations of the map result
    private PPMLocations stLocations;
    // The design Matrix of the predictors
    private LiteDesignMatrix designMatrix;
    // Coefficient of the fitted Autoregressive model
    private double[] beta = null;

    /**
     * Construction See every private member description
     */
    public AutoRegresiveShareData(PPMLocations stLocations, LiteDesignMatrix designMatrix, double[] beta) {
        this.stLocations = stLocations;
        this.designMatrix = designMatrix;
        this.beta = beta;
    }

    /**
     * The no-argument constructor lets readObject fill an empty instance.
     */
    public AutoRegresiveShareData() {
    }

    /**
     * See ACSerializable.writeObject
     */
    @Override
    public void writeObject(DataOutput output) throws IOException {
        // The wire order is design matrix, locations, beta. This differs from field order, and
        // readObject must read in exactly the same sequence.
        ACSerializationUtils.writeObject(LiteDesignMatrix.class, designMatrix, output);
        ACSerializationUtils.writeObject(PPMLocations.class, stLocations, output);
        ACSerializationUtils.writeDoubleArray(beta, output);
    }

    /**
     * See ACSerializable.readObject
     */
    @Override
    public Object readObject(DataInput input) throws IOException {
        // The fields are restored in the order writeObject wrote them. Swapping any line misreads
        // the stream.
        designMatrix = (LiteDesignMatrix) ACSerializationUtils.readObject(LiteDesignMatrix.class, input);
        stLocations = (PPMLocations) ACSerializationUtils.readObject(PPMLocations.class, input);
        beta = ACSerializationUtils.readDoubleArray(input);
        return this;
    }

    public PPMLocations getStLocations() {
        return stLocations;
    }

    public void setStLocations(PPMLocations stLocations) {
        this.stLocations = stLocations;
    }

    public LiteDesignMatrix getDesignMatrix() {
        return designMatrix;
    }

    public double[] getBeta() {
        // This returns the stored array itself, so changing its elements changes the coefficients
        // every map result computes residuals with.
        return beta;
    }

    /**
     * The array is stored as given, not copied.
     */
    public void setBeta(double[] beta) {
        this.beta = beta;
    }
}
