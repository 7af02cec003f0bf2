/*
 * Collects a series filter: a set of metric names, and for each dimension name the set of accepted
 * values. Blank entries are ignored and repeated additions merge into the existing sets.
 */
package com.qualara.ac.tsdp.base;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SeriesFilterData class is a helper class, representing series selection filter data
 * including some dimensions and their corresponding values and some metrics
 */
public class SeriesFilterData {
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    public SeriesFilterData() {
    }

    public void addDimension(String dimName, List<String> dimValues) {
        // An invalid name or a null list leaves the filter unchanged.
        if (!TSDPUtils.isValidString(dimName) || (null == dimValues))
            return;

        // Adding the same dimension again merges the new values into its existing set, and
        // duplicates collapse.
        Set<String> valueSet = dimFilterData.get(dimName);
        if (valueSet == null) {
            valueSet = new HashSet<String>();
            dimFilterData.put(dimName, valueSet);
        }

        for (String val : dimValues) {
            // Invalid values are skipped, but the dimension entry was already created, so it can
            // remain with an empty value set.
            if (TSDPUtils.isValidString(val)) {
                valueSet.add(val);
            }
        }
    }

    public void addMetrics(List<String> metricNameList) {
        if (null == metricNameList)
            return;

        for (String str : metricNameList) {
            if (TSDPUtils.isValidString(str)) {
                metricFilterData.add(str);
            }
        }
    }

    /**
     * The live collections are returned, so changes by callers affect this filter.
     */
    public Map<String, Set<String>> getDimFilterData() {
        return dimFilterData;
    }

    public Set<String> getMetricFilterData() {
        return metricFilterData;
    }

    protected Map<String, Set<String>> dimFilterData = new HashMap<String, Set<String>>();
    protected Set<String> metricFilterData = new HashSet<String>();
}
