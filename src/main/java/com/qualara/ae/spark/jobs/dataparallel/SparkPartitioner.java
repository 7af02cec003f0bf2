/*
 * A Spark partitioner that carries the job properties in a broadcast. Each deserialized copy looks
 * up "ae.partitioner.class" on its first getPartition call, then routes keys either through that
 * class or by hash. Instances with the same partition count are equal, so Spark treats them as the
 * same partitioning.
 */
package com.qualara.ae.spark.jobs.dataparallel;

import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.hadoop.job.JobBuilder;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.Partitioner;

import org.apache.spark.broadcast.Broadcast;

/**
 * Sends map output keys to the reducers: with the job's partitioner (ae.partitioner.class) when
 * it has one, else by the key's hash.
 */
public class SparkPartitioner extends org.apache.spark.Partitioner {

    private static final long serialVersionUID = 1L;

    private final int partitions;
    private final Broadcast<JobProperties> props;
    /**
     * Transient, so these two fields are not serialized. On each deserialized copy they start as
     * null and false, which makes the lookup run again there.
     */
    private transient Partitioner<Binary, Binary> partitioner;
    private transient boolean resolved;

    public SparkPartitioner(int partitions, Broadcast<JobProperties> props) {
        // Never below 1, which keeps the modulo below from dividing by zero; a count of 0 becomes
        // 1.
        this.partitions = Math.max(1, partitions);
        this.props = props;
    }

    @Override
    public int numPartitions() {
        return partitions;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int getPartition(Object key) {
        if (!resolved) {
            String name = props.value().get("ae.partitioner.class");
            partitioner = name == null || name.isEmpty() ? null : JobBuilder.makeInstance(name, Partitioner.class);
            resolved = true;
        }
        // With one partition every key goes to 0, and the job's partitioner is not called.
        if (partitions == 1)
            return 0;
        if (partitioner != null)
            return partitioner.getPartition((Binary) key, null, partitions);
        // Masking the sign bit keeps the remainder non-negative. For example, hash -7 becomes
        // 2147483641, which gives partition 1 out of 4. A null key goes to 0.
        return ((key == null ? 0 : key.hashCode()) & Integer.MAX_VALUE) % partitions;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SparkPartitioner && ((SparkPartitioner) o).partitions == partitions;
    }

    @Override
    public int hashCode() {
        return partitions;
    }
}
