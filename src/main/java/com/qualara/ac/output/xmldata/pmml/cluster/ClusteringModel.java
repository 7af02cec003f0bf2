/*
 * Holds one clustering model's description: its name, mining function, algorithm, model class and
 * declared cluster count, together with its mining schema, output, statistics, explanation,
 * comparison measure, clustering fields, clusters and extension. Beyond plain accessors it answers
 * derived queries: the total size over all clusters, lookup of a cluster by name, and the active
 * and supplementary mining fields, which are filtered from the mining schema and cached on first
 * request. The schema must be set before either feature list is first read, and the cluster list
 * before any cluster query, because iterating a null list throws NullPointerException.
 */
package com.qualara.ac.output.xmldata.pmml.cluster;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.pmml.common.Importance;
import com.qualara.ac.output.xmldata.pmml.common.MiningField;
import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.dictionary.Extension;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

import java.util.ArrayList;
import java.util.List;

@Copyright
public class ClusteringModel {
	/**
	 * Kind of mining task; it is only stored and returned, and no logic in this class branches on
	 * it.
	 */
	public enum MiningFunction {
		associationRules, sequences, classification, regression, clustering, timeSeries
	}

	public enum modelClassType {
		centerBased, distributionBased
	}

	private String modelName;
	private MiningFunction functionName;
	private String algorithmName;
	private modelClassType modelClass;
	/**
	 * Declared cluster count, stored apart from clusterList; nothing here checks that the two
	 * agree.
	 */
	private int numberOfClusters;

	private MiningSchema miningSchema;
	private Output output;
	private ModelStats modelStats;
	private ModelExplanation modelExplanation;
	private ComparisonMeasure comparisonMeasure;
	private List<ClusteringField> clusteringFieldList;
	private List<Cluster> clusterList;

	private Extension extensionElem;

	/**
	 * Caches filled on the first call to the matching getter and never rebuilt, so a later
	 * setMiningSchema leaves them holding the earlier schema's fields.
	 */
	private List<MiningField> clusterFeatureList;
	private List<MiningField> clusterEvalFeatureList;

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public MiningFunction getFunctionName() {
		return functionName;
	}

	public void setFunctionName(MiningFunction functionName) {
		this.functionName = functionName;
	}

	public String getAlgorithmName() {
		return algorithmName;
	}

	public void setAlgorithmName(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	public modelClassType getModelClass() {
		return modelClass;
	}

	public void setModelClass(modelClassType modelClass) {
		this.modelClass = modelClass;
	}

	public int getNumberOfClusters() {
		return numberOfClusters;
	}
	/**
	 * Adds the size of every cluster in clusterList: clusters of sizes 10, 25 and 5 give 40, and
	 * an empty list gives 0.
	 */
	public int getTotalClusterSize(){
	        int totalClusterSize = 0; 
	        for(Cluster cluster:clusterList){
	            totalClusterSize += cluster.getSize();
	        }
                return totalClusterSize;
	}
	public void setNumberOfClusters(int numberOfClusters) {
		this.numberOfClusters = numberOfClusters;
	}

	public void setMiningSchema(MiningSchema miningSchema) {
		this.miningSchema = miningSchema;
	}

	public void setComparisonMeasure(ComparisonMeasure comparisonMeasure) {
		this.comparisonMeasure = comparisonMeasure;
	}

	public void setClusterList(List<Cluster> clusterList) {
		this.clusterList = clusterList;
	}

	public Output getOutput() {
		return output;
	}

	public void setOutput(Output output) {
		this.output = output;
	}

	public ModelStats getModelStats() {
		return modelStats;
	}

	public void setModelStats(ModelStats modelStats) {
		this.modelStats = modelStats;
	}

	public List<ClusteringField> getClusteringFieldList() {
		return clusteringFieldList;
	}

	public void setClusteringFieldList(
			List<ClusteringField> clusteringFieldList) {
		this.clusteringFieldList = clusteringFieldList;
	}

	public MiningSchema getMiningSchema() {
		return miningSchema;
	}

	public ComparisonMeasure getComparisonMeasure() {
		return comparisonMeasure;
	}

	public List<Cluster> getClusterList() {
		return clusterList;
	}

	/**
	 * Linear scan that returns the first cluster whose name equals clusterName, or null if none
	 * does; clusterName must not be null because equals is called on it.
	 */
	public Cluster getCluster(String clusterName) {
		for (Cluster cluster : clusterList) {
			if (clusterName.equals(cluster.getClusterName())) {
				return cluster;
			}
		}
		return null;
	}

	/**
	 * Keeps only fields whose usage type is active, in schema order; fields with a null usage type
	 * are left out.
	 */
	public List<MiningField> getClusterFeatureList() {
		if (null == clusterFeatureList) {
			clusterFeatureList = new ArrayList<MiningField>();
			for (MiningField miningField : getMiningSchema()
					.getMiningFieldList()) {
				if (miningField.getUsageType() == MiningField.FieldUsageType.active) {
					clusterFeatureList.add(miningField);
				}
			}
		}
		return clusterFeatureList;
	}

	/**
	 * Reads from the PMML document's clustering model and returns 0 when there is none. Every
	 * supplementary field is scanned, and every importance whose data usage is exactly "training"
	 * overwrites the result, so the last match wins: training importances 0.3 then 0.7 give 0.7.
	 * Each importance's data usage must be non-null for compareTo.
	 */
	public static double getClusterImportance(PMML pmml) {
		double clusterImportance = 0;
		ClusteringModel clusteringModel = pmml.getClusteringModel();
		if (clusteringModel != null) {

			for (MiningField miningField : clusteringModel.getMiningSchema()
					.getMiningFieldList()) {
				if (miningField.getUsageType() == MiningField.FieldUsageType.supplementary) {
					List<Importance> importanceList = miningField
							.getImportanceList();
					for (Importance importance : importanceList) {
						if (importance.getDataUsage().compareTo("training") == 0) {
							clusterImportance = importance.getValue();
						}
					}
				}
			}

		}

		return clusterImportance;

	}

	/**
	 * Same lazy caching as getClusterFeatureList, but it keeps supplementary fields instead of
	 * active ones.
	 */
	public List<MiningField> getClusterEvalFeatureList() {
		if (null == clusterEvalFeatureList) {
			clusterEvalFeatureList = new ArrayList<MiningField>();

			List<MiningField> miningFieldList = getMiningSchema()
					.getMiningFieldList();
			for (MiningField miningField : miningFieldList) {
				if (miningField.getUsageType() == MiningField.FieldUsageType.supplementary) {
					clusterEvalFeatureList.add(miningField);
				}
			}
		}
		return clusterEvalFeatureList;
	}

	public ModelExplanation getModelExplanation() {
		return modelExplanation;
	}

	public void setModelExplanation(ModelExplanation modelExplanation) {
		this.modelExplanation = modelExplanation;
	}

	public Extension getExtension() {
		return extensionElem;
	}

	public void setExtension(Extension extension) {
		this.extensionElem = extension;
	}
}
