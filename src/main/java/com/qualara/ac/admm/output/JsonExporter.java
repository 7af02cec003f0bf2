package com.qualara.ac.admm.output;

import com.qualara.json.JsonWriter;

import java.util.List;

/**
 * The JsonExporter class exports the summary output and optimization history to a JSON writer
 */
public class JsonExporter {
	public String copyright ()
	{
	    return "Copyright IBM Corp. 2011";		
	}
	
	private List<OptimHistoryItem> optimHistory;
	private boolean isConverged = false;
	private boolean isExpHist = false;
	
	/**
	 * The list is kept by reference, not copied, and must be non-empty by the time export is
	 * called.
	 */
	public JsonExporter(List<OptimHistoryItem> optimHistory, boolean isConverged, boolean isExpHist){
		/** The optimization historical item list */
		this.optimHistory = optimHistory;

		/** If the optimization is converged */  
		this.isConverged = isConverged;
		
		/** If need to export optimization historical items */
		this.isExpHist = isExpHist;
	}
	/**
	 * The main function of export, output the optimization summary output and historical items in JSON format
	 * 
	 * @param jsonWriter The output JSON writer
	 */
	//{"isConverged":true, "globalVar":[], "paramAverage":[], "lagrMultiplierAverage":[], "objFun":0, 
	//			"penFun":0, "lagrParam":0, 
	//			"optimHistory":[{"globalVar":[], "paramAverage":[], "lagrMultiplierAverage":[], "objFun":0, "penFun":0}]}
	public void export(JsonWriter jsonWriter){
		jsonWriter.openObject();
		jsonWriter.field("isConverged", isConverged);
		// The last history item is taken as the final result; an empty list throws
		// IndexOutOfBoundsException here.
		OptimHistoryItem finalRes = optimHistory.get(optimHistory.size()-1);
		double [] globalVar = finalRes.getGlobalVar();
		jsonWriter.field("globalVar");
		jsonWriter.openArray();
		for(int i = 0; i < globalVar.length; i++){
			jsonWriter.value(globalVar[i]);
		}
		jsonWriter.closeArray();
		double [] paramAverage = finalRes.getParamAverage();
		jsonWriter.field("paramAverage");
		jsonWriter.openArray();
		for(int i = 0; i < paramAverage.length; i++){
			jsonWriter.value(paramAverage[i]);
		}
		jsonWriter.closeArray();
		double [] lagrMultiplierAverage = finalRes.getLagrMultiplierAverage();
		jsonWriter.field("lagrMultiplierAverage");
		jsonWriter.openArray();
		for(int i = 0; i < lagrMultiplierAverage.length; i++){
			jsonWriter.value(lagrMultiplierAverage[i]);
		}
		jsonWriter.closeArray();
		jsonWriter.field("objFun", finalRes.getObjFun());
		jsonWriter.field("penFun", finalRes.getPenFun());
		// lagrParam appears only in the summary, never in the history entries.
		jsonWriter.field("lagrParam", finalRes.getLagrParam());
		// History entries follow list order, so the final item also appears again as the last
		// entry.
		if(isExpHist){
			jsonWriter.field("optimHistory");
			jsonWriter.openArray();
			for (OptimHistoryItem item : optimHistory) {
				jsonWriter.openObject();
				globalVar = item.getGlobalVar();
				jsonWriter.field("globalVar");
				jsonWriter.openArray();
				for(int i = 0; i < globalVar.length; i++){
					jsonWriter.value(globalVar[i]);
				}
				jsonWriter.closeArray();
				paramAverage = item.getParamAverage();
				jsonWriter.field("paramAverage");
				jsonWriter.openArray();
				for(int i = 0; i < paramAverage.length; i++){
					jsonWriter.value(paramAverage[i]);
				}
				jsonWriter.closeArray();
				lagrMultiplierAverage = item.getLagrMultiplierAverage();
				jsonWriter.field("lagrMultiplierAverage");
				jsonWriter.openArray();
				for(int i = 0; i < lagrMultiplierAverage.length; i++){
					jsonWriter.value(lagrMultiplierAverage[i]);
				}
				jsonWriter.closeArray();
				jsonWriter.field("objFun", item.getObjFun());
				jsonWriter.field("penFun", item.getPenFun());
				jsonWriter.closeObject();
			}
			jsonWriter.closeArray();
		}
		jsonWriter.closeObject();
	}
}
