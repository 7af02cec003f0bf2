package com.qualara.ac.ppm.mr.fitarmodel;

import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.ppm.base.PPMLocations;

/**
 * AutoRegresiveShareData contains stLocations, the design matrix, the coefficient of the regression beta for the map
 * and reduce result: STP's, with PPM's locations and their area sizes.
 */
public class AutoRegresiveShareData extends com.qualara.ac.stp.mr.fitautoregressive.AutoRegresiveShareData {
    private static final long serialVersionUID = 3899538169825788876L;

    public AutoRegresiveShareData(PPMLocations stLocations, LiteDesignMatrix designMatrix, double[] beta) {
        super(stLocations, designMatrix, beta);
    }

    public AutoRegresiveShareData() {
    }

    @Override
    protected Class<? extends STLocations> locationsClass() {
        return PPMLocations.class;
    }

    @Override
    public PPMLocations getStLocations() {
        return (PPMLocations) super.getStLocations();
    }
}
