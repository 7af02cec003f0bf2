/*
 * Combines reducer results into the final two-step clustering model and its outlier statistics.
 * init parses the settings, reading the VarList from shared data when none is passed, and must run
 * before merge because merge writes into those settings. merge sums the case counts and
 * concatenates the subclusters and outliers. It takes the continuous index and the min/max arrays
 * from the first result, widens those bounds with each later result, and builds the distance and
 * AutoClustering once. finish clusters the gathered subclusters, absorbs outliers that fall close
 * enough to a cluster, and scores the rest. readObject and writeObject move only the result
 * fields, in one fixed order.
 */
package com.qualara.ac.cluster.twostep.mapreduce;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.DoubleArray;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.i18n.Messages;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.model.OutlierStats;
import com.qualara.ac.cluster.twostep.model.clustering.AutoClustering;
import com.qualara.ac.cluster.twostep.model.dist.Distance;
import com.qualara.ac.cluster.twostep.settings.SettingParser;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DCFinalizerResult implements MapReduceResult, Finishable {
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private static final Logger log = Logger.getLogger(DCFinalizerResult.class);
	
	
	/**
	 * Transient fields are built only on the finalizing side and are not part of the serialized
	 * form.
	 */
	private transient TwoStepSettings settings;
	
	
	private transient VarList varList = null;
	private transient List<CFEntry> subclusters = new ArrayList<CFEntry>();
	/**
	 * Stays null unless outlier handling is on. In that case merge skips collecting outliers.
	 */
	private transient List<CFEntry> outliers;
	private transient int[] contVarIndex;
	private long nCases;
	private long nExcludedCasee; 
	private double[] contVarMin;
	private double[] contVarMax;
	
	private List<CFEntry> finalSubclusters;
	private List<OutlierStats> finalOutliers;
	private double outlierStrength = Double.NaN;
	private double[] clusterGoodness;
	private double modelGoodness = Double.NaN;
	private double[] disThresholds;
	private int numOfActualOutliers;
	
	
	private transient AutoClustering autoClustering;

	private transient int nMerged;

	private transient Distance distance;
	
	private ACMessageService msgService;
	
	/**
	 * The parser receives whatever msgService is set at this point, so setMsgService has to come
	 * first for it to be used.
	 */
	public void init(final Parameters parameters, final VarList varList, final DataInput sharedData) {
		this.varList = varList;
		if (this.varList == null && sharedData != null) {
			this.varList = ACSerializationUtils.readObjectDirect(VarList.class, sharedData);
		}
		SettingParser parser = new SettingParser(this.varList, parameters, msgService);
        settings = parser.parse();
		
		if (settings.isOutlierHandling()) {
			this.outliers = new ArrayList<CFEntry>();
		}
	}

	public int getNMerged() {
		return nMerged;
	}
	
	/**
	 * The result must be a DCReducerResult, otherwise the cast throws ClassCastException.
	 */
	public void merge(final MapReduceResult result) {
		DCReducerResult r = (DCReducerResult)result;
		nCases += r.getNumCases();
		nExcludedCasee += r.getNumExcludedCasee();
		subclusters.addAll(r.getSubClusters());
		if (outliers != null) {
			outliers.addAll(r.getOutliers());
		}
		// The first merged result seeds the index and bound arrays. They are stored as returned
		// and widened element by element on later merges.
		if (contVarIndex == null) {
			contVarIndex = r.getContVarIndex();
			contVarMax = r.getContVarMax();
			contVarMin = r.getContVarMin();
		}
		// Built once, after the settings' index lists are set from the first result.
		if (autoClustering == null) {
			settings.setContVarIndex(contVarIndex);
			settings.setCatVarIndex(r.getCatVarIndex());
			distance = settings.createDistance();
			autoClustering = new AutoClustering(varList, settings);
		}
		// Each result is expected to carry as many continuous bounds as the first. For example, a
		// stored min of 2.0 and an incoming min of 1.5 give 1.5.
		for (int i = 0; i < contVarIndex.length; i++) {
			if (r.getContVarMax()[i] > contVarMax[i]) {
				contVarMax[i] = r.getContVarMax()[i];
			}
			if (r.getContVarMin()[i] < contVarMin[i]) {
				contVarMin[i] = r.getContVarMin()[i];
			}
		}
		nMerged++;
	}

	
	/**
	 * Must read fields in exactly the order writeObject writes them.
	 */
	public Object readObject(DataInput dataInput) throws IOException {
		nCases = dataInput.readLong();
		contVarMin = ACSerializationUtils.readDoubleArray(dataInput);
		contVarMax = ACSerializationUtils.readDoubleArray(dataInput);
		finalSubclusters = ACSerializationUtils.readObjectArrayList(CFEntry.class, dataInput);
		finalOutliers = ACSerializationUtils.readObjectArrayList(OutlierStats.class, dataInput);
		outlierStrength = dataInput.readDouble();
		clusterGoodness = ACSerializationUtils.readDoubleArray(dataInput);
		modelGoodness = dataInput.readDouble();
		disThresholds = ACSerializationUtils.readDoubleArray(dataInput);
		numOfActualOutliers =  dataInput.readInt();
		return this;
	}


	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeLong(nCases);
		ACSerializationUtils.writeDoubleArray(contVarMin, dataOutput);
		ACSerializationUtils.writeDoubleArray(contVarMax, dataOutput);
		ACSerializationUtils.writeObjectList(CFEntry.class, finalSubclusters, dataOutput);
		ACSerializationUtils.writeObjectList(OutlierStats.class,finalOutliers, dataOutput);
		dataOutput.writeDouble(outlierStrength);
		ACSerializationUtils.writeDoubleArray(clusterGoodness, dataOutput);
		dataOutput.writeDouble(modelGoodness);
		ACSerializationUtils.writeDoubleArray(disThresholds, dataOutput);
		dataOutput.writeInt(numOfActualOutliers);
	}


	public boolean finish() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("The number of sub-clusters="+subclusters.size());
		}
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("The number of outliers="+(outliers!=null?outliers.size():0));
		}
		 
		// mg is a one-element out-parameter for model goodness. cg collects per-cluster goodness,
		// and sub4RegClusters receives, for each final cluster, the entries grouped into it,
		// indexed like finalSubclusters.
		double[] mg = new double[]{0};
		DoubleArray cg = new DoubleArray();
		List<List<CFEntry>> sub4RegClusters = new ArrayList<List<CFEntry>>();
		if (settings.isAutoCluster()) {
			// The warning is only advisory, and clustering still runs.
			if ( nCases < settings.getMaxClusterNum() && settings.hasMsgService()) {
				settings.getMsgService().sendWarningMessage(Messages.CE_TOO_FEW_CASES, new Object[0]);
			}
			finalSubclusters = autoClustering.cluster(subclusters, (int)settings.getMinClusterNum(), (int)settings.getMaxClusterNum(), mg, cg, null, sub4RegClusters);
		} else {
			if( nCases < settings.getFixedClusterNum() && settings.hasMsgService()){
				settings.getMsgService().sendWarningMessage(Messages.CE_TOO_FEW_CASES, new Object[0]);
			}
			// The fixed count is passed as both the minimum and the maximum.
			finalSubclusters = autoClustering.cluster(subclusters, (int)settings.getFixedClusterNum(), (int)settings.getFixedClusterNum(), mg, cg, null, sub4RegClusters);
		}
		
		modelGoodness = mg[0];
		clusterGoodness = cg.toArray();
	
		// outliers is non-null here because init created it under the same setting.
		if (settings.isOutlierHandling() && outliers.size() > 0) {
			int numClusters = finalSubclusters.size();
			int numOutliers = outliers.size();
			
			List<List<CFEntry>> centers = new ArrayList<List<CFEntry>>(numClusters);
			disThresholds = new double[numClusters];
			double[] distances = new double[numClusters];
			double[] probabilities = new double[numClusters];
			
			for (int i = 0;  i < numClusters; i++) {
				List<CFEntry> regClusters = sub4RegClusters.get(i);
				List<CFEntry> centerList = new ArrayList<CFEntry>(regClusters.size());
				for (int j = 0; j < regClusters.size(); j++) {
					centerList.add(regClusters.get(j).center(settings.getCatVarCntIndex()));
				}
				centers.add(centerList);
			}
			// A cluster's threshold is the largest distance from the cluster to the centers of its
			// member entries.
			for (int i = 0;  i < numClusters; i++) {
				disThresholds[i] = computeThreshold(finalSubclusters.get(i), centers.get(i));
			}
			
			// Walks backwards so that remove(i) does not shift entries still to be visited.
			for (int i = numOutliers-1; i >= 0; i--) {
				CFEntry k = outliers.get(i);
				Tuple2<Integer, Double> item = getClosestEntry(k);
				// With a threshold of 2.0, an outlier at distance 1.5 is merged and one at 2.5
				// stays. The threshold is recomputed so later outliers see the grown cluster.
				if (item.second <= disThresholds[item.first]) {
					outliers.remove(i);
					finalSubclusters.get(item.first).merge(k);
					centers.get(item.first).add(k.center(settings.getCatVarCntIndex()));
					disThresholds[item.first] = computeThreshold(finalSubclusters.get(item.first), centers.get(item.first));
				}
			}
			
			numOutliers = numOfActualOutliers =  outliers.size();
			if (numOutliers > 0) {
				finalOutliers = new ArrayList<OutlierStats>(numOutliers);
				for (int i = 0; i < numOutliers; i++) {
					CFEntry k = outliers.get(i);
					OutlierStats stats = new OutlierStats(k);
					finalOutliers.add(stats);
					// probabilities is reused for every outlier, so each outlier stores its own
					// copy.
					stats.setStrength(computeStrength(k, distances, disThresholds, probabilities));	
					stats.setProbabilities(probabilities.clone());
				}
				
				Collections.sort(finalOutliers);
				// With 40 outliers and a top share of 0.05, index is 2 and the second sorted
				// strength is used. With 10 outliers the product truncates to 0 and is raised to
				// 1.
				int index = (int)(numOutliers*settings.getTopPercentOutliers());
				if (index == 0) {
					index = 1;
				}
				outlierStrength = finalOutliers.get(index-1).getStrength();
				// Keeps at most getExtremeOutlierClusters of the sorted outliers.
				numOutliers = Math.min(numOutliers, (int)settings.getExtremeOutlierClusters());
				finalOutliers = finalOutliers.subList(0, numOutliers);
				// A zero threshold anywhere makes the strength cutoff undefined, so it becomes
				// NaN.
				for (double d : disThresholds) {
					if (d == 0) {
						outlierStrength = Double.NaN;
						break;
					}
				}
			}
			
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("The total final number of outliers="+numOfActualOutliers);
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("The final number of outliers="+numOutliers);
			}
		}
		
		return true;
	}
	
	
	/**
	 * Starts at -Double.MAX_VALUE, so an empty center list returns that value.
	 */
	private double computeThreshold(CFEntry k, List<CFEntry> centers) {
		double max = -Double.MAX_VALUE;
		for (int j = 0; j < centers.size(); j++) {
			double d = distance.getDistance(k, centers.get(j));
			if (d > max) {
				max = d;
			}
		}
		return max;
	}
	
	/**
	 * Probabilities are a softmax of negative distances, shifted by the minimum to keep exp from
	 * underflowing. For distances 1 and 3 with both thresholds 2, the probabilities are 0.881 and
	 * 0.119, and the strength is 0.5*0.881 + 1.5*0.119 ≈ 0.62. The distances and probabilities
	 * arrays are filled as outputs.
	 */
	private double computeStrength(final CFEntry k, final double[] distances, final double[] thresholds, final double[] probabilities) {
		double strength = 0d;
		CFEntry c = k.center(settings.getCatVarCntIndex());
		double sum = 0d;
		//compute all the distances
		double min = Double.MAX_VALUE;
		for (int j = 0; j < finalSubclusters.size(); j++) {
			distances[j] = distance.getDistance(finalSubclusters.get(j), c);
			if (distances[j] < min) {
				min = distances[j];
			}
		}

		//compute the sum for probabilities
		for (int j = 0; j < finalSubclusters.size(); j++) {
			sum += Math.exp(-(distances[j]-min));
		}

		//compute the strength
		for (int j = 0; j < finalSubclusters.size(); j++) {
			probabilities[j] = Math.exp(-(distances[j]-min))/sum;
			// Clusters with a zero threshold add nothing to the strength.
			if (thresholds[j] > 0d) {
				strength += (distances[j]/thresholds[j])*probabilities[j];
			}
		}
		
		return strength;
	}
	
	private Tuple2<Integer, Double> getClosestEntry(final CFEntry k) {
		int index = -1;
		double mind = Double.MAX_VALUE;
		CFEntry c = k.center(settings.getCatVarCntIndex());
		for (int i = 0; i < finalSubclusters.size(); i++) {
			double d = distance.getDistance(c, finalSubclusters.get(i));
			// Strict comparison means ties keep the lower cluster index.
			if (d < mind) {
				mind = d;
				index = i;
			}
		}
		return new Tuple2<Integer, Double>(index, mind);
	}

	public double[] getContVarMin() {
		return contVarMin;
	}
	
	public double[] getContVarMax() {
		return contVarMax;
	}
	
	public List<CFEntry> getFinalSubclusters() {
		return finalSubclusters;
	}
	
	public List<OutlierStats> getFinalOutliers() {
		return finalOutliers;
	}
	
	public double getOutlierStrength() {
		return outlierStrength;
	}
	
	public double[] getClusterGoodness() {
		return clusterGoodness;
	}

	public double getModelGoodnesss() {
		return modelGoodness;
	}

	public VarList getVarList() {
		return varList;
	}

	public long getNumCases() {
		return nCases;
	}
	
	public long getNumExcludedCasee(){
		return nExcludedCasee;
	}

	public double[] getDisThresholds() {
		return disThresholds;
	}

	public int getNumOfActualOutliers() {
		return numOfActualOutliers;
	}
	
	public ACMessageService getMsgService() {
		return msgService;
	}

	public void setMsgService(final ACMessageService msgService) {
		this.msgService = msgService;
	}

}
