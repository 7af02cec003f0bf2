/*
 * Holds a decision tree model read from PMML: the function and algorithm names, schema,
 * statistics, explanation, root Node, targets, model name and extensions. Nearly every accessor
 * just stores or returns a field. setAlgorithmName rewrites the name "C5", and getExtensionValue
 * reads one named extension as a number. Its Extension type comes from the pmml package, not from
 * pmml.dictionary as in the time series model.
 */
package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.Extension;
import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

import java.util.List;

@Copyright
public class TreeModel
{
	private String functionName;
	private String algorithmName;
	private MiningSchema miningSchema;
	private ModelStats modelStats;
	private ModelExplanation modelExplanation;
	private Node node;
	private Targets targets;
	private String modelName;
	private List<Extension> extensionList;
	
	public String getFunctionName()
	{
		return functionName;
	}
	public void setFunctionName(String functionName)
	{
		this.functionName = functionName;
	}
	public String getAlgorithmName()
	{
		return algorithmName;
	}
	/**
	 * The argument must be non-null, because equals is called on the stored value right after it
	 * is assigned.
	 */
	public void setAlgorithmName(String algorithmName) 
	{
		// C5 is shown as C5.0
		this.algorithmName = algorithmName;
		// The match is exact and case-sensitive, so "c5" or "C5.0" are stored unchanged.
		if (this.algorithmName.equals("C5")) {
			this.algorithmName = "C5.0";
		}		
	}
	public MiningSchema getMiningSchema()
	{
		return miningSchema;
	}
	public void setMiningSchema(MiningSchema miningSchema)
	{
		this.miningSchema = miningSchema;
	}
	public ModelStats getModelStats()
	{
		return modelStats;
	}
	public void setModelStats(ModelStats modelStats)
	{
		this.modelStats = modelStats;
	}
	public Node getNode()
	{
		return node;
	}
	public void setNode(Node node)
	{
		this.node = node;
	}
	public Targets getTargets()
	{
		return targets;
	}
	public void setTargets(Targets targets)
	{
		this.targets = targets;
	}

	public ModelExplanation getModelExplanation()
	{
		return modelExplanation;
	}
	public void setModelExplanation(ModelExplanation modelExplanation)
	{
		this.modelExplanation = modelExplanation;
	}
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public List<Extension> getExtensionList() {
		return extensionList;
	}
	public void setExtensionList(List<Extension> extensionList) {
		this.extensionList = extensionList;
	}
	/**
	 * Scans every extension rather than stopping at the first match, so the last matching entry
	 * with a parseable value is returned. A matching entry that fails to parse returns NaN at
	 * once. When the list is null or empty, or no name matches, the result is NaN. For example,
	 * "depth"="4" gives 4.0, and "depth"="x" gives NaN. extName must be non-null whenever the list
	 * has entries.
	 */
	public Double getExtensionValue(String extName) {
		Double result = Double.NaN;
		if (extensionList != null && !extensionList.isEmpty()) {
			for (Extension ext : extensionList) {
				if (extName.equals(ext.getName())) {
					try {
						result = Double.parseDouble(ext.getValue());
					} catch (NumberFormatException nfe) {
						return Double.NaN;
					}
				}
			}
		}
		return result;
	}
	
}
