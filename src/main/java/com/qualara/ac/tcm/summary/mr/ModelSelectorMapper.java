package com.qualara.ac.tcm.summary.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.ac.tcm.summary.base.SummaryUtils;
import com.qualara.ac.tcm.summary.output.SelectRes;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.analyticframework.api.container.ReadableContainer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model Selector Mapper For Model Selector Plan.This class was used by MR.
 */
public class ModelSelectorMapper {
	
	/**
	 * Copyright Information
	 * @return copy right information
	 */
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	//store summary setting
	private SummarySetting setting = null;
	//tcm score container
	private ReadableContainer tcmxmlCon = null;
	//targetSeriesGraph
	private TargetPredictorGraph targetPredictGraph = null;
	//target name list for selection
	private List<String> entryNameList = null;
	
	private ModelManager modelMgr = null;
	
	//store the fieldID of Selected models
	private String[] fieldIDArray = null;
	//store the statistics of Selected models
	private double[] valueArray = null;
	
	/**
	 * Constructor for model selector mapper
	 * @param setting summary setting
	 * @param tcmxmlCon tcmxml container
	 * @param targetPredictGraph targetSeriesGraph
	 * @param entryNameList target entry list for selection
	 */
	public ModelSelectorMapper(SummarySetting setting,
		ReadableContainer tcmxmlCon, TargetPredictorGraph targetPredictGraph,
		List<String> entryNameList) {
		this.setting = setting;
		this.tcmxmlCon = tcmxmlCon;
		this.targetPredictGraph = targetPredictGraph;
		this.entryNameList = entryNameList;
		
		modelMgr = 	new ModelManager();
	}
	
	/**
	 * select model for the target
	 */
	public void selectModels() {
		//select top model for target
		int topN = 0;
		
		// topN is bounded by both the graph's total target count and the number of entries this
		// mapper handles.
		topN = SummaryUtils.getNumberOfTopN(setting, 
				targetPredictGraph.getAllTargetSeries().size(),
				entryNameList.size());
		
		modelMgr.getModels(tcmxmlCon, entryNameList,
				0, entryNameList.size());
		Map<FieldID, TCMScoreModel> modelsMap = modelMgr.getTCMModels();
		
		//get fieldID list from the selected map
		Set<FieldID> fieldIDSet = modelsMap.keySet();
		Map<String, Double> modelStatMap = new HashMap<String, Double>();
		// Only RSQUARE, AIC, BIC, RMSE and RMSPE add values; any other type leaves modelStatMap
		// empty.
		for (FieldID fieldID : fieldIDSet) {
			if (setting.getFitStatType().equals("RSQUARE")) {
				modelStatMap.put(fieldID.toString(),
						modelsMap.get(fieldID).getrSquare());
			} else if (setting.getFitStatType().equals("AIC")) {
				modelStatMap.put(fieldID.toString(),
						modelsMap.get(fieldID).getAic());
			} else if (setting.getFitStatType().equals("BIC")) {
				modelStatMap.put(fieldID.toString(),
						modelsMap.get(fieldID).getBic());
			} else if (setting.getFitStatType().equals("RMSE")) {
				modelStatMap.put(fieldID.toString(),
						modelsMap.get(fieldID).getRmse());
			} else if (setting.getFitStatType().equals("RMSPE")) {
				modelStatMap.put(fieldID.toString(),
						modelsMap.get(fieldID).getRmspe());
			}			
		}
		
		Map<String, Double> sortedMap = null;
		// RSQUARE sorts descending and the others ascending, matching isTop, so the output is
		// best-first as the merge in getTopNModelsInfo expects.
		if (setting.getFitStatType().equals("RSQUARE")) {
			//Sort by Descending
			sortedMap = SummaryUtils.sortMapByValue(modelStatMap, false);
		} else {
			sortedMap = SummaryUtils.sortMapByValue(modelStatMap, true);
		}
		
		int totalTargets = sortedMap.size();
		
		// Arrays always have topN slots; if fewer models were loaded, trailing slots stay null and
		// 0.0.
		fieldIDArray = new String[topN];
		valueArray = new double[topN];
		Iterator<Map.Entry<String, Double>> iter = sortedMap.entrySet().iterator();
		for (int index = 0; iter.hasNext() && index < topN; index++) {
			Map.Entry<String, Double> entry = iter.next();
			fieldIDArray[index] = entry.getKey();
			valueArray[index] = entry.getValue();
		}		
	}
	
	/**
	 * get the selected model
	 * @return Map of selected model
	 */
	public Map<String, ACSerializable> getSelectedModel() {
		Map<String, ACSerializable> selectedRes = 
		        new HashMap<String, ACSerializable>();
		// The result is keyed by the first entry name only. selectModels must run first, because
		// fieldIDArray is null until then.
		selectedRes.put(entryNameList.get(0),
				new SelectRes(fieldIDArray.length, 
						fieldIDArray, valueArray));
		return selectedRes;
	}
	
	
	/**
	 * Needs selectModels first; appends every slot, including unfilled ones.
	 */
	public void getSelectModel(List<String> selectedModelNameList, List<Double> statsValueList) {
		for (int i = 0; i < fieldIDArray.length; i++) {
			selectedModelNameList.add(fieldIDArray[i]);
			statsValueList.add(valueArray[i]);
		}
	}

}
