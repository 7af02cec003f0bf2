/*
 * Builds the predictor-importance visualization leaf for a tree model. extract pulls every PMML
 * mining field whose importance is not zero into two parallel lists, sorts both with one shared
 * index order, and flags when more than ten remain. generate either returns a warning-only leaf
 * keyed AEQTE0001E or renders a template that reads this object through its getters. generate uses
 * the notification captured by extract, so extract must run first.
 */
package com.qualara.ac.output.tree.output;

import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.tree.LeafJson;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.Notification;
import com.qualara.ac.output.common.Sort;
import com.qualara.ac.output.common.TableGenerator;
import com.qualara.ac.output.common.exception.OutputMessageException;
import com.qualara.ac.output.common.i18n.as.OutputMessages;
import com.qualara.ac.output.tree.output.data.TreeContainerType;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.pmml.common.MiningField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PredictorImportance implements GeneratorBase {
	/**
	 * Entry i of the names list belongs to entry i of the importances list, so replacing one list
	 * through its setter requires a matching replacement of the other.
	 */
	private List<String> predictorNames = new ArrayList<>();
	private List<Double> predictorImportances = new ArrayList<>();
	/**
	 * Set to true by extract when more than ten predictors have non-zero importance, and exposed
	 * through isNeedFootnote.
	 */
	private boolean isMoreThanTen;
	private Notification notification;
	private String warningMsgKey;

	public List<String> getPredictorNames() {
		return predictorNames;
	}

	public void setPredictorNames(List<String> predictorNames) {
		this.predictorNames = predictorNames;
	}

	public List<Double> getPredictorImportances() {
		return predictorImportances;
	}

	public void setPredictorImportances(List<Double> predictorImportances) {
		this.predictorImportances = predictorImportances;
	}

	public boolean isNeedFootnote() {
		return isMoreThanTen;
	}

	/**
	 * Collects the predictors with a non-zero importance and sorts them.
	 * @return false if no PMML is available
	 * @throws OutputMessageException if the PMML is incomplete
	 */
	@Override
	public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings,
			InputContainer inputContainer) throws OutputMessageException {

		// The notification is captured before the PMML check, so it is set even when extract
		// returns false.
		notification = (Notification) inputContainer.getContainerWhithoutException(TreeContainerType.NOTIFICATION);

		PMML pmml = (PMML) inputContainer.getContainerWhithoutException(TreeContainerType.PMML);
		if (pmml == null) {
			return false;
		}

		// A missing tree model, mining schema or field list surfaces as a NullPointerException,
		// which the catch turns into a Bad_XML_File message exception tagged [Tree].
		try{
			List <MiningField> miningFields = pmml.getTreeModel().getMiningSchema().getMiningFieldList();

			if(miningFields.size()>0){
				for (MiningField miningField : miningFields) {
					// Only an importance of exactly zero is excluded, so the importances 0.4, 0.0
					// and 0.6 keep two predictors.
					if(miningField.getImportance() != 0.0){
						predictorNames.add(miningField.getName());
						predictorImportances.add(miningField.getImportance());
					}
				}
			}

			// Eleven kept predictors set the flag, while exactly ten leave it false.
			if(predictorImportances.size() > 10){
				isMoreThanTen = true;
			}
			else{
				isMoreThanTen = false;
			}

			// One index order is applied to both lists so that names stay paired with their
			// importances.
			List<Integer> sortIndexTemp = Sort.getsortindex(predictorImportances);
			predictorNames = Sort.sortByIndex(predictorNames, sortIndexTemp);
			predictorImportances = Sort.sortByIndex(predictorImportances, sortIndexTemp);

		}catch (NullPointerException e) {
			throw new OutputMessageException(OutputMessages.Bad_XML_File, e.getLocalizedMessage(), "[Tree]");
		}

		return true;
	}

	@Override
	public Boolean validate() {
		return true;
	}

	@Override
	public NodeBase generate(TableGenerator generator) {
		// Any notification entry under this key takes precedence over the extracted data, and the
		// leaf carries only the translated message with no JSON.
		if (notification.getValueByKey("AEQTE0001E").size() > 0) {
			warningMsgKey = "AEQTE0001E";
			Map<String, String> msgMap = new HashMap<String, String>();
			msgMap.put(warningMsgKey, generator.getProcessor().process(warningMsgKey)); 
			return new LeafJson("PredictorImportance",
					LeafJson.JSON_TYPE.visualization, "PredictorImportance", null, null, msgMap);
		}else if (predictorImportances.isEmpty() || predictorNames.isEmpty()){
			warningMsgKey = "AEQTE0001E";
			Map<String, String> msgMap = new HashMap<String, String>();
			msgMap.put(warningMsgKey, generator.getProcessor().process(warningMsgKey)); 
			return new LeafJson("PredictorImportance",
					LeafJson.JSON_TYPE.visualization, "PredictorImportance", null, null,msgMap);
		}else {
			// The template receives this object itself rather than a map.
			String json = generator.Generator("com/qualara/ac/output/tree/vm/PredictorImportance.vm", this);
			return new LeafJson("PredictorImportance",
					LeafJson.JSON_TYPE.visualization, "PredictorImportance", json, null);
		}
	}

}
