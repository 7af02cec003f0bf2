/*
 * Builds Spark pair RDDs of Binary keys and values through Hadoop's new-API input path, using
 * GeneralizedInputFormat or a subclass, and works out how much parallelism to use for them. The
 * split counters look up the registered HadoopInputSplitBuilderRegistrar, pick an
 * InputSplitBuilder for each input location and add up the splits each builder yields, so a count
 * can be taken before any RDD exists. getPartitions then settles on a partition count from
 * configuration, cluster capacity and RDDs already built.
 */
package com.qualara.ae.spark;

import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.hadoop.job.HadoopInputSplitBuilderRegistrar;
import com.qualara.mapreduce.hadoop.job.input.GeneralizedInputFormat;
import com.qualara.mapreduce.input.InputSplit;
import com.qualara.mapreduce.input.InputSplitBuilder;
import com.qualara.mapreduce.job.MapReduceJob;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Collection;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;

public class RDDResolver {
	private static final Logger log = Logger.getLogger(RDDResolver.class);
	
	/**
	 * Key and value classes come from the job's map output types, so the pairs are typed as the
	 * mapper would emit them; what is read is described entirely by hadoopConf.
	 */
	public static JavaPairRDD<Binary, Binary> resolve(
			JavaSparkContext sc, MapReduceJob job, Configuration hadoopConf) {
		
		return sc.newAPIHadoopRDD(hadoopConf,
				GeneralizedInputFormat.class,
				job.getMapOutputKeyClass(),
				job.getMapOutputValueClass());
	}
	
	public static JavaPairRDD<Binary, Binary> resolve(JavaSparkContext sc,
		Configuration hadoopConf, 
		Class<? extends Binary> key,
		Class<? extends Binary> value) {
		
		return sc.newAPIHadoopRDD(hadoopConf,
				GeneralizedInputFormat.class,
				key, value);
	}

	/**
	 * Unlike the other overloads, this uses the shared context held by SparkJobRunner instead of a
	 * caller-supplied one, and lets the caller choose the input format subclass.
	 */
	public static JavaPairRDD<Binary, Binary> resolve(
			MapReduceJob job, Configuration hadoopConf, 
			Class<? extends GeneralizedInputFormat> inputFormatter) {
		
		return SparkJobRunner.getSparkContext().newAPIHadoopRDD(hadoopConf,
				inputFormatter,
				job.getMapOutputKeyClass(),
				job.getMapOutputValueClass());
	}
	
	public static int getSplitsNumber(MapReduceJob job, Configuration hadoopConf) {
		return getSplitsNumber(job.getInputLocations(), hadoopConf);
	}
	
	/**
	 * A location whose builder fails to produce splits is logged and adds zero, so the total can
	 * fall short of the real input. A failure outside that inner block, such as looking up a
	 * builder, aborts the whole count with IllegalStateException. An empty collection gives 0.
	 */
	public static int getSplitsNumber(Collection<? extends LocInfo> locs, Configuration hadoopConf) {
		int ret = 0;
		
		HadoopInputSplitBuilderRegistrar service =
				ServiceRegistrar.get().getService(HadoopInputSplitBuilderRegistrar.class);
	    
		try {
			for (LocInfo locInfo : locs) {
	            InputSplitBuilder<Configuration> setup = service.get(locInfo);
	            try {
	            	Collection<InputSplit> mrSplits = setup.getInputSplits(locInfo, hadoopConf);
	            	ret += mrSplits.size();
	            	} catch (Exception ex) {
	            	if (log.isEnabledFor(Level.WARN)) {
	            		log.warn("Unable to create input splits for " + locInfo);
	            	}
	            	if (log.isEnabledFor(Level.ERROR)) {
	            		log.error("Exception details: " + ex);
	            	}
	            }
	        }
		} catch (Exception ex) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error(ex);
			}
			throw new IllegalStateException(ex);
		}
		
		return ret;
	}
	
	
	/**
	 * Counts only locations whose branch equals branchName; locations with no branch are skipped,
	 * and a null branchName matches none, giving 0. Failures are handled as in getSplitsNumber.
	 */
	public static int getBranchSplitsNumber(MapReduceJob job, Configuration configuration, String branchName) {
		Collection<? extends LocInfo> locs = job.getInputLocations();
		int ret = 0;
		
		HadoopInputSplitBuilderRegistrar service =
				ServiceRegistrar.get().getService(HadoopInputSplitBuilderRegistrar.class);
	    
		try {
			for (LocInfo locInfo : locs) {
				if (locInfo.getBranch() == null) {
					continue;
				}
				if (!locInfo.getBranch().equals(branchName)) {
					continue;
				}
	            InputSplitBuilder<Configuration> setup = service.get(locInfo);
	            try {
	            	Collection<InputSplit> mrSplits = setup.getInputSplits(locInfo, configuration);
	            	ret += mrSplits.size();
	            	} catch (Exception ex) {
	            	if (log.isEnabledFor(Level.WARN)) {
	            		log.warn("Unable to create input splits for " + locInfo);
	            	}
	            	if (log.isEnabledFor(Level.ERROR)) {
	            		log.error("Exception details: " + ex);
	            	}
	            }
	        }
		} catch (Exception ex) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error(ex);
			}
			throw new IllegalStateException(ex);
		}
		
		return ret;
	}

	/**
	 * Returns the largest of the configured spark.partitions value (defaulting to the system's
	 * task capacity) and the partition counts of the given RDDs, so the result is never below any
	 * input's partitioning. Example: spark.partitions unset, capacity 8, RDDs with 3 and 12
	 * partitions gives 12; with no RDDs it gives 8.
	 */
	public static int getPartitions(MapReduceSystemInfo systemInfo, JavaPairRDD<Binary, Binary> ... streams) {
		int partitionsNo = Config.getInt("spark.partitions", systemInfo.getTasksCapacity());
		int rddPartitions = 0;
		if(streams != null){
			for(JavaPairRDD<Binary, Binary>  stream : streams){
				rddPartitions = Math.max(rddPartitions, stream.partitions().size());
			}
		}
		partitionsNo = Math.max(rddPartitions, partitionsNo);
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("Using in " + partitionsNo + " partitions");
		return partitionsNo;
	}
}
