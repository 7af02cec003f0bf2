package com.qualara.ac.descriptives.selectionstrategy;

/**
 * What a selection strategy job plan needs to size itself: how many field pairs the job computes,
 * how many pairs a map split may take before the input is split over more mappers, and how many
 * reducers the pairs call for.
 */
public interface SelectionStrategyJobAwareSettings {

    int getMapSplitThreshould();

    int getRecommendedNumOfReducer();

    int getTotalBivPairsNeedComputing();
}
