/*
 * The parent holds both parts. This subclass only supplies and returns the autoregressive part
 * typed as PPM's AutoRegresiveShareData, which EstimateCovMapResult reads back through
 * getAutoRegresiveShareData.
 */
package com.qualara.ac.ppm.mr.estimatecovariance;

import com.qualara.ac.ppm.base.PPMTimeBlocks;
import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveShareData;
import com.qualara.ac.stp.mr.fitmodelcheckgoodness.FitModelCheckShareData;

/**
 * Bundles the autoregressive shared data with the time blocks, as STP's FitModelCheckShareData,
 * with PPM's autoregressive shared data.
 */
public class EstimateCovMapShareData extends FitModelCheckShareData {

    private static final long serialVersionUID = 1577891358561476884L;

    public EstimateCovMapShareData() {
    }

    public EstimateCovMapShareData(AutoRegresiveShareData autoRegresiveShareData, PPMTimeBlocks timeBlocks) {
        super(autoRegresiveShareData, timeBlocks);
    }

    @Override
    protected AutoRegresiveShareData newAutoRegresiveShareData() {
        return new AutoRegresiveShareData();
    }

    @Override
    public AutoRegresiveShareData getAutoRegresiveShareData() {
        // The cast holds when the stored object came from the constructor argument or from
        // newAutoRegresiveShareData.
        return (AutoRegresiveShareData) super.getAutoRegresiveShareData();
    }
}
