package com.qualara.ac.km.shared;

import com.qualara.ac.km.model.BaseModelTests;

import java.util.Map;
import java.util.TreeMap;

/**
 * The final results of a non-parametric distribution beside the distributions themselves: the
 * tests comparing the groups, keyed by stratum.
 */
public class KMLTBaseFinalResult {

    private Map<Integer, BaseModelTests> pairWiseTests = new TreeMap<Integer, BaseModelTests>();

    public Map<Integer, BaseModelTests> getPairWiseTests() {
        return pairWiseTests;
    }
}
