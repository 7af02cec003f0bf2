package com.qualara.ae.hcatalogcommon;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;

/**
 * Splits the data of a table (the partitions the filter selects) into the parts that can be read
 * one by one, through HCatalog's input format.
 */
public class HCatalogInputSplitProvider {

    /**
     * @return the splits and the settings (with the table's input description) to read them with
     */
    public HCatalogInputSplitsResult getInputSplits(HCatalogInputSplitProviderContext context)
            throws IOException, InterruptedException {
        Job job = Job.getInstance(HCatalogUtils.toConfiguration(context.getConfiguration()));
        HCatInputFormat.setInput(job, context.getDatabase(), context.getTableName(), context.getFilter());
        List<InputSplit> splits = new HCatInputFormat().getSplits(job);
        Map<String, String> configuration = new HashMap<String, String>();
        HCatalogUtils.mergeConfiguration(job.getConfiguration(), configuration);
        return new HCatalogInputSplitsResult(splits, configuration);
    }
}
