package com.qualara.ac.sdp.computation;

/**
 * What a bivariate computation plan needs to size its job: how many pairs the job computes, how
 * many reducers that recommends, and how many pairs one mapper split should hold at most.
 */
public interface BivariateComputationJobAwareSettings {

    int getTotalBivPairsNeedComputing();

    int getRecommendedNumOfReducer();

    int getMapSplitThreshould();
}
