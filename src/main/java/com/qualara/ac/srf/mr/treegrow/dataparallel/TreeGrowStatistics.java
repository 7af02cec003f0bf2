/*
 * Carries and combines one tree's growth data for a round between mapper and reducer. Mappers fill
 * the maps, keyed by node id, and set the scalar parts. merge folds together entries that share a
 * key. writeObject and readObject use one fixed field order that both must keep.
 */
package com.qualara.ac.srf.mr.treegrow.dataparallel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.MemoryCachedData;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.tree.split.SplitVarSelectResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one mapper learnt about one tree in a data-parallel round, keyed by the tree id: split
 * statistics of the leaves grown by statistics, the cases of the leaves small enough to grow in
 * memory, the target distribution and sample weight, and the record counts. The entry of a tree
 * id that is not grown (-1) carries the evaluation of the finished trees.
 */
public class TreeGrowStatistics implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * The default -1 marks the evaluation entry.
	 */
	private int treeID = -1;
	private Map<Integer, SplitVarSelectResult> statistics = new HashMap<Integer, SplitVarSelectResult>();
	private Map<Integer, MemoryCachedData> datas = new HashMap<Integer, MemoryCachedData>();
	private List<MEResult> evaluationResult;
	private CountStatistics countStat;
	private TargetCategoricalDistribute targetDist;
	private Long trainningCaseCount;

	public TreeGrowStatistics() {
	}

	public TreeGrowStatistics(int treeID) {
		this.treeID = treeID;
	}

	/**
	 * @return the key records of this tree are grouped by
	 */
	public String getKey() {
		// One is added and the result is padded to eight digits, so keys sort as text: -1 gives
		// 00000000, tree 0 gives 00000001 and tree 41 gives 00000042.
		return String.format("%08d", treeID + 1);
	}

	public int getTreeID() {
		return treeID;
	}

	public Map<Integer, SplitVarSelectResult> getStatistics() {
		return statistics;
	}

	public Map<Integer, MemoryCachedData> getDatas() {
		return datas;
	}

	public List<MEResult> getEvaluationResult() {
		return evaluationResult;
	}

	public void setEvaluationResult(List<MEResult> evaluationResult) {
		this.evaluationResult = evaluationResult;
	}

	public CountStatistics getCountStat() {
		return countStat;
	}

	public void setCountStat(CountStatistics countStat) {
		this.countStat = countStat;
	}

	public TargetCategoricalDistribute getTargetDist() {
		return targetDist;
	}

	public void setTargetDist(TargetCategoricalDistribute targetDist) {
		this.targetDist = targetDist;
	}

	public Long getTrainningCaseCount() {
		return trainningCaseCount;
	}

	public void setTrainningCaseCount(Long trainningCaseCount) {
		this.trainningCaseCount = trainningCaseCount;
	}

	/**
	 * Adds what another mapper learnt about the same tree.
	 */
	public void merge(TreeGrowStatistics other) {
		// A node only in other is stored by reference, so this object then shares it with other; a
		// node present in both is merged into this side's object.
		for (Map.Entry<Integer, SplitVarSelectResult> e : other.statistics.entrySet()) {
			SplitVarSelectResult mine = statistics.get(e.getKey());
			if (mine == null) {
				statistics.put(e.getKey(), e.getValue());
			} else {
				mine.merge(e.getValue());
			}
		}
		for (Map.Entry<Integer, MemoryCachedData> e : other.datas.entrySet()) {
			MemoryCachedData mine = datas.get(e.getKey());
			if (mine == null) {
				datas.put(e.getKey(), e.getValue());
			} else {
				mine.merge(e.getValue());
			}
		}
		if (other.evaluationResult != null) {
			// An own list that is null or empty, such as the mapper's default, is replaced
			// outright. Otherwise results pair by position, so both lists must be in the same
			// order and other's must be at least as long.
			if (evaluationResult == null || evaluationResult.isEmpty()) {
				evaluationResult = other.evaluationResult;
			} else {
				for (int i = 0; i < evaluationResult.size(); i++) {
					evaluationResult.get(i).merge(other.evaluationResult.get(i));
				}
			}
		}
		if (other.countStat != null) {
			if (countStat == null) {
				countStat = other.countStat;
			} else {
				countStat.merge(other.countStat);
			}
		}
		if (other.targetDist != null) {
			if (targetDist == null) {
				targetDist = other.targetDist;
			} else {
				targetDist.merge(other.targetDist);
			}
		}
		if (other.trainningCaseCount != null) {
			// A null own count is taken as 0: null plus 5 gives 5, and then plus 3 gives 8. A null
			// in other leaves this count unchanged.
			trainningCaseCount = (trainningCaseCount == null ? 0 : trainningCaseCount) + other.trainningCaseCount;
		}
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(treeID);
		// Each map is written as its size followed by node-id and value pairs, which readObject
		// reads back in the same order.
		out.writeInt(statistics.size());
		for (Map.Entry<Integer, SplitVarSelectResult> e : statistics.entrySet()) {
			out.writeInt(e.getKey());
			e.getValue().writeObject(out);
		}
		out.writeInt(datas.size());
		for (Map.Entry<Integer, MemoryCachedData> e : datas.entrySet()) {
			out.writeInt(e.getKey());
			e.getValue().writeObject(out);
		}
		ACSerializationUtils.writeObjectList(MEResult.class, evaluationResult, out);
		ACSerializationUtils.writeObject(CountStatistics.class, countStat, out);
		ACSerializationUtils.writeObject(TargetCategoricalDistribute.class, targetDist, out);
		// A presence flag precedes the long, so a null count survives the round trip.
		out.writeBoolean(trainningCaseCount != null);
		if (trainningCaseCount != null) {
			out.writeLong(trainningCaseCount);
		}
	}

	public Object readObject(DataInput in) throws IOException {
		treeID = in.readInt();
		// The maps are replaced rather than added to, so reading into a used object drops its old
		// entries.
		statistics = new HashMap<Integer, SplitVarSelectResult>();
		for (int i = 0, n = in.readInt(); i < n; i++) {
			int node = in.readInt();
			statistics.put(node, (SplitVarSelectResult) new SplitVarSelectResult().readObject(in));
		}
		datas = new HashMap<Integer, MemoryCachedData>();
		for (int i = 0, n = in.readInt(); i < n; i++) {
			int node = in.readInt();
			datas.put(node, (MemoryCachedData) new MemoryCachedData().readObject(in));
		}
		evaluationResult = ACSerializationUtils.readObjectArrayList(MEResult.class, in);
		countStat = ACSerializationUtils.readObject(CountStatistics.class, in);
		targetDist = ACSerializationUtils.readObject(TargetCategoricalDistribute.class, in);
		trainningCaseCount = in.readBoolean() ? in.readLong() : null;
		return this;
	}
}
