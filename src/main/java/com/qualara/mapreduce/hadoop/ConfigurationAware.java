package com.qualara.mapreduce.hadoop;

import org.apache.hadoop.conf.Configuration;

/**
 * Something (a file system provider ...) that works with the Hadoop settings of the job it
 * serves.
 */
public interface ConfigurationAware {

    void setConfiguration(Configuration configuration);
}
