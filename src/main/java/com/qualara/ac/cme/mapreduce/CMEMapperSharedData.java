package com.qualara.ac.cme.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acpmml.model.cluster.ClusteringModel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared data of the mappers: for each clustering model, its cluster labels with their cluster
 * index (the position of the cluster in the model), so a mapper can turn the label a case was
 * scored with into the cluster index.
 */
public class CMEMapperSharedData implements ACSerializable {

	/** One list of labels per model, in cluster order. */
	private List<List<String>> labels = new ArrayList<List<String>>();

	public CMEMapperSharedData() {
	}

	public CMEMapperSharedData(List<ClusteringModel> clusterModel) {
		for (ClusteringModel model : clusterModel) {
			List<String> modelLabels = new ArrayList<String>();
			if (model != null && model.getClusterLabels() != null) {
				for (String label : model.getClusterLabels()) {
					modelLabels.add(label);
				}
			}
			labels.add(modelLabels);
		}
	}

	/**
	 * @return for each model index, the map of its cluster labels to their indices
	 */
	public Map<Integer, Map<String, Integer>> getClusterLabel() {
		Map<Integer, Map<String, Integer>> result = new HashMap<Integer, Map<String, Integer>>();
		for (int m = 0; m < labels.size(); m++) {
			List<String> modelLabels = labels.get(m);
			Map<String, Integer> map = new HashMap<String, Integer>();
			for (int i = 0; i < modelLabels.size(); i++) {
				map.put(modelLabels.get(i), i);
			}
			result.put(m, map);
		}
		return result;
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(labels.size());
		for (List<String> modelLabels : labels) {
			ACSerializationUtils.writeStringList(modelLabels, dataOutput);
		}
	}

	public Object readObject(DataInput dataInput) throws IOException {
		labels = new ArrayList<List<String>>();
		int size = dataInput.readInt();
		for (int i = 0; i < size; i++) {
			labels.add(ACSerializationUtils.readStringArrayList(dataInput));
		}
		return this;
	}
}
