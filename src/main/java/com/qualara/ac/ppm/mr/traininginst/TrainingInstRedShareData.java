/*
 * Holds the STP reduce shared data, but with PPM locations in place of the base location type.
 * Each stored value is passed on to the base class, and the two overrides make sure the locations
 * are PPMLocations.
 */
package com.qualara.ac.ppm.mr.traininginst;

import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.ppm.base.PPMLocations;
import com.qualara.ac.stp.mr.detectmissing.RecordSTIndexes;
import com.qualara.ac.stp.mr.detectmissing.Span;
import com.qualara.math.matrix.DenseSymMatrix;

/**
 * Shared data read by TrainingInstReduceResult.init: STP's (coefficients, the symmetric matrix,
 * locations, record indexes and design matrix), with PPM's locations and their area sizes.
 */
public class TrainingInstRedShareData extends com.qualara.ac.stp.mr.traininginst.TrainingInstRedShareData {
    private static final long serialVersionUID = -7925999115135746108L;

    public TrainingInstRedShareData(double[] betaArr, DenseSymMatrix matHInvTransHInv,
            PPMLocations stLocations, RecordSTIndexes recordsQ, Span timeIndexRange, LiteDesignMatrix matDesign) {
        super(betaArr, matHInvTransHInv, stLocations, recordsQ, timeIndexRange, matDesign);
    }

    public TrainingInstRedShareData() {
    }

    /**
     * Hands back a PPMLocations from the base class's locations hook, so locations created through
     * it are of the type that getStLocations casts to.
     */
    @Override
    protected STLocations newLocations() {
        return new PPMLocations();
    }

    /**
     * The cast holds when the stored locations are a PPMLocations, from the constructor or from
     * newLocations; any other type throws ClassCastException.
     */
    @Override
    public PPMLocations getStLocations() {
        return (PPMLocations) super.getStLocations();
    }
}
