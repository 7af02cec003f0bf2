package com.qualara.ac.cme.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.cme.settings.Settings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Second-pass (external evaluation) results of one clustering model: one
 * ExterEvalDSIIOneClusterResult per cluster index, in the pattern of InterEvalDSOneModelResult.
 */
public class ExterEvalDSIIOneModelResult implements ACSerializable, Mergeable<ExterEvalDSIIOneModelResult> {

	private int modelID = 0;
	private Map<Integer, ExterEvalDSIIOneClusterResult> resOneModel = new HashMap<Integer, ExterEvalDSIIOneClusterResult>();
	private transient CMEReducerSharedData redSharedData;
	private transient int[] newCatEvaCntIndex;
	private transient Settings settings;

	public ExterEvalDSIIOneModelResult() {
	}

	public ExterEvalDSIIOneModelResult(int modelID, CMEReducerSharedData redSharedData, int[] newCatEvaCntIndex,
			Settings settings) {
		this.modelID = modelID;
		this.redSharedData = redSharedData;
		this.newCatEvaCntIndex = newCatEvaCntIndex;
		this.settings = settings;
	}

	public Map<Integer, ExterEvalDSIIOneClusterResult> getResOneModel() {
		return resOneModel;
	}

	public int getModelID() {
		return modelID;
	}

	/**
	 * Adds a case to the cluster it was scored into (record[scoreIndex]); a negative index means
	 * the case has no cluster for this model. A cluster seen for the first time gets its bins from
	 * the first pass.
	 */
	public void update(double[] record, double[] evaRecord, int scoreIndex) {
		int cluInd = (int) record[scoreIndex];
		if (cluInd < 0) {
			return;
		}
		ExterEvalDSIIOneClusterResult cluResult = resOneModel.get(cluInd);
		if (cluResult == null) {
			BinningEncoder[] encoders = null;
			Map<Integer, Map<Integer, BinningEncoder[]>> all = redSharedData.getClusterContDistribution();
			if (all != null && all.get(modelID) != null) {
				encoders = all.get(modelID).get(cluInd);
			}
			cluResult = new ExterEvalDSIIOneClusterResult(cluInd, redSharedData.getModelFields().get(modelID), encoders,
					newCatEvaCntIndex, settings);
			cluResult.setBinningEncoder(encoders);
			resOneModel.put(cluInd, cluResult);
		}
		cluResult.update(record, evaRecord);
	}

	/**
	 * Adds the clusters of another result; a cluster only the other holds is taken over as it is.
	 */
	@Override
	public void merge(ExterEvalDSIIOneModelResult result) {
		for (Map.Entry<Integer, ExterEvalDSIIOneClusterResult> ent : result.getResOneModel().entrySet()) {
			ExterEvalDSIIOneClusterResult mine = resOneModel.get(ent.getKey());
			if (mine == null) {
				resOneModel.put(ent.getKey(), ent.getValue());
			} else {
				mine.merge(ent.getValue());
			}
		}
	}

	@Override
	public int getNMerged() {
		return 0;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(modelID);
		dataOutput.writeInt(resOneModel.size());
		for (Map.Entry<Integer, ExterEvalDSIIOneClusterResult> ent : resOneModel.entrySet()) {
			dataOutput.writeInt(ent.getKey());
			ACSerializationUtils.writeObject(ExterEvalDSIIOneClusterResult.class, ent.getValue(), dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		modelID = dataInput.readInt();
		resOneModel = new HashMap<Integer, ExterEvalDSIIOneClusterResult>();
		int size = dataInput.readInt();
		for (int i = 0; i < size; i++) {
			int key = dataInput.readInt();
			resOneModel.put(key, ACSerializationUtils.readObject(ExterEvalDSIIOneClusterResult.class, dataInput));
		}
		return this;
	}
}
