/*
 * Holds the parts of a mining model as a plain bean: a function name and an algorithm name as
 * plain strings, statistics, an explanation, a mining schema, an extension, and a segmentation
 * that carries the component segments. Each field is stored and returned as given, with no checks
 * or defaults, so any field never set stays null. The part types are shared with other model
 * beans, such as NaiveBayesModel and NearestNeighborModel.
 */
package com.qualara.ac.output.xmldata.pmml.mining;

import com.qualara.ac.output.xmldata.pmml.Extension;
import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

@SuppressWarnings("PMD")
public class MiningModel {
	
	private String functionName;
	
	private ModelStats modelStats;
	
	private ModelExplanation modelExplanation;
	
	private MiningSchema miningSchema;
	
	/**
	 * Segment lookup by id goes through Segmentation.getSegment rather than through this class.
	 */
	private Segmentation segmentation;
	
	private String algorithmName;
	
	private Extension extension;

	/**
	 * A plain String, unlike the enum-typed function names in NaiveBayesModel and
	 * NearestNeighborModel, so any value is accepted.
	 */
	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public void setModelStats(ModelStats modelStats) {
		this.modelStats = modelStats;
	}

	public ModelStats getModelStats() {
		return modelStats;
	}

	public ModelExplanation getModelExplanation() {
		return modelExplanation;
	}

	public void setModelExplanation(ModelExplanation modelExplanation) {
		this.modelExplanation = modelExplanation;
	}

	public MiningSchema getMiningSchema() {
		return miningSchema;
	}

	public void setMiningSchema(MiningSchema miningSchema) {
		this.miningSchema = miningSchema;
	}

	public Segmentation getSegmentation() {
		return segmentation;
	}

	public void setSegmentation(Segmentation segmentation) {
		this.segmentation = segmentation;
	}

	public Extension getExtension() {
		return extension;
	}

	public void setExtension(Extension extension) {
		this.extension = extension;
	}
	
	public String getAlgorithmName() {
		return algorithmName;
	}

	public void setAlgorithmName(String algorithmName) {
		this.algorithmName = algorithmName;
	}
}
