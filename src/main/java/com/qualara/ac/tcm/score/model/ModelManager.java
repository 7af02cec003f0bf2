package com.qualara.ac.tcm.score.model;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.score.util.ModelFactory;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * model manager to manage models and time series data
 * 
 */
public class ModelManager {
	/**
	 * permission statement
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/**
	 * the default logger
	 */
	private Logger log = Logger.getLogger(ModelManager.class);	
	
	/**
	 * the AR models map
	 */
	private Map<FieldID, ARScoreModel> arModels = null;
	
	/**
	 * the TCM models map
	 */
	private Map<FieldID, TCMScoreModel> tcmModels = null;
	
	/**
	 * time series data map
	 */
	private Map<FieldID, TCMScoreTimeSeriesData> data = null;
	
	/**
	 * forecasted variance map
	 */
	private Map<FieldID, double[]> forecastedVariance = null; 	
	
	/**
	 * excluded models from the input file
	 */
	private List<FieldID> excludedTargetList = null;
	
	/**
	 * predicted step
	 */
	private int predictedStep = 0;
	
	/**
	 * the max lag in all the models
	 */
	private int maxModelLag = 0;
	
	/**
	 * model file variable list
	 */
	private VarList builtModelVarList = null;
	
	/**
	 * default constructor of Model Manager
	 */
	public ModelManager() {
		// Both constructors start with empty maps. The excluded target list stays null, and
		// addTCMModel treats a null list as excluding nothing.
		arModels = new HashMap<FieldID, ARScoreModel>();
		tcmModels = new HashMap<FieldID, TCMScoreModel>();
		data = new HashMap<FieldID, TCMScoreTimeSeriesData>();
		forecastedVariance = new HashMap<FieldID, double[]>();
	}
		
	/**
	 * Construction of Model Manager 
	 * @param inputDataVarList
	 * @param builtModelVarList
	 * @param dimMetricFieldIndex
	 */
	public ModelManager(VarList inputDataVarList, VarList builtModelVarList, int[] dimMetricFieldIndex) {
		// This variable list is passed to ModelFactory.createModels for every model file read.
		this.builtModelVarList = builtModelVarList;
		arModels = new HashMap<FieldID, ARScoreModel>();
		tcmModels = new HashMap<FieldID, TCMScoreModel>();
		data = new HashMap<FieldID, TCMScoreTimeSeriesData>();
		forecastedVariance = new HashMap<FieldID, double[]>();
	}
	
	/**
	 * add AR model to AR model map
	 * @param arModel
	 */
	public void addARModel(ARScoreModel arModel) {
		// The first model stored under a name wins; a later model with the same name is ignored,
		// not replaced.
		if (!arModels.containsKey(arModel.getName())) {
			arModels.put(arModel.getName(), arModel);		
		}
	}
	
	public void addARModels(List<ARScoreModel> arModels) {
		for (ARScoreModel arScoreModel : arModels) {
			addARModel(arScoreModel);
		}
	}
	
	/**
	 * get all user defined AR models
	 * @return AR models map
	 */
	public Map<FieldID, ARScoreModel> getARModels() {
		// This returns the live map, so changes made by the caller affect this manager.
		return arModels;
	}
	
	/**
	 * get an AR model
	 * @param fid
	 * @return
	 */
	public ARScoreModel getARModel(FieldID fid) {
		return arModels.get(fid);
	}

	/**
	 * check if model exits
	 * @param modelName
	 * @return
	 */
	public boolean containARModel(FieldID modelName) {
		return arModels.containsKey(modelName);
	}
	
	/**
	 * add TCM model
	 * @param tcmModel
	 */
	public void addTCMModel(TCMScoreModel tcmModel) {
		// Duplicate and excluded targets are dropped before maxModelLag is updated, so only
		// accepted models raise it. maxModelLag only grows and is not reset when the maps are
		// cleared.
		if (!tcmModels.containsKey(tcmModel.getTargetName())) {
			// The exclusion check uses List.contains, which matches FieldID with equals.
			if(excludedTargetList != null && excludedTargetList.contains(tcmModel.getTargetName())) {
				return; //ignore TCM models that are specified as excluded target list
			}			
			if (tcmModel.getMaxLag() > maxModelLag)
				maxModelLag = tcmModel.getMaxLag();
			
			tcmModels.put(tcmModel.getTargetName(), tcmModel);
		}
	}
	
	/**
	 * add TCM models
	 * @param tcmModels
	 */
	public void addTCMModels(List<TCMScoreModel> tcmModels)
	{
		for (TCMScoreModel tcmScoreModel : tcmModels) {
			addTCMModel(tcmScoreModel);
		}
	}
	
	/**
	 * return if TCM model exist
	 * @param modelName
	 * @return
	 */
	public boolean containTCMModel(FieldID modelName) {
		return tcmModels.containsKey(modelName);
	}
	
	/**
	 * get all TCM models
	 * @return
	 */
	public Map<FieldID, TCMScoreModel> getTCMModels() {
		return tcmModels;
	}
	
	/**
	 * get TCM model
	 * @param fid
	 * @return
	 */
	public TCMScoreModel getTCMModel(FieldID fid) {
		return tcmModels.get(fid);
	}
	
	/**
	 * add a time series data
	 * @param tsData
	 */
	public void addTimeSeries(TCMScoreTimeSeriesData tsData) {
		if (!data.containsKey(tsData.getName())) {
			data.put(tsData.getName(), tsData);		
		}
	}
	
	/**
	 * add a time series data
	 * @param name
	 * @param values
	 */
	public void addTimeSeries(String name, double[] values, boolean latestLag) {
		
		
	}
	
	/**
	 * check if time series data exits
	 * @param tsName
	 * @return
	 */
	public boolean containTimeSeriesData(String tsName) {
		return data.containsKey(new FieldID(tsName));
	}

	/**
	 * check if time series data exits
	 * @param fid
	 * @return
	 */
	public boolean containTimeSeriesData(FieldID fid) {
		return data.containsKey(fid);
	}	
	
	/**
	 * get all time series data
	 * @return
	 */
	public Map<FieldID, TCMScoreTimeSeriesData> getAllTimeSeries() {
		return data;
	}

	/**
	 * get time series data based on name
	 * @param tsName
	 * @return
	 */
	public TCMScoreTimeSeriesData getTimeSeries(FieldID tsName) {
		return data.get(tsName);
	}

	/**
	 * delete all time series data
	 */
	public void clearAllTimeSeries() {
		data.clear();
	}

	/**
	 * set prediction step
	 * @param predictedStep
	 */
	public void setPredictedStep(int predictedStep) {
		this.predictedStep = predictedStep;
	}

	/**
	 * get prediction step
	 * @return
	 */
	public int getPredictedStep() {
		return predictedStep;
	}

	/**
	 * check whether time series data is TCM predictor
	 * @param name
	 * @return true if time series data is model predictor
	 */
	public boolean containPredictor(FieldID name) {
		boolean res = false;
		
		// A name that is itself an AR model counts as a predictor. Otherwise the predictor list of
		// every TCM model is scanned, at linear cost in the total number of predictors.
		if (!containARModel(name)) { //check AR model
		
			//check TCM models
			Set<FieldID> models = tcmModels.keySet();
			for (FieldID modelName : models) {
				if (tcmModels.get(modelName).containPreditor(name)) {
					res = true;
					break;
				}
			}
		}
		else {
			res = true;
		}

		
		
		return res;
	}

	/**
	 * check whether time series data is a TCM target or a model predictor
	 * @param name
	 * @return true if time series data is model target or predictor
	 */
	public boolean containTimeSeries(FieldID name) {
		boolean res = false;
		
		// TCM targets are checked here; AR model names and TCM predictors are covered by
		// containPredictor.
		if (tcmModels.containsKey(name))
			res = true;
		else {
			res = containPredictor(name);
		}
				
		return res;
	}
	
	/**
	 * return maximal TCM model lag 
	 * @return
	 */
	public int getMaxModelLag() {
		return maxModelLag;
	}
	
	/**
	 * particular TCM model forcasted variance
	 * @param name
	 * @param values
	 */
	public void addForecastedVariance(FieldID name, double[] values) {
		// The first array stored for a name is kept and later calls for that name are ignored. The
		// array is stored by reference, not copied.
		if (!forecastedVariance.containsKey(name)) {
			forecastedVariance.put(name, values);		
		}		
	}
	
	/**
	 * get particular TCM model forecasted variance
	 * @param name
	 */
	public double[] getForecastedVariance(FieldID name) {
		return forecastedVariance.get(name);		
	}
	
	/**
	 * get all models for the data file 
	 * @param tcmXMLCon
	 * @param entryList
	 * @param beginPos
	 * @param endPos
	 * @return
	 */
	public int getModels(ReadableContainer tcmXMLCon,  List<String> entryList, int beginPos, int endPos) {		
		return getModels(tcmXMLCon, entryList, beginPos, endPos, false);
	}
	
	/**
	 * get all models for the data file 
	 * @param tcmXMLCon
	 * @param entryList
	 * @param beginPos
	 * @param endPos
	 * @return
	 */
	public int getModels(ReadableContainer tcmXMLCon,  List<String> entryList, int beginPos, int endPos, boolean allinfo) {
		
		// Models loaded before are discarded. Only entries with index from beginPos up to, but not
		// including, endPos are read, so beginPos == endPos loads nothing and returns 0.
		this.arModels.clear();
		this.tcmModels.clear();
	
		if(log.isEnabledFor(Level.DEBUG)){
			log.debug("getModels start");
		}
		
		//caches TCM models for scoring purpose  
		tcmXMLCon.open();
		for (int idx = beginPos; idx < endPos; idx++) {
			
			String name = entryList.get(idx);
			// These locals shadow the fields. createModels fills them, and addTCMModels and
			// addARModels move the accepted models into the fields.
			List<TCMScoreModel> tcmModels =  new ArrayList<TCMScoreModel>(0);
			List<ARScoreModel> arModels = new ArrayList<ARScoreModel>(0);	
			
			if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)){
				log.debug("TCM XML File: " + name);
			}

			// Entry names may be given with or without the .xml suffix.
			if (!name.endsWith(".xml")) name = name +".xml";
			ContainerReadEntry entry = tcmXMLCon.getEntry(name);
			// A missing entry or a null stream is skipped, and the loop moves on to the next name.
			if (entry != null) {		    	    
				InputStream inputstream = entry.getData();
				if (inputstream != null){		
					ModelFactory.createModels(inputstream, builtModelVarList, tcmModels, arModels, allinfo);
					addTCMModels(tcmModels);
					addARModels(arModels);
				}
				IOUtils.close(new Closeable[]{inputstream});
			}        	
		}
		
		// The container is opened once before the loop and closed once after it.
		IOUtils.close(new Closeable[]{tcmXMLCon});
		
		if(log.isEnabledFor(Level.DEBUG)){
			log.debug("getModels end");
		}
		
		// Only accepted TCM models are counted; AR models and dropped targets are not.
		return this.tcmModels.size();
	}	
	
	/**
	 * get one model by field
	 * @param tcmXMLCon
	 * @param fid
	 * @return
	 */
	public boolean getModel(ReadableContainer tcmXMLCon, FieldID fid) { 
		// This opens and closes the container itself. Models loaded before are kept, unlike in the
		// range variant.
		return loadModel(tcmXMLCon, fid, true);
	}

	/**
	 * get models by field
	 * @param tcmXMLCon
	 * @param entryList
	 * @return
	 */
	public boolean getModels(ReadableContainer tcmXMLCon, List<FieldID> entryList) {
		boolean result = false;
		
		// An empty list returns false without opening the container.
		if(entryList.size() > 0){
			
			result = true;
			
			tcmXMLCon.open();
			
			for (FieldID fid : entryList) {				
				// Loading goes on after a failure, so every id is tried. The result is true only
				// if every id produced at least one model.
				if((!loadModel(tcmXMLCon, fid, false)) && result)
					result = false;				
			}
			
			IOUtils.close(new Closeable[]{tcmXMLCon});			
		}
		
		return result;	
	}
	
	/**
	 * get models by field
	 * @param tcmXMLCon
	 * @param entrySet
	 * @return
	 */
	public boolean getModels(ReadableContainer tcmXMLCon, Set<FieldID> entrySet) {
		
		// This brings the loaded models in line with entrySet: ids that were not asked for are
		// removed, and ids not yet loaded are read. An empty entrySet unloads everything and
		// returns true.
		boolean result = true;				
		Set<FieldID> tcmSet = tcmModels.keySet();
		Set<FieldID> arSet = arModels.keySet();
				
		// keySet returns live views, so the union is copied before entries are removed from the
		// maps below.
		Set<FieldID> allSet = new HashSet<FieldID>(tcmSet.size()+arSet.size());
		allSet.addAll(tcmSet);
		allSet.addAll(arSet);
		
		Set<FieldID> allSetCopy = new HashSet<FieldID>(allSet); 		
		allSetCopy.removeAll(entrySet);
		
		//delete loaded models that are not in the requested set
		for (FieldID fid : allSetCopy) {			
			tcmModels.remove(fid);
			arModels.remove(fid);			
		}
		
		Set<FieldID> entrySetCopy = new HashSet<FieldID>(entrySet);
		// Ids that are already loaded are not read again.
		entrySetCopy.removeAll(allSet); 
		
		//load requested models that are not loaded yet
		if(entrySetCopy.size() > 0){					
			
			tcmXMLCon.open();
			
			for (FieldID fid : entrySetCopy) {				
				if((!loadModel(tcmXMLCon, fid, false)) && result)
					result = false;				
			}
			
			IOUtils.close(new Closeable[]{tcmXMLCon});			
		}
		
		return result;	
	}
	
	/**
	 * get all models IDs
	 * @return
	 */
	public Set<FieldID> getModelIDs() {
		
		Set<FieldID> tcmSet = tcmModels.keySet();
		Set<FieldID> arSet = arModels.keySet();
				
		// A new set is returned, so changing it does not affect the maps.
		Set<FieldID> allSet = new HashSet<FieldID>(tcmSet.size()+arSet.size());
		allSet.addAll(tcmSet);
		allSet.addAll(arSet);
				
		return allSet;
	}
	
	/**
	 * get TCM model which contain this predictor
	 * @param predictorID
	 * @return
	 */
	public TCMScoreModel getTCMModelfromPredictor(FieldID predictorID) {
		
		TCMScoreModel tcmModel = null;
		
		Set<FieldID> keySet = tcmModels.keySet();
		// The first match is returned in HashMap iteration order. If several models share a
		// predictor, which model is returned is not predictable. Returns null when no model
		// contains the predictor.
		for (FieldID modelID : keySet) {
			if (tcmModels.get(modelID).containPreditor(predictorID)) {
				tcmModel = tcmModels.get(modelID);
				break;
			}
		}		
		
		return tcmModel;
	}
	
	/**
	 * get models from model XML by target list
	 * @param tcmXMLCon
	 * @param entryName
	 * @param targetList
	 * @return
	 */
	public int getModels(ReadableContainer tcmXMLCon, String entryName, List<String> targetList) {
		
		// Models loaded before are discarded. Only TCM models whose target is in targetList are
		// added; AR models read from the entry are not kept.
		this.arModels.clear();
		this.tcmModels.clear();
		
		tcmXMLCon.open();
		
		List<TCMScoreModel> tcmModels =  new ArrayList<TCMScoreModel>(0);
		List<ARScoreModel> arModels = new ArrayList<ARScoreModel>(0);	
		
		if(log.isEnabledFor(Level.DEBUG)){
			log.debug("TCM XML File: " + entryName);
		}
		
		//caches TCM models for scoring purpose  
		ContainerReadEntry entry = tcmXMLCon.getEntry(entryName);
		if (entry != null) {		    	    
			InputStream inputstream = entry.getData();
			if (inputstream != null){		
				ModelFactory.createModels(inputstream, builtModelVarList, tcmModels, arModels);	
				
				for (TCMScoreModel tcmModel : tcmModels) {
					if(targetList.contains(tcmModel.getTargetName().toString())) {
						if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)){
							log.debug("TCM model name:" + tcmModel.getTargetName());
						}
						addTCMModel(tcmModel);
					}
				}
			}
			IOUtils.close(new Closeable[]{inputstream});
		}
		
		IOUtils.close(new Closeable[]{tcmXMLCon});
		
		return this.tcmModels.size();
	}	
	
	/**
	 * get excluded target model list
	 * @return
	 */
	public List<FieldID> getExcludedTargetList() {
		return excludedTargetList;
	}

	/**
	 * set excluded target model list
	 * @param excludedTargetList
	 */
	public void setExcludedTargetList(List<FieldID> excludedTargetList) {
		this.excludedTargetList = excludedTargetList;
	}
	
	/**
	 * load one model to memory
	 * @param tcmXMLCon
	 * @param fid
	 * @param isOpenContainer whether to open and close the container here
	 * @return
	 */
	private boolean loadModel(ReadableContainer tcmXMLCon, FieldID fid, boolean isOpenContainer) {
		
		// A null container returns false. fid must not be null, because toString is called on it.
		if(tcmXMLCon == null)
			return false;
		
		boolean result = false;
				
		// Caches TCM models for scoring purpose  
		if (isOpenContainer) {
			tcmXMLCon.open();
		}
		
		String name = fid.toString() + ".xml";

		List<TCMScoreModel> tcmModels =  new ArrayList<TCMScoreModel>(0);
		List<ARScoreModel> arModels = new ArrayList<ARScoreModel>(0);	
		
		if(log.isEnabledFor(Level.DEBUG)){
			log.debug("TCM XML File: " + name);
		}
		
		ContainerReadEntry entry = tcmXMLCon.getEntry(name);
		if (entry != null) {		    	    
			InputStream inputstream = entry.getData();
			if (inputstream != null){		
				ModelFactory.createModels(inputstream, builtModelVarList, tcmModels, arModels, false);
				addTCMModels(tcmModels);
				addARModels(arModels);				
				// This is true when the file produced any model, even if addTCMModel then dropped
				// it as a duplicate or excluded target.
				result = !(tcmModels.isEmpty() && arModels.isEmpty());
			}
			IOUtils.close(new Closeable[]{inputstream});
		}
		
		if (isOpenContainer) {
			IOUtils.close(new Closeable[]{tcmXMLCon});
		}
		
		return result;
	}
}
