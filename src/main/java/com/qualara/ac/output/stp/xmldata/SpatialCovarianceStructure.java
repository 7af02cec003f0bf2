/*
 * Bean for an STP model's spatial covariance: the model type and three boxed Double parameters,
 * each null until its setter runs.
 */
package com.qualara.ac.output.stp.xmldata;

/**
 * How an STP model relates the locations: a parametric (exponential) covariance with its
 * parameters, or empirical orthogonal functions.
 */
public class SpatialCovarianceStructure {

    public enum STPModelType {
        spatialCovType_Parametric, spatialCovType_EOF
    }

    private STPModelType modelType;
    /**
     * ModelParametersHelper unboxes sigma squared, tau squared and theta into doubles, so all
     * three must be set before its Extract runs, or a NullPointerException is thrown.
     */
    private Double sigmaSquare;
    private Double tauSquare;
    private Double theta;

    public STPModelType getModelType() {
        return modelType;
    }

    public void setModelType(STPModelType modelType) {
        this.modelType = modelType;
    }

    public Double getSigmaSquare() {
        return sigmaSquare;
    }

    public void setSigmaSquare(Double sigmaSquare) {
        this.sigmaSquare = sigmaSquare;
    }

    public Double getTauSquare() {
        return tauSquare;
    }

    public void setTauSquare(Double tauSquare) {
        this.tauSquare = tauSquare;
    }

    public Double getTheta() {
        return theta;
    }

    public void setTheta(Double theta) {
        this.theta = theta;
    }
}
