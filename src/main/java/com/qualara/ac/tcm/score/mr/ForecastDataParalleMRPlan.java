/*
 * Plans the data-parallel forecast step. The constructor groups the forecast entry names into
 * numbered reducer keys, as the data-parallel fit plan does, then spreads the names of the models
 * used for AR terms over the same keys in chunks. The grouping is built once, using the
 * superclass's capacities at construction time and a per-mapper maximum from the settings. Mapper
 * and reducer shared data both carry the given forecasted data with the grouping and input
 * variable list attached; without it, each gets a fresh object holding just those two.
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
 * Execution plan of TCM Score data parallel forecast step in map/reduce mode.
 */
public class ForecastDataParalleMRPlan extends TCMScoreDataParallePlan {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	TCMScoreSettings settings = null;

	/**
	 * Number of models a mapper can forecast, at most
	 */
	private int maxMapForecastAbility = 2000;

	/**
	 * List of target entry names a mapper can handle
	 */
	private List<String> entryNameList;

	/**
	 * List of model names used to generate AR term
	 */
	private List<String> arEntryNameList;

	private TCMScoreSharedData forecastedData = null;

	private Map<String, List<String>> keyTargetsInfo = null;

	private VarList inputVarList = null;

	/**
	 * Constructor
	 * @param parameters
	 * @param settings
	 * @param varList
	 * @param entryNameList
	 * @param arEntryNameList
	 * @param containerChannel
	 * @param forecastedData
	 */
	public ForecastDataParalleMRPlan(Parameters parameters,
			TCMScoreSettings settings, VarList varList,
			List<String> entryNameList, List<String> arEntryNameList,
			ContainerChannel containerChannel, TCMScoreSharedData forecastedData) {

		super(parameters, containerChannel);
		this.parameters = parameters;
		this.settings = settings;
		this.inputVarList = varList;
		this.entryNameList = entryNameList;
		this.arEntryNameList = arEntryNameList;
		this.containerChannel = containerChannel;
		this.forecastedData = forecastedData;

		// Capped by the same settings value that the fit plans use as their per-mapper maximum.
		maxMapForecastAbility = settings.getMapMaxFitModels();
		getSharedKeyTargetsInfo();
	}

	@Override
	public Tuple2<String, InputStream> getReducerSharedData() {
		Tuple2<String, InputStream> reducerSharedData = null;
		if (forecastedData != null) {
			forecastedData.AddKeyTargetsInfo(keyTargetsInfo);
			forecastedData.setVarList(inputVarList);
			reducerSharedData = TCMScoreUtils.generateSharedData(
					"DataParallelReduceSharedData",
					forecastedData);
		} else {
			reducerSharedData = TCMScoreUtils.generateSharedData(
					"DataParallelReduceSharedData",
					new TCMScoreSharedData(0, 0, null, false, false,
							inputVarList, keyTargetsInfo));
		}

		return reducerSharedData;
	}

	/**
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData#getMapperSharedData()
	 */
	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		// Attaches the grouping and variable list to the passed forecasted data object itself, as
		// getReducerSharedData does.
		if (forecastedData != null) {
			forecastedData.AddKeyTargetsInfo(keyTargetsInfo);
			forecastedData.setVarList(inputVarList);

			return TCMScoreUtils.generateSharedData(
					"DataParallelMapSharedData",
					forecastedData);
		} else {
			return TCMScoreUtils.generateSharedData(
					"DataParallelMapSharedData",
					new TCMScoreSharedData(0, 0, null, false, false,
							inputVarList, keyTargetsInfo));
		}
	}

	private Map<String, List<String>> getSharedKeyTargetsInfo() {

		if (keyTargetsInfo == null) {

			keyTargetsInfo = new HashMap<String, List<String>>();

			int entriesOfEachMapper = 0;
			/**
			 * Calc number of entries of each data parallel map instruction
			 */
			if (maxMapCapacity == 1) {
				// Same sizing as the data-parallel fit plan: 10 entries with reduce capacity 3 and
				// map capacity 4 give groups of 2 under keys "0" to "4". A size of zero or less
				// gives one name per key.
				entriesOfEachMapper = entryNameList.size() / maxReduceCapacity;

			} else {
				entriesOfEachMapper = entryNameList.size() / maxReduceCapacity
						- 1;
			}
			if (entriesOfEachMapper > maxMapForecastAbility) {
				entriesOfEachMapper = maxMapForecastAbility;
			}

			int num = 0;
			List<String> targetList = null;
			int reducerID = 0;
			for (String name : entryNameList) {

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

			// AR names are appended after the target names, so one key's list can hold both kinds.
			if(arEntryNameList != null && arEntryNameList.size() != 0) {
				int arEntriesOfEachReducer = 0;
				/**
				 * Calc number of AR entries of each reducer
				 */
				
				if(arEntryNameList.size()  > keyTargetsInfo.size() && keyTargetsInfo.size() != 1) {
					// Chunk size is the AR count divided by one fewer than the key count when
					// there are more AR names than keys and more than one key; otherwise it is 1.
					// For example, 7 AR names over 3 keys give 7/2 = 3.
					arEntriesOfEachReducer = arEntryNameList.size()
							/ (keyTargetsInfo.size() - 1);
					
				} else {
					arEntriesOfEachReducer = 1;
				}
				
				int index = 0;
				int key = 0;
				// Keys are taken in turn modulo the key count: in the example, key "0" gets three
				// names, "1" three and "2" one. With a single key, every AR name lands under "0".
				while (index < arEntryNameList.size()) {
					int i = 0;
					for (; i < arEntriesOfEachReducer && index < arEntryNameList.size(); index++, i++) {
						keyTargetsInfo.get(Integer.toString(key % keyTargetsInfo.size())).add
								(arEntryNameList.get(index));
					}
					
					key++;
				}
			}
		}

		return keyTargetsInfo;
	}
}
