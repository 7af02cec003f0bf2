package com.qualara.ae.hcatalogcommon;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.mapreduce.InputSplit;

/**
 * The input splits of a table and the settings their records are read with.
 */
public class HCatalogInputSplitsResult {

    private final List<InputSplit> inputSplits;
    private final Map<String, String> configuration;

    public HCatalogInputSplitsResult(List<InputSplit> inputSplits, Map<String, String> configuration) {
        this.inputSplits = inputSplits;
        this.configuration = configuration;
    }

    public List<InputSplit> getInputSplits() {
        return inputSplits;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
