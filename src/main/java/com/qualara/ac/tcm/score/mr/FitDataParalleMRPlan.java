/*
 * Plans the data-parallel fit step by splitting the fit entry names into numbered groups, one per
 * reducer key, and shipping that grouping to mappers and reducers as serialized shared data. The
 * constructor builds the grouping once, using the capacities the superclass holds at that moment
 * and the per-mapper maximum from the settings. Reducers receive the given forecasted data with
 * the grouping and input variable list attached. Mappers always get a fresh shared-data object
 * holding just those two.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Execution plan of TCM Score data parallel fit step in map/reduce mode. 
 */
public class FitDataParalleMRPlan extends TCMScoreDataParallePlan {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private TCMScoreSettings settings = null;

	/**
	 * Number of models a mapper can fit, at most
	 */
	private int maxMapFitAbility = 200;

	/**
	 * List of target entry names a mapper can handle
	 */
	private List<String> entryNameList;

	private TCMScoreSharedData forecastedData = null;
	
	private Map<String, List<String>> keyTargetsInfo = null;
	
	private VarList inputVarList = null;
	/**
	 * Constructor
	 * @param parameters
	 * @param settings
	 * @param varList
	 * @param entryNameList
	 * @param containerChannel
	 * @param forecastedData
	 */
	public FitDataParalleMRPlan(Parameters parameters, TCMScoreSettings settings,
			VarList varList, List<String> entryNameList,
			ContainerChannel containerChannel,
			TCMScoreSharedData forecastedData) {
		super(parameters, containerChannel);
		this.parameters = parameters;
		this.settings = settings;
		this.inputVarList = varList;
		this.entryNameList = entryNameList;
		this.containerChannel = containerChannel;
		this.forecastedData = forecastedData;

		maxMapFitAbility = this.settings.getMapMaxFitModels();
		getSharedKeyTargetsInfo();
	}

	@Override
	public Tuple2<String, InputStream> getReducerSharedData() {
		Tuple2<String, InputStream> reducerSharedData = null;
		// Attaches the grouping and variable list to the passed forecasted data object itself
		// before serializing it.
		if(forecastedData != null) {
			forecastedData.AddKeyTargetsInfo(keyTargetsInfo);
			forecastedData.setVarList(inputVarList);
			reducerSharedData = TCMScoreUtils.generateSharedData(
					"DataParallelReduceSharedData", forecastedData);
		} else {
			reducerSharedData = TCMScoreUtils.generateSharedData(
					"DataParallelReduceSharedData", new TCMScoreSharedData(
							0, 0, null, false, false, inputVarList, keyTargetsInfo));	
		}
		
		return reducerSharedData;
	}
	
	private Map<String, List<String>> getSharedKeyTargetsInfo() {
		if(keyTargetsInfo == null) {
			keyTargetsInfo = new HashMap<String, List<String>>();
			
			int entriesOfEachMapper = 0;
			/**
			 * Calc number of entries of each data parallel map instruction
			 */
			if (maxMapCapacity == 1) {
				// Group size is the entry count divided by the reduce capacity, minus one unless
				// the map capacity is 1. For example, 10 entries with reduce capacity 3 and map
				// capacity 4 give 10/3-1 = 2, so keys "0" to "4" hold two names each. A result of
				// zero or less puts each name under its own key.
				entriesOfEachMapper = entryNameList.size() / maxReduceCapacity;
			} else {
				entriesOfEachMapper = entryNameList.size() / maxReduceCapacity
						- 1;
			}
			if (entriesOfEachMapper > maxMapFitAbility) {
				entriesOfEachMapper = maxMapFitAbility;
			}
			
			int num = 0;
			List<String> targetList = null;
			int reducerID = 0;
			for (String name : entryNameList) {
				// A new list and the next decimal key start whenever the count has been reset.
				// Both branches below add the name and only reaching the group size resets the
				// count, so the last group may be shorter.
				if (num == 0) {
					targetList = new ArrayList<String>();
					keyTargetsInfo.put(Integer.toString(reducerID), targetList);
					reducerID++;
				}
				num++;
				if (num >= entriesOfEachMapper) {
					targetList.add(name);
					num = 0;
				} else {
					targetList.add(name);
				}
			}
		}
		
		return keyTargetsInfo;
	}
	
	/**
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData#getMapperSharedData()
	 */
	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		
		return TCMScoreUtils.generateSharedData(
				"DataParallelMapSharedData", new TCMScoreSharedData(
						0, 0, null, false, false, inputVarList, keyTargetsInfo));
	}
}
