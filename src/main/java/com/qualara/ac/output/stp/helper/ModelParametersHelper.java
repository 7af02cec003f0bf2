package com.qualara.ac.output.stp.helper;

import com.qualara.ac.output.stp.xmldata.SpatialCovarianceStructure;
import com.qualara.ac.output.stp.xmldata.STPXML;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a parametric spatial covariance and its curve: the covariance of two
 * locations d apart is sigma^2 exp(-d / theta), plus the nugget tau^2 at d = 0.
 */
public class ModelParametersHelper {
    private static final int POINTS = 21;

    private final SpatialCovarianceStructure structure;
    private final List<Double> distance = new ArrayList<Double>();
    private final List<Double> covariance = new ArrayList<Double>();

    public ModelParametersHelper(STPXML stpXML) {
        this.structure = stpXML.getSpatialTemporalRegression().getSpatialCovarianceStructure();
    }

    public Double getSigmaSquare() {
        return structure.getSigmaSquare();
    }

    public Double getTauSquare() {
        return structure.getTauSquare();
    }

    public Double getTheta() {
        return structure.getTheta();
    }

    /**
     * Computes the curve at 21 distances from 0 to 3 theta.
     */
    public void Extract() {
        distance.clear();
        covariance.clear();
        double theta = getTheta();
        for (int i = 0; i < POINTS; i++) {
            double d = 3 * theta * i / (POINTS - 1);
            distance.add(d);
            covariance.add(getSigmaSquare() * Math.exp(-d / theta) + (i == 0 ? getTauSquare() : 0.0));
        }
    }

    public List<Double> getDistance() {
        return distance;
    }

    public List<Double> getCovariance() {
        return covariance;
    }
}
