/*
 * Data-parallel plan for re-estimation that splits the entry names into numbered groups once, in
 * the constructor. The same grouping is shipped as shared data to both mappers and reducers. Group
 * size comes from the inherited map and reduce capacities, capped by the per-mapper re-estimation
 * limit from settings. Group "0" also receives three general model file names.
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
import java.util.Properties;

public class ReestimateDataParalleMRPlan extends TCMScoreDataParallePlan {
    public String copyright() {
		return "Copyright Example Holdings 2011";
	}
	
	TCMScoreSettings settings=null;
	protected Properties properties;
	private int maxMapReestimateAbility=200;
	private List<String> entryNameList;
	private Map<String,List<String>> keyTargetsInfo=null;
	private VarList inputVarList = null;

	public ReestimateDataParalleMRPlan(Parameters parameters, TCMScoreSettings settings, VarList varList,
				List<String> entryNameList, ContainerChannel containerChannel) {
		super(parameters, containerChannel);
		
		this.parameters = parameters;
		this.settings = settings;
		this.inputVarList = varList;
		this.entryNameList = entryNameList;
		this.containerChannel = containerChannel;
		// Replaces the default limit of 200 with the settings value before grouping reads it.
		this.maxMapReestimateAbility = settings.getMapMaxReestimateModels();
		
		// Builds keyTargetsInfo eagerly so both shared-data getters find it already set.
		getSharedKeyTargetsInfo();
		
	}
		
	public Tuple2<String, InputStream> getReducerSharedData() {
		Tuple2<String, InputStream> reducerSharedData = null;
		reducerSharedData = TCMScoreUtils.generateSharedData("DataParallelReduceSharedData",
				new TCMScoreSharedData(0, 0, null, false, false, inputVarList, keyTargetsInfo));
		return reducerSharedData;
	}

	private  Map<String,List<String>> getSharedKeyTargetsInfo(){
		if(keyTargetsInfo==null){
			keyTargetsInfo=new HashMap<String,List<String>>();
			int entriesOfEachMapper = 0;

			// Example with 10 entries and maxReduceCapacity 3: when maxMapCapacity is 1 the size
			// is 10/3 = 3; otherwise it is 10/3 - 1 = 2, because the subtraction applies after the
			// integer division.
			if (this.maxMapCapacity == 1) {
				entriesOfEachMapper = entryNameList.size()
						/ this.maxReduceCapacity;
			} else {
				entriesOfEachMapper = entryNameList.size()
						/ this.maxReduceCapacity-1;
			}

			if (entriesOfEachMapper > this.maxMapReestimateAbility) {
				entriesOfEachMapper = this.maxMapReestimateAbility;
			}

			int num = 0;
			List<String> targetList = null;
			int reducerID = 0;
			// Names are dealt out in order, and a new group keyed by the next reducer id starts
			// whenever num is 0. With size 3 and 10 names, groups 0 to 2 hold three names each and
			// group 3 holds one. A size of 0 or less puts each name in its own group.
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
			
			// the general model files go with the first group
			keyTargetsInfo.get("0").add("StatXML.xml");
			// These additions need at least one entry name; otherwise no group "0" exists.
			keyTargetsInfo.get("0").add("TCMGraph.json");
			keyTargetsInfo.get("0").add("TSDPOutput.json");
			
			
		}
		
		return keyTargetsInfo;
	}

	public Tuple2<String, InputStream> getMapperSharedData() {
		return TCMScoreUtils.generateSharedData("DataParallelMapSharedData",
				new TCMScoreSharedData(0, 0, null, false, false, inputVarList, keyTargetsInfo));
	}
}
