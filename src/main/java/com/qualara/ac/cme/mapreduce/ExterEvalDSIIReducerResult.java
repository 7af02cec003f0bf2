/*
 * Accumulates external-evaluation statistics for several cluster models in a reducer. The
 * constructor reads the shared reducer data and builds three things: per-bin data summaries for
 * the continuous fields, cumulative category offsets for the evaluation fields, and per-model and
 * per-cluster result holders. Each record passed to update adds to the bin summaries, is
 * bin-encoded into evaluation codes, and is handed to every model result along with that model's
 * score column. Partial results are combined with merge and moved between tasks with writeObject
 * and readObject, which must keep the same field order.
 */
package com.qualara.ac.cme.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.SettingParser;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.RealVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExterEvalDSIIReducerResult implements MapReduceResult {
	private static final Logger log = Logger.getLogger(ExterEvalDSIIReducerResult.class);
	private static final long serialVersionUID = 5198970484486684931L;
	private VarList varList;
	/**
	 * These three fields are set only by the parameterized constructor and are never written by
	 * writeObject, so an instance that is read back keeps their defaults.
	 */
	private transient int numFields = 0;
	private transient CMEReducerSharedData redSharedData;
	private transient int modelNum = 0;
	
	/**
	 * Entry i bins the continuous field at getConts4AllModels()[i]; update pairs the two arrays by
	 * position and skips this step when their lengths differ.
	 */
	private BinningEncoder[] contBinningEncoder = null;
	
	private BinningEncoder[] externalContBinningEncoder = null;
	
	/**
	 * dataSummaries[i][j] summarizes the values of continuous field i that encode to bin j; a row
	 * is null when its encoder is null.
	 */
	private DataSummaryResult[][] dataSummaries = null;
	
	/**
	 * Keyed by model ID; entries are created in the constructor from the cluster distributions or
	 * lazily in update.
	 */
	private Map<Integer, ExterEvalDSIIOneModelResult> redResult;
	private Settings setting;
	/**
	 * Counts update calls; it only controls the one-time debug dump on the first record.
	 */
	private int numOfRecord = 0;
	
	private int[] evaluationContFiledInx = null;
	/**
	 * Reused buffer that each update overwrites with the bin codes of the evaluation fields.
	 */
	private double[] evaRecord = null;
	/**
	 * Running total of external category counts; entry i is where the categories of evaluation
	 * field i end.
	 */
	private int[] newCatEvaCntIndex = null; 
	
	public ExterEvalDSIIReducerResult() {
		
	}
	
	public ExterEvalDSIIReducerResult(Parameters parameters, CMEReducerSharedData sharedData) {
		this.redSharedData = sharedData;
		varList = redSharedData.getVarList();
		numFields = varList.size();
		// The model count is the length of the shared cluster-number array, and update walks model
		// IDs 0 to modelNum-1.
		modelNum = redSharedData.getClusterNumber().length;
		
		redResult = new HashMap<Integer, ExterEvalDSIIOneModelResult>();
		setting = new SettingParser(varList, parameters, null).parse(true);
		
		// Each encoder with N categories gets N empty summaries, so any in-range bin code from
		// update finds a slot.
		contBinningEncoder = redSharedData.getContDistribution();
		if(null != contBinningEncoder) {
			dataSummaries = new DataSummaryResult[contBinningEncoder.length][];
			for(int i = 0; i < contBinningEncoder.length; i ++) {
				if(null != contBinningEncoder[i]) {
					dataSummaries[i] = new DataSummaryResult[contBinningEncoder[i].getNumOfCategories()];
					for(int j=0; j<dataSummaries[i].length; j++) {
						dataSummaries[i][j] = new DataSummaryResult();
					}
				}
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("dataSummaries "+dataSummaries);
			if(null != dataSummaries) {
				log.debug("dataSummaries size is "+dataSummaries.length);
				for(int i=0; i<dataSummaries.length; i++) {
					log.debug("dataSummaries "+i+" is "+(null == dataSummaries[i] ? "null" : String.valueOf(dataSummaries[i].length)));
					log.debug(Arrays.toString(dataSummaries[i]));
				}
			}
		}
		
		
		externalContBinningEncoder = redSharedData.getExternalContinuesBin();
		evaluationContFiledInx = setting.getEvaluationContIndex();
		if(null != externalContBinningEncoder && null != evaluationContFiledInx && evaluationContFiledInx.length == externalContBinningEncoder.length) {
			// Built only when every evaluation field has an external encoder. For example,
			// category counts 3, 5 and 2 give offsets 3, 8 and 10.
			newCatEvaCntIndex = new int[evaluationContFiledInx.length];
			for(int i=0; i<newCatEvaCntIndex.length; i++) {
				if(0 == i) {
					newCatEvaCntIndex[i] = externalContBinningEncoder[i].getNumOfCategories();
				} else {
					newCatEvaCntIndex[i] = newCatEvaCntIndex[i-1] + externalContBinningEncoder[i].getNumOfCategories();
				}
			}
		}
		
		// Cluster holders are created up front, one per cluster in each model's distribution map,
		// and each takes that cluster's encoders and the model's field indexes.
		Map<Integer, Map<Integer, BinningEncoder[]>> allClusterBins = redSharedData.getClusterContDistribution();
		if(null != allClusterBins) {
			for(Map.Entry<Integer,  Map<Integer, BinningEncoder[]>> ent : allClusterBins.entrySet()) {
				Integer modelId = ent.getKey();
				Map<Integer, BinningEncoder[]> binningEncoders = ent.getValue();
				ExterEvalDSIIOneModelResult curModel = redResult.get(modelId);
				if(curModel == null) {
					curModel = new ExterEvalDSIIOneModelResult(modelId, redSharedData, newCatEvaCntIndex, setting);
					redResult.put(modelId, curModel);
				}
				
				Map<Integer, ExterEvalDSIIOneClusterResult> curCluster = curModel.getResOneModel();
				if(null != curCluster && null != binningEncoders) {
					for(Map.Entry<Integer, BinningEncoder[]> oneClusterEnt : binningEncoders.entrySet()) {
						Integer clusterId = oneClusterEnt.getKey();
						BinningEncoder[] clusterBinningEncoders = oneClusterEnt.getValue();
						ExterEvalDSIIOneClusterResult exterEvalDSIIOneClusterResult = new ExterEvalDSIIOneClusterResult(clusterId, redSharedData.getModelFields().get(modelId.intValue()), clusterBinningEncoders, newCatEvaCntIndex, setting);
						exterEvalDSIIOneClusterResult.setBinningEncoder(clusterBinningEncoders);
						curCluster.put(clusterId, exterEvalDSIIOneClusterResult);
					}
				}
			}
		}
		
		// Sized to match the evaluation field indexes that update reads again from the same
		// settings.
		if(null != evaluationContFiledInx) {
			evaRecord = new double[evaluationContFiledInx.length];
		}
		
	}
	
	

	@Override
	public void writeObject(DataOutput out) throws IOException {
		if(log.isDebugEnabled()) {
			log.debug("writeObject ");
		}
		// Layout: the model count, then ID and result pairs, then the encoders, the flagged
		// summary rows, the external encoders and the offsets; readObject must read in exactly
		// this order.
		out.writeInt(redResult.size());
		for(Map.Entry<Integer, ExterEvalDSIIOneModelResult> ent : redResult.entrySet()) {
			out.writeInt(ent.getKey());
			ACSerializationUtils.writeObject(ExterEvalDSIIOneModelResult.class, ent.getValue(), out);
		}
		
		ACSerializationUtils.writeObjectArray(BinningEncoder.class, contBinningEncoder, out);
		
		// Presence flags keep null arrays and null rows distinct from empty ones on the reading
		// side.
		ACSerializationUtils.writeObjectExistFlag("dataSummaries", dataSummaries != null, out);
		if(null != dataSummaries) {
			out.writeInt(dataSummaries.length);
			for(int i = 0; i < dataSummaries.length; i++) {
				String summaryFlagName = "dataSummaries" + Integer.valueOf(i).toString();
				ACSerializationUtils.writeObjectExistFlag(summaryFlagName, dataSummaries[i] != null, out);
				if(null != dataSummaries[i]) {
					ACSerializationUtils.writeObjectArray(DataSummaryResult.class, dataSummaries[i], out);
				}
			}
		}
		
		ACSerializationUtils.writeObjectArray(BinningEncoder.class, externalContBinningEncoder, out);
		ACSerializationUtils.writeIntArray(newCatEvaCntIndex, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		if(log.isDebugEnabled()) {
			log.debug("readObject ");
		}
		// Rebuilds only what writeObject wrote; the settings, shared data, field indexes and
		// evaRecord are not restored here.
		redResult = new HashMap<Integer, ExterEvalDSIIOneModelResult>();
		int size = in.readInt();
		for(int i = 0; i < size; i++) {
			int key = in.readInt();
			ExterEvalDSIIOneModelResult value = ACSerializationUtils.readObject(ExterEvalDSIIOneModelResult.class, in);
			redResult.put(key, value);
		}
		
		contBinningEncoder = ACSerializationUtils.readObjectArray(BinningEncoder.class, in);
		
		if(ACSerializationUtils.readObjectExistFlag("dataSummaries", in)) {
			dataSummaries = new DataSummaryResult[in.readInt()][];
			for(int i = 0; i < dataSummaries.length; i++) {
				String summaryFlagName = "dataSummaries" + Integer.valueOf(i).toString();
				if(ACSerializationUtils.readObjectExistFlag(summaryFlagName, in)) {
					dataSummaries[i] = ACSerializationUtils.readObjectArray(DataSummaryResult.class, in);
				}
			}
		}
		
		externalContBinningEncoder = ACSerializationUtils.readObjectArray(BinningEncoder.class, in);
		newCatEvaCntIndex = ACSerializationUtils.readIntArray(in);
		
		return this;
	}

	@Override
	public int getNMerged() {
		return 0;
	}
	
	public Map<Integer, ExterEvalDSIIOneModelResult> getRedResult() {
		return redResult;
	}
	
	/**
	 * Per record, in order: bin summaries, then evaluation codes, then every model, so evaRecord
	 * is filled before the models read it.
	 */
	@Override
	public void update(double[] oneRec) {
		if(numOfRecord == 0 && log.isDebugEnabled()) {
			log.debug("update dataSummaries "+dataSummaries);
			if(null != dataSummaries) {
				log.debug("dataSummaries size is "+dataSummaries.length);
				for(int i=0; i<dataSummaries.length; i++) {
					log.debug("dataSummaries "+i+" is "+(null == dataSummaries[i] ? "null" : String.valueOf(dataSummaries[i].length)));
					log.debug(Arrays.toString(dataSummaries[i]));
				}
			}
		}
		// The record value at each continuous column is encoded to a bin, and the value is added
		// to that bin's summary.
		int[] allConts = redSharedData.getConts4AllModels();
		if(null != allConts && null != contBinningEncoder && null != dataSummaries && contBinningEncoder.length == allConts.length) {
			
			for(int i=0; i< allConts.length; i++) {
				double oneField = oneRec[allConts[i]];
				if(null != contBinningEncoder[i] && null != dataSummaries[i]) {
					int indexOfBins = (int)contBinningEncoder[i].encodeConst(new RealVal(oneField));
					
					// A code past the last bin is dropped rather than updating any summary.
					if(indexOfBins < dataSummaries[i].length && null != dataSummaries[i][indexOfBins]) {
						dataSummaries[i][indexOfBins].update(oneField);
					}
				}
			}
		}
		
		// The bin codes are stored as doubles in evaRecord so they can travel with the raw record
		// to the model results.
		int[] evaConts = setting.getEvaluationContIndex();
		if(null != evaConts && null != externalContBinningEncoder && evaConts.length == externalContBinningEncoder.length) {
			for(int i=0; i<evaRecord.length; i++) {
				double oneField = oneRec[evaConts[i]];
				evaRecord[i] = externalContBinningEncoder[i].encodeConst(new RealVal(oneField));
			}
		}
		
		for(int modelID = 0; modelID < modelNum; modelID++) {
			ExterEvalDSIIOneModelResult curModel = redResult.get(modelID);
			if(curModel == null) {
				curModel = new ExterEvalDSIIOneModelResult(modelID, redSharedData, newCatEvaCntIndex, setting);
				redResult.put(modelID, curModel);
			}
			// Model scores occupy the last modelNum columns; with 10 fields and 3 models, models
			// 0, 1 and 2 read columns 7, 8 and 9.
			int scoreIndex = numFields - modelNum + modelID;
			curModel.update(oneRec, evaRecord,  scoreIndex);
		}
		numOfRecord ++;
	}
	
	public DataSummaryResult[][] getDataSummaries() {
		return dataSummaries;
	}
	
	/**
	 * Expects another ExterEvalDSIIReducerResult whose summaries have the same shape, because bins
	 * are merged pairwise by position.
	 */
	@Override
	public void merge(MapReduceResult other) {
		if(log.isDebugEnabled()) {
			log.debug("merge ");
		}
		ExterEvalDSIIReducerResult anotherResult = (ExterEvalDSIIReducerResult)other;
		
		DataSummaryResult[][] dSummaries = anotherResult.getDataSummaries();
		if(null != dataSummaries && null != dSummaries) {
			for(int i=0; i<dataSummaries.length; i++) {
				if(null != dataSummaries[i]) {
					for(int j=0; j<dataSummaries[i].length; j++) {
						if(null != dataSummaries[i][j] && null != dSummaries[i][j]) {
							dataSummaries[i][j].merge(dSummaries[i][j]);
						}
					}
				}
			}
		}
		
		// A model that only the other side has is adopted as the same object; shared models are
		// merged into this one.
		for(Map.Entry<Integer, ExterEvalDSIIOneModelResult> ent : anotherResult.getRedResult().entrySet()) {
			if(redResult.get(ent.getKey()) == null)	{
					redResult.put(ent.getKey(), ent.getValue());
			} else {
				redResult.get(ent.getKey()).merge(ent.getValue());
			}
		}
	}

	@Override
	public void secondMerge(InterEvalDSReducerResult oneRedResult) {
		
	}

	@Override
	public void doReducePostOp() {
			
	}



	public int[] getNewCatEvaCntIndex() {
		return newCatEvaCntIndex;
	}



	
}
