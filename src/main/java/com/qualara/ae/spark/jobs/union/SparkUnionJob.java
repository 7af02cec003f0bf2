/*
 * Builds one RDD from all branches of a union job. For each distinct id in the comma-separated
 * branches.ids property, it registers that branch's input locations, and takes the RDD cached by
 * addInputRDD or else resolves one with UnionInputFormat. It then tags the partitions with a
 * running split offset and maps them through BranchAwareMapper, and run chains the per-branch
 * results with union. The shared Hadoop configuration is rewritten for each branch, and count
 * grows across branches and calls. addInputRDD calls must come before run to take effect.
 */
package com.qualara.ae.spark.jobs.union;

import com.qualara.ae.mapreduce.union.UnionJob;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.spark.RDDResolver;
import com.qualara.ae.spark.SparkJob;
import com.qualara.ae.spark.functions.BranchAwareMapper;
import com.qualara.ae.spark.functions.IndexMapFunc;
import com.qualara.ae.spark.jobs.BinaryEmitter;
import com.qualara.ae.spark.jobs.MultiRDDInput;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.hadoop.job.JobInputKeeper;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.MapReduceJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class SparkUnionJob implements SparkJob, MultiRDDInput {

	private static final Logger log = Logger
			.getLogger(SparkUnionJob.class);
	
	private Configuration configuration;
	private Broadcast<JobProperties> broadcast;
	private Accumulator<Map<String, Integer>> accumulator;
	/**
	 * Set by run and read by getInputLocations, so getInputLocations only works once run has
	 * started.
	 */
	private UnionJob uj;
	// keep the branch RDDs by branch id; the first RDD added for a branch is kept
	protected Map<String, JavaPairRDD<Binary, Binary>> cacheBranchRdds = new HashMap<String, JavaPairRDD<Binary, Binary>>();

	/**
	 * Running sum of branch splits. With branches of 3 and then 5 splits, IndexMapFunc receives 3
	 * for the first and 8 for the second. Nothing in this class resets it between runs.
	 */
	private int count = 0;
	
	public SparkUnionJob(Configuration hadoopConf) {
		this.configuration = hadoopConf;
	}

	/**
	 * systemInfo is not stored, since this job sizes its partitions from each branch's splits.
	 */
	@Override
	public SparkJob setup(Broadcast<JobProperties> broadcast,
			Accumulator<Map<String, Integer>> accumulator,
			MapReduceSystemInfo systemInfo) {
		this.broadcast = broadcast;
		this.accumulator = accumulator;
		return this;
	}

	@Override
	public JavaPairRDD<Binary, Binary> run(MapReduceJob job,
			JavaPairRDD<Binary, Binary> input) {
		
		// Throws ClassCastException when the job is not a UnionJob.
		this.uj = (UnionJob) job;
		JobProperties props = job.getProperties();
		List<JavaPairRDD<Binary, Binary>> branchList = new ArrayList<>();
		// The set drops repeated ids, so "a,b,a" yields two branches. HashSet order is
		// unspecified, which also fixes the union order and the count offsets.
		Set<String> branches = new HashSet<>(Arrays.asList(props.get("branches.ids").split(",")));
		for (String key : branches) {
			branchList.add(unionStream(key, uj));
		}

		JavaPairRDD<Binary, Binary> result = null;
		for (JavaPairRDD<Binary, Binary> r : branchList) {
			if (result == null) {
				result = r;
			} else {
				result = result.union(r);
			}
		}

		return result;
	}

	@SuppressWarnings("serial")
	private JavaPairRDD<Binary, Binary> unionStream(String unionStream,
			UnionJob job) {

		// add the input locations for this branch to the JobInputKeeper
		JobInputKeeper.get().set(configuration.get("execution.id") + "-" + unionStream, getInputLocations(unionStream));
		// set the current branch
		configuration.set("input-branch-name", unionStream);
		
		int numberOfSplits = 0;
		JavaPairRDD<Binary, Binary> stream;
		// A cached RDD reports its real partition count. Otherwise RDDResolver is given the
		// configuration that already carries this branch's name.
		if (cacheBranchRdds.containsKey(unionStream)) {
			stream = cacheBranchRdds.get(unionStream);
			numberOfSplits = stream.partitions().size();
		} else {
			 stream = RDDResolver.resolve(this.uj, configuration, UnionInputFormat.class);
			 numberOfSplits = RDDResolver.getBranchSplitsNumber(job, configuration, unionStream);
		}

		count += numberOfSplits;
		JavaRDD<Tuple2<Tuple2<Integer, Binary>, Binary>> mapPartitionsWithIndex = stream.mapPartitionsWithIndex(new IndexMapFunc(count), true);
		JavaPairRDD<Binary, Binary> mapPartitions = mapPartitionsWithIndex.mapPartitionsToPair(
						new BranchAwareMapper(broadcast, accumulator, unionStream, BinaryEmitter.class), true);
		return mapPartitions;
	}
	
	/**
	 * Return the list of LocInfo associated to the specific branch
	 * @param unionStream the branch id
	 * @return the list of LocInfo associated to the specific branch
	 */
	private Collection<? extends LocInfo> getInputLocations(String unionStream) {
		List<LocInfo> input = new ArrayList<LocInfo>();
		// assume that the input locations will contains the branches information
		Collection<? extends LocInfo> allInputLocations = uj.getInputLocations();
		for(LocInfo inputLoc: allInputLocations) {
			// Locations with a null branch never match any branch.
			if (inputLoc.getBranch()!=null && inputLoc.getBranch().equals(unionStream)) {
				input.add(inputLoc);
			}
		}
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Selected input locations for " + unionStream + " " + input);
		}
		return input;
	}

	public static boolean canRun(MapReduceJob job) {
		return true;
	}

	@Override
	public void addInputRDD(String branch, JavaPairRDD<Binary, Binary> branchRdd) {
		// Only the first RDD for a branch is kept, and later ones for the same id are ignored.
		if (!cacheBranchRdds.containsKey(branch)) {
			cacheBranchRdds.put(branch, branchRdd);
		}
	}

	@Override
	public void terminate() {
		// empty
	}

}
