/*
 * Builds one mapper's summary of its records as a CF tree and picks the reducer key the summary is
 * sent under. init parses settings, lets shared MapperState values override the variable indexes
 * and case count, then creates the tree. getKey and getFeaturesIndex read that tree, so init must
 * run first. updateForIterator feeds every record to the tree, then runs its post-processing. Only
 * the key and the tree are serialized, so a rebuilt instance has null parameters and a null job.
 */
package com.qualara.ac.cluster.twostep.mapreduce;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmapreduce.IteratorUpdatableResult;
import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.base.MapReduceJob;
import com.qualara.ac.cluster.twostep.base.TwoStepUtils;
import com.qualara.ac.cluster.twostep.model.CFTree;
import com.qualara.ac.cluster.twostep.settings.SettingParser;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.math.random.MCRNGUTwister;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MapperResult implements IteratorUpdatableResult, KeyProducer, FeaturesProducer {
	private static final Logger log = Logger.getLogger(MapperResult.class);
	private String resultKey;
	private CFTree tree;
	private transient Parameters parameters;
	private transient MapReduceJob mrJob;
	
	
	/**
	 * With this constructor the job stays null, so updateForIterator skips produceOutliers and
	 * getKey returns the plain task id.
	 */
	public MapperResult() {
		
	}
	
	public MapperResult(MapReduceJob mrJob) {
		this.mrJob = mrJob;
	}
	
	@Override
	public void init(Parameters parameters, VarList varList, DataInput sharedData) {
		this.parameters = parameters;
		SettingParser parser = new SettingParser(varList, parameters);		
		TwoStepSettings settings = parser.parse();
		// Null index arrays and a case count of zero or less leave the parsed settings unchanged.
		if (sharedData != null) {
			MapperState state = ACSerializationUtils.readObjectDirect(MapperState.class, sharedData);
			if (state.getContVarIndex() != null)
				settings.setContVarIndex(state.getContVarIndex());
			if (state.getCatVarIndex() != null)
				settings.setCatVarIndex(state.getCatVarIndex());
			if (state.getnCases() > 0)
				settings.setNumOfCases(state.getnCases());
		}
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("continous vars: " + Arrays.toString(settings.getContVarIndex()));
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("categorical vars: " + Arrays.toString(settings.getCatVarIndex()));
		tree = new CFTree(settings, varList);
	}
	
	public int getNMerged() {
		return 0;
	}
	
	@Override
	public void merge(MapReduceResult result) {
		//not needed for mapper
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Must read in the same order writeObject writes, key then tree, or the stream is misread.
	 */
	public Object readObject(DataInput dataInput) throws IOException {
		resultKey = ACSerializationUtils.readString(dataInput);
		tree = ACSerializationUtils.readObject(CFTree.class, dataInput);
		return this;
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeString(resultKey, dataOutput);
		ACSerializationUtils.writeObject(CFTree.class, tree, dataOutput);
	}
	
	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		while (iter.hasNext()) {
			double[] record = iter.next();
			tree.updateForRecord(record);
		}
		tree.setCaseNum();
		tree.processDelayedSplitOption();
		tree.processOutliers();
		tree.consumeDelayedCases();
		if (mrJob == MapReduceJob.DISTRIBUTION_CLUSTERING)
			tree.produceOutliers();
		
		tree.clearup();
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("The total number of cases of this mapper=" + 
				tree.getNumCases() + " | excluded number=" +
				tree.getNumExcludedCases() + " | the number of rebuilds=" 
				);
		
	}
	
	@Override
	public String getKey() {
		String result = "";
		String taskId = TwoStepUtils.getTaskId(parameters);
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("taskId: " + taskId);
		if (mrJob == MapReduceJob.DISTRIBUTION_CLUSTERING) {
			TwoStepSettings settings = tree.getSettings();
			// Seeded from the settings, so mappers sharing a seed draw the same sequence and only
			// the task index picks the value.
			MCRNGUTwister randGen = new MCRNGUTwister(settings.getRandomSeed());
			long totalBlocks = Long.parseLong(TwoStepUtils.getTotalBlocks(parameters));
			int taskIndex = Integer.parseInt(taskId);

			long s = tree.getMaxLeafEntries();
			// q is the number of key buckets. Example: 10 blocks, s=1000 and a CF limit of 2000
			// give 5; a matrix limit of 1000 over 50 subclusters gives 20; the smaller, 5, is
			// kept.
			long q = (long) Math.ceil(Math.min(
							(1.0 * totalBlocks * s / settings.getMaxDataPointsCFHAC()),
                            (1.0 * settings.getMaxDataPointsMatrixHAC() / settings.getMinSubClusters())));
            int parasize = settings.getParameterNum();
           
            if (parasize > 0) {

                // Example: parasize 10 gives floor(50000/10)=5000, and 12000 blocks give
                // ceil(2.4)=3, under the cap of 500000, so q stays max(5,3)=5. Above 50000
                // parameters the floor is 0, the quotient is infinite, and the cap then bounds
                // middle.
                int middle = (int) Math.ceil(Double.valueOf(totalBlocks) / Math.floor(Double.valueOf(50000.0) / Double.valueOf(parasize)));
                int maxOfFinailizer = (int) Math.ceil(Double.valueOf(5E06) / Double.valueOf(parasize));
                middle = Math.min(middle, maxOfFinailizer);
                q = Math.max(q, middle);
            }   
			

			double span = 1.0 / q;
			double d;
			// advance the generator to this task's position in the random sequence
			do {
				// Draws at least once: task index 0 and task index 1 both use the first draw, and
				// 3 uses the third.
				d = randGen.nextDouble();
				taskIndex--;
			} while(taskIndex > 0);
							
			// The key is the bucket d falls in: with q=5 the span is 0.2, and d=0.73 gives about
			// 3.65, cut to 3, so keys run from 0 to q-1 while d is below 1.
			result = ""  + (int)(d / span);
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("totalBlocks: " + totalBlocks);
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("max leaf entries: " + s);
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("the number of computing units: " + q);
		} else
			result = taskId;
		
		// Cached for writeObject; a repeat call reseeds a new generator and so yields the same
		// key.
		resultKey = result;
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("resultKey: " + resultKey);
		return result;
	}
	
	public String getResultKey() {
		return resultKey;
	}
	
	public CFTree getTree() {
		return tree;
	}
	
	@Override
	public int[] getFeaturesIndex() {
		return tree.getSettings().getFeaturesIndex();
	}
	
	@Override
	public String toString() {
		return "MapperResult [key=" + resultKey + ", tree=" + tree + "]";
	}
}
