/*
 * Gathers summary facts about a tree model from two input containers and renders them as a
 * pivot-table JSON leaf. extract reads the StatXML container (the first model's predictive summary
 * and diagnostics, plus the targetField parameter) and the PMML container (active mining fields as
 * predictors), storing each result in a field. generate later copies those fields into a template
 * map, so extract must run first or the defaults are emitted. The predictor list is appended to
 * and never cleared, so a second extract on the same instance repeats every name.
 */
package com.qualara.ac.output.tree.output;

import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.tree.LeafJson;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.TableGenerator;
import com.qualara.ac.output.tree.output.data.TreeContainerType;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.pmml.common.MiningField;
import com.qualara.ac.output.xmldata.statxml.ModelDiagnostics;
import com.qualara.ac.output.xmldata.statxml.PMMLModel;
import com.qualara.ac.output.xmldata.statxml.PredictiveSummary;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.common.StatisticName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelInformation implements GeneratorBase {

	/**
	 * Default constructor
	 */
	public ModelInformation() {}

	/**
	 * These defaults stay in the output when the StatXML has no model list, summary or
	 * diagnostics.
	 */
	private String algorithmName = "";
	private String targetField ="";
	private ArrayList<String> predictorFieldsValues =new ArrayList<String>();
	private int numberOfRecords =0;
	private int numberOfNodes =0;
	private int treeDepth =0;
	
	/* (non-Javadoc)
	 * @see com.qualara.ac.output.base.GeneratorBase#extract(java.lang.String, com.qualara.ac.output.base.OutputSettingBase, com.qualara.ac.output.base.InputContainer)
	 */
	@Override
	public Boolean extract(String outputWidgetName,
			OutputSettingBase outputSettings, InputContainer inputContainer) {
		
		PMMLModel pmmlModel;
		PredictiveSummary ps;
		ModelDiagnostics md;
				
		// Both containers are required, and a missing one returns false before any field is
		// changed.
		StatXML statXML = (StatXML) inputContainer.getContainerWhithoutException(TreeContainerType.STATXML);
		if (statXML == null) {
			return false;
		}
		
		PMML pmml = (PMML) inputContainer.getContainerWhithoutException(TreeContainerType.PMML);
		if (pmml == null) {
			return false;
		}
		
		List <PMMLModel> pmmlModels = statXML.getPMMLModelList();

		if(pmmlModels!=null && !pmmlModels.isEmpty()){
	
			// Only the first model in the list is read, and any later models are ignored.
			pmmlModel= pmmlModels.get(0);

			if(pmmlModel!=null){
				ps = pmmlModel.getPredictiveSummary();
				
				if(ps!=null){
					// A null total frequency or model size becomes 0, and fractional values are
					// truncated by intValue, so 12.9 gives 12.
					this.numberOfRecords = (ps.getTotalFreq()==null)? 0: ps.getTotalFreq().intValue();
					this.numberOfNodes= (ps.getModelSize()==null)? 0:ps.getModelSize().intValue();
					this.algorithmName= ps.getAlgorithmName();
				}
				
				md = pmmlModel.getModelDiagnostics();
				if(md!=null){
					// Depth is the treeDepth diagnostic statistic, truncated to an int.
					this.treeDepth = md.getStatistic(StatisticName.treeDepth).intValue();

				}
			}				
		}
		

		// The target field is read even when the model list is absent or empty.
		targetField = statXML.getParameterValue("targetField");
		
		// Only fields whose usage type is active count as predictors, and they are kept in
		// mining-schema order.
		List <MiningField> miningFields = pmml.getTreeModel().getMiningSchema().getMiningFieldList();
		if(miningFields.size()>0){
			for (MiningField miningField : miningFields) {
				if(miningField.getUsageType() == MiningField.FieldUsageType.active){
					predictorFieldsValues.add(miningField.getName());
				}
			}
		}
		
		// Returns true once both containers exist, even if no model statistics were found.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.output.base.GeneratorBase#validate()
	 */
	@Override
	public Boolean validate() {
		// Nothing is checked, so generation always proceeds.
		return true;
	}

	@Override
	public NodeBase generate(TableGenerator generator) {
		// The map keys are the names the template reads, and the predictor list goes under
		// pfValues.
		Map<String, Object> output = new HashMap<String, Object>();
		
		output.put("algorithmName", this.algorithmName);
		output.put("targetField", this.targetField);
		output.put("pfValues", this.predictorFieldsValues);
		output.put("numberOfRecords", this.numberOfRecords);
		output.put("numberOfNodes", this.numberOfNodes);
		output.put("treeDepth", this.treeDepth);
		
		String json = generator.Generator("com/qualara/ac/output/tree/vm/ModelInformation.vm", output);
		return new LeafJson("ModelInformation",
				LeafJson.JSON_TYPE.pivotTable, "ModelInformation", json, null);
	}

	public String getAlgorithmName() {
		return this.algorithmName;
	}

	public void setAlgorithmName(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	public String getTargetField() {
		return this.targetField;
	}

	public void setTargetField(String targetField) {
		this.targetField = targetField;
	}

	public int getNumberOfRecords() {
		return this.numberOfRecords;
	}

	public void setNumberOfRecords(int numberOfRecords) {
		this.numberOfRecords = numberOfRecords;
	}

	public int getNumberOfNodes() {
		return this.numberOfNodes;
	}

	public void setNumberOfNodes(int numberOfNodes) {
		this.numberOfNodes = numberOfNodes;
	}

	public int getTreeDepth() {
		return this.treeDepth;
	}

	public void setTreeDepth(int treeDepth) {
		this.treeDepth = treeDepth;
	}

	/**
	 * This returns the live list, so changes made through it appear in the next generate.
	 */
	public ArrayList<String> getPredictorFieldsValues() {
		return this.predictorFieldsValues;
	}

	/**
	 * This replaces the list, and a later extract appends to the list passed in here.
	 */
	public void setPredictorFieldsValues(ArrayList<String> predictorFieldsValues) {
		this.predictorFieldsValues = predictorFieldsValues;
	}

}
