package com.qualara.ac.stp.mr.fitautoregressive;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.STLocations;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * AutoRegresiveShareData contains stLocations, the design matrix, the coefficient of the regression beta for the map
 * and reduce result
 */
public class AutoRegresiveShareData implements ACSerializable {
    private static final long serialVersionUID = 3899538169825788876L;

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    // ST locations of the map result
    private STLocations stLocations;
    // The design Matrix of the predictors
    private LiteDesignMatrix designMatrix;
    // Coefficient of the fitted Autoregressive model
    private double[] beta = null;

    /**
     * Construction See every private member description
     */
    public AutoRegresiveShareData(STLocations stLocations, LiteDesignMatrix designMatrix, double[] beta) {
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
        ACSerializationUtils.writeObject(locationsClass(), stLocations, output);
        ACSerializationUtils.writeDoubleArray(beta, output);
    }

    /**
     * See ACSerializable.readObject
     */
    @Override
    public Object readObject(DataInput input) throws IOException {
        // The fields are restored in the order writeObject wrote them. Swapping any line misreads
        // the stream.
        designMatrix = ACSerializationUtils.readObject(LiteDesignMatrix.class, input);
        stLocations = (STLocations) ACSerializationUtils.readObject(locationsClass(), input);
        beta = ACSerializationUtils.readDoubleArray(input);
        return this;
    }

    /**
     * The class of the locations written and read.
     */
    protected Class<? extends STLocations> locationsClass() {
        return STLocations.class;
    }

    public STLocations getStLocations() {
        return stLocations;
    }

    public void setStLocations(STLocations stLocations) {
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
