/*
 * Accumulates reduce-side statistics over evaluation records. For each continuous variable of all
 * models it keeps a mean/variance, a four-bin quartile binning and a distribution binning. It also
 * keeps equal-frequency binnings for the external evaluation continuous variables, a CFEntry
 * summary over the first model's field indexes, and one InterEvalDSOneModelResult per model.
 * update feeds each record into all of these. merge folds in model results, mean/variance and the
 * CFEntry at once, but only collects binnings into per-variable lists; secondMerge then combines
 * those lists into single binnings. The serialized form omits the shared data, settings and field
 * counts.
 */
package com.qualara.ac.cme.mapreduce;

import com.qualara.ac.acbase.efbining.EqualFreqBinning;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cme.base.CMEUtils;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.SettingParser;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.ac.cme.stats.MeanVariance;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class InterEvalDSReducerResult implements MapReduceResult {
	private static final Logger log = Logger.getLogger(InterEvalDSReducerResult.class);
	private static final long serialVersionUID = 5198970484486684931L;
	private VarList varList;
	/**
	 * Number of variables in the var list; update uses it to locate the score columns.
	 */
	private transient int numFields = 0;
	private transient CMEReducerSharedData redSharedData;
	/**
	 * One model per entry of the shared data's cluster number array.
	 */
	private transient int modelNum = 0;
	// store the quartiles for every scaled variables
	private EqualFreqBinning[] medianQuartiles = null;
	// store the distribution for every continuous variables
	private EqualFreqBinning[] contDistribution = null;
	/**
	 * One slot per index in getConts4AllModels, in the same order; the two binning arrays above
	 * follow the same order.
	 */
	private MeanVariance[] contMeanVariance = null;
	/**
	 * Running summary; update merges one single-record CFEntry into it per record.
	 */
	private CFEntry entry = null;
	/**
	 * One slot per evaluation continuous index from the settings, in that order.
	 */
	private EqualFreqBinning[] externalContinuesBin = null;
	/**
	 * Model ID to its accumulated result, created lazily in update.
	 */
	private Map<Integer, InterEvalDSOneModelResult> redResult;
	private Settings setting;
	/**
	 * Field indexes of model 0, copied in the constructor and serialized so each record's CFEntry
	 * can be built with the same layout.
	 */
	private int[] contVarIndex = null;
	private int[] catVarIndex = null;
	private int[] catVarCntIndex = null;
	/**
	 * For each variable, the binnings collected from this and every merged result, waiting for
	 * secondMerge.
	 */
	private List<List<EqualFreqBinning>> medianQuartiles4allVar = new ArrayList<List<EqualFreqBinning>>();
	private List<List<EqualFreqBinning>> contDistribution4allVar = new ArrayList<List<EqualFreqBinning>>();
	private List<List<EqualFreqBinning>> externalContinues4allVar = new ArrayList<List<EqualFreqBinning>>();
	private int numberOfContBins = 0;
	private int numberOfExteContBins = 0;
	/**
	 * Makes this result add its own binnings to the lists once, on the first merge only.
	 */
	private boolean isFirstMerged = true;
	private int numOfUpdated = 0;
	
	public InterEvalDSReducerResult() {

	}

	public InterEvalDSReducerResult(Parameters parameters,
			CMEReducerSharedData redSharedData) {
		this.redSharedData = redSharedData;
		this.varList = redSharedData.getVarList();
		numFields = varList.size();
		modelNum = redSharedData.getClusterNumber().length;
		redResult = new HashMap<Integer, InterEvalDSOneModelResult>();
		// Settings are parsed from the var list and the caller's parameters, and are then shared
		// with every model result.
		setting = new SettingParser(this.varList, parameters, null).parse(true);
		int numAllConts = redSharedData.getConts4AllModels().length;
		// With no evaluation index array in the settings, the external binning array is empty.
		int numEvaluationConts = setting.getEvaluationContIndex() == null ? 0
				: setting.getEvaluationContIndex().length;
		contMeanVariance = new MeanVariance[numAllConts];
		medianQuartiles = new EqualFreqBinning[numAllConts];
		contDistribution = new EqualFreqBinning[numAllConts];
		externalContinuesBin = new EqualFreqBinning[numEvaluationConts];
		
		this.numberOfContBins = setting.getNumBinsOfDistribution();
		for(int i = 0; i < numAllConts; i++) {
			contMeanVariance[i] = new MeanVariance();
			// Quartiles use four bins; the distribution uses the configured bin count.
			medianQuartiles[i] = CMEUtils.createEFB(4);
			contDistribution[i] = CMEUtils.createEFB(this.numberOfContBins);
		}
		
		// # of cont is a subset of all continuois and it is created from setting
		this.numberOfExteContBins = setting.getNumBinsOfExternalEvaluation();
		for(int i = 0; i < numEvaluationConts; i++){
			externalContinuesBin[i] = CMEUtils.createEFB(this.numberOfExteContBins);
		}
		
		// create the entry object
		OneModelFieldIndex oneModelFieldIndex = redSharedData.getModelFields()
				.get(0);
		if (null != oneModelFieldIndex) {
			oneModelFieldIndex.createArrayIfNull();
			contVarIndex = oneModelFieldIndex.getContVarIndex();
			catVarIndex = oneModelFieldIndex.getCatVarIndex();
			catVarCntIndex = oneModelFieldIndex.getCatVarCntIndex();
			entry = new CFEntry(contVarIndex, catVarIndex, catVarCntIndex);
		}
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		if(log.isDebugEnabled()){
			log.debug("writeObject ");
		}
		// Model results go first, each preceded by its key, so readObject can rebuild the map pair
		// by pair.
		dataOutput.writeInt(redResult.size());
		for (Map.Entry<Integer, InterEvalDSOneModelResult> ent : redResult
				.entrySet()) {
			dataOutput.writeInt(ent.getKey());
			ACSerializationUtils.writeObject(InterEvalDSOneModelResult.class,
					ent.getValue(), dataOutput);
		}
		ACSerializationUtils.writeObjectArray(MeanVariance.class, contMeanVariance, dataOutput);
		// before write the medianQuartilles and the contDistribution,
		// do some management. 
		for(EqualFreqBinning one : medianQuartiles){
			one.doMapPostOp();
		}
		for(EqualFreqBinning one : contDistribution){
			one.doMapPostOp();
		}
		// External evaluation binnings get the same map-side step as the other two arrays before
		// being written.
		for(EqualFreqBinning one : externalContinuesBin){
			one.doMapPostOp();
		}
		ACSerializationUtils.writeObjectArray(EqualFreqBinning.class, medianQuartiles, dataOutput);
		ACSerializationUtils.writeObjectArray(EqualFreqBinning.class, contDistribution, dataOutput);
		ACSerializationUtils.writeObjectArray(EqualFreqBinning.class, externalContinuesBin, dataOutput);
		
		// The write order here must match readObject exactly; changing one without the other
		// corrupts every field read after the change.
		ACSerializationUtils.writeObject(CFEntry.class, entry, dataOutput);
		// write all index array to output
		ACSerializationUtils.writeIntArray(contVarIndex, dataOutput);
		ACSerializationUtils.writeIntArray(catVarIndex, dataOutput);
		ACSerializationUtils.writeIntArray(catVarCntIndex, dataOutput);
		dataOutput.writeInt(numberOfContBins);
		dataOutput.writeInt(numberOfExteContBins);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		if(log.isDebugEnabled()){
			log.debug("readObject ");
		}
		// Reads in the same order writeObject wrote. numFields, modelNum, the shared data and the
		// settings are not restored, so update cannot run on a deserialized instance.
		redResult = new HashMap<Integer, InterEvalDSOneModelResult>();
		int size = dataInput.readInt();
		for (int i = 0; i < size; i++) {
			int key = dataInput.readInt();
			InterEvalDSOneModelResult value = ACSerializationUtils.readObject(
					InterEvalDSOneModelResult.class, dataInput);
			redResult.put(key, value);
		}
		contMeanVariance = ACSerializationUtils.readObjectArray(MeanVariance.class, dataInput);
		medianQuartiles = ACSerializationUtils.readObjectArray(EqualFreqBinning.class, dataInput);
		contDistribution = ACSerializationUtils.readObjectArray(EqualFreqBinning.class, dataInput);
		externalContinuesBin = ACSerializationUtils.readObjectArray(EqualFreqBinning.class, dataInput);
		
		entry = ACSerializationUtils.readObject(CFEntry.class, dataInput);
		
		contVarIndex = ACSerializationUtils.readIntArray(dataInput);
		catVarIndex = ACSerializationUtils.readIntArray(dataInput);
		catVarCntIndex = ACSerializationUtils.readIntArray(dataInput);
		numberOfContBins = dataInput.readInt();
		numberOfExteContBins = dataInput.readInt();
		return this;
	}
	
	@Override
	public void merge(MapReduceResult result) {
		if(log.isDebugEnabled()){
			log.debug("merge ");
		}
		// The cast means only another InterEvalDSReducerResult can be merged; any other type
		// throws ClassCastException.
		InterEvalDSReducerResult reducerResult = (InterEvalDSReducerResult) result;
		for (Map.Entry<Integer, InterEvalDSOneModelResult> ent : reducerResult
				.getRedResult().entrySet()) {

			if (redResult.get(ent.getKey()) == null) {
				// As in the model result, an absent key adopts the other result's object itself.
				redResult.put(ent.getKey(), ent.getValue());
			} else {
				redResult.get(ent.getKey()).merge(ent.getValue());
			}
		}
		MeanVariance[] rContMeanVariance = reducerResult.getContMeanVariance();
		// Mean/variance is combined only when both arrays exist with the same length; otherwise
		// the other result's values are dropped.
		if(null != contMeanVariance && null != rContMeanVariance 
				&& contMeanVariance.length == rContMeanVariance.length) {
			for(int i = 0; i < contMeanVariance.length; i++) {
				contMeanVariance[i].merge(rContMeanVariance[i]);
			}
		}
		
		entry.merge(reducerResult.getEntry());
		// Adding this result's own binnings before the first other result's binnings makes the
		// lists cover every contributor. For example, merging B and then C into A leaves lists
		// holding A, B and C.
		if(isFirstMerged){
			collectEqualFreqBinningResults(this);
			isFirstMerged = false;
		}
		collectEqualFreqBinningResults(reducerResult);
	} 
	
	private CFEntry getEntry() {
		return entry;
	}

	/**
	 * collect the equal frequency binning objects into arrays map. 
	 * Finally the medianQuartiles, contDistribution, externalContinuess will be updated.
	 * @param reducerResult
	 */
	private void collectEqualFreqBinningResults(InterEvalDSReducerResult reducerResult) {
		if (log.isDebugEnabled()) {
			log.debug("collectEqualFreqBinningResults ");
		}
		//for every var, we have an list of EqualFreqBinning objects
		// later on in t the secondMerge method,
		// these objects will be merged together to generate unique medianQuartilles, contDistribution, externalContinuess
		medianQuartiles4allVar = CMEUtils.collectEqualFreqBinnings(medianQuartiles4allVar, 
				reducerResult.getMedianQuartiles());
		contDistribution4allVar = CMEUtils.collectEqualFreqBinnings(contDistribution4allVar, 
				reducerResult.getContDistribution());
		externalContinues4allVar = CMEUtils.collectEqualFreqBinnings(externalContinues4allVar, 
				reducerResult.getExternalContinuesBin());
	}

	@Override
	public void secondMerge(InterEvalDSReducerResult result) {
		if(log.isDebugEnabled()){
			log.debug("secondMerge ");
		}
		// recalculate the continuous bins for all variables.
		// it is necessary to merge the EqualFreqBinning for cont V. into a single EqualFreqBinning
		medianQuartiles = CMEUtils.mergeEqualFreqBinning(medianQuartiles, 4, medianQuartiles4allVar);
		contDistribution = CMEUtils.mergeEqualFreqBinning(contDistribution, this.numberOfContBins, contDistribution4allVar);
		externalContinuesBin = CMEUtils.mergeEqualFreqBinning(externalContinuesBin, 
				this.numberOfExteContBins, externalContinues4allVar);
		// Model results finish after the variable binnings, each forwarding to its cluster
		// results.
		for (Map.Entry<Integer, InterEvalDSOneModelResult> ent : redResult
				.entrySet()) {
			ent.getValue().secondMerge();
		}
	}
	
	@Override
	public void doReducePostOp(){
		// do some blessings to the class, should be called in reduce
		for(EqualFreqBinning one : medianQuartiles){
			one.doReducePostOp();
		}
		for(EqualFreqBinning one : contDistribution){
			one.doReducePostOp();
		}
		for(EqualFreqBinning one : externalContinuesBin){
			one.doReducePostOp();
		}
		
		Set<Map.Entry<Integer, InterEvalDSOneModelResult>> redEntrySet = redResult.entrySet();
		// Guards the loop when no model entries are available.
		if(null == redEntrySet){
			return;
		}
		for(Map.Entry<Integer, InterEvalDSOneModelResult> entry : redEntrySet){
			InterEvalDSOneModelResult oneModelResult = entry.getValue();
			if(null !=  oneModelResult){
				oneModelResult.doReducePostOp();
			}
		}
	}

	@Override
	public int getNMerged() {
		return 0;
	}

	public Map<Integer, InterEvalDSOneModelResult> getRedResult() {
		return redResult;
	}

	@Override
	// in update method, everything should be considered for every record in acdf.
	public void update(double[] record) {
		// Counts calls to update.
		numOfUpdated++;
		// update contMeanVariance, medianQuartiles
		int[] allConts = redSharedData.getConts4AllModels();
		int[] evaConts = setting.getEvaluationContIndex();
		double oneField = 0;
		if (allConts != null) {
			for (int i = 0; i < allConts.length; i++) {
				// The i-th continuous value updates the i-th slot of all three arrays, which the
				// constructor sized to the same length as allConts.
				oneField = record[allConts[i]];
				medianQuartiles[i].update(oneField);
				contDistribution[i].update(oneField);
				contMeanVariance[i].update(oneField);
			}
		}

		// Continuous variables evaluation
		if (evaConts != null) {
			for (int i = 0; i < evaConts.length; i++) {
				// Slot i is fed the value at column evaConts[i].
				externalContinuesBin[i].update(record[evaConts[i]]);
			}
		}
		// A CFEntry is built from this record alone and then merged into the running entry, which
		// makes the running entry the sum of single-record entries.
		CFEntry newOne = new CFEntry(contVarIndex, catVarIndex, catVarCntIndex);
		newOne.setValue(record, contVarIndex, catVarIndex, catVarCntIndex);
		entry.merge(newOne);

		// for every record, we check whether we should merge this to map
		// for each model in a single record, we create InterEvalRedOneModel
		for (int modelID = 0; modelID < modelNum; modelID++) {
			// The model result is created on the first record and reused for all later records.
			InterEvalDSOneModelResult curModel = redResult.get(modelID);
			if (curModel == null) {
				curModel = new InterEvalDSOneModelResult(modelID,
						redSharedData, setting);
				redResult.put(modelID, curModel);
			}
			// assume evaluation DS is adjoin to case DS
			int scoreIndex = numFields - modelNum + modelID;
			// The score columns are the last modelNum columns, in model order. With 10 fields and
			// 3 models, models 0, 1 and 2 read columns 7, 8 and 9.
			curModel.update(record, scoreIndex);
		}
	}

	public EqualFreqBinning[] getMedianQuartiles() {
		return medianQuartiles;
	}

	public MeanVariance[] getContMeanVariance() {
		return contMeanVariance;
	}

	public EqualFreqBinning[] getContDistribution() {
		return contDistribution;
	}

	public EqualFreqBinning[] getExternalContinuesBin() {
		return externalContinuesBin;
	}
	
	public void setMedianQuartiles(EqualFreqBinning[] medianQuartiles) {
		this.medianQuartiles = medianQuartiles;
	}

	public void setContDistribution(EqualFreqBinning[] contDistribution) {
		this.contDistribution = contDistribution;
	}

	public void setExternalContinuesBin(EqualFreqBinning[] externalContinuesBin) {
		this.externalContinuesBin = externalContinuesBin;
	}

	public List<int[]> getCatFrequency() {
		// Frequencies come from CMEUtils, using the categorical count indexes and the running
		// entry's getNB.
		return CMEUtils.getCatFrequency(catVarCntIndex, entry.getNB());
	}
}
