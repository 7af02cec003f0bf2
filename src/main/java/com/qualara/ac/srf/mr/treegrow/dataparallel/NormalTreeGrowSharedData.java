package com.qualara.ac.srf.mr.treegrow.dataparallel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.tree.RFTree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * What the mappers and reducers of one data-parallel growing round share: the data information,
 * the variables, the trees to grow by a level, and the trees of the model and the newly finished
 * ones to evaluate.
 */
public class NormalTreeGrowSharedData implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private DataInformation dataInfo;
	private VarList varList;
	private List<RFTree> modelTrees;
	private List<RFTree> baseEvaluationTrees;
	private List<RFTree> freshEvaluationTrees;
	private int reducerCount = 1;
	private int dataBlocks = 1;
	private int mapperCount = 1;

	public NormalTreeGrowSharedData() {
	}

	public NormalTreeGrowSharedData(DataInformation dataInfo, List<RFTree> modelTrees,
			List<RFTree> baseEvaluationTrees, List<RFTree> freshEvaluationTrees) {
		this.dataInfo = dataInfo;
		this.modelTrees = modelTrees;
		this.baseEvaluationTrees = baseEvaluationTrees;
		this.freshEvaluationTrees = freshEvaluationTrees;
	}

	public DataInformation getDataInfo() {
		return dataInfo;
	}

	public VarList getVarList() {
		return varList;
	}

	public void setVarList(VarList varList) {
		this.varList = varList;
	}

	/**
	 * @return the trees grown this round
	 */
	public List<RFTree> getModelTrees() {
		return modelTrees;
	}

	/**
	 * @return the trees already in the model, the base of the evaluation
	 */
	public List<RFTree> getBaseEvaluationTrees() {
		return baseEvaluationTrees;
	}

	/**
	 * @return the newly finished trees, each evaluated added to the base
	 */
	public List<RFTree> getFreshEvaluationTrees() {
		return freshEvaluationTrees;
	}

	public int getReducerCount() {
		return reducerCount;
	}

	public void setReducerCount(Integer reducerCount) {
		this.reducerCount = reducerCount;
	}

	public void setDataBlocks(Integer dataBlocks) {
		this.dataBlocks = dataBlocks;
	}

	public void setMapperCount(Integer mapperCount) {
		this.mapperCount = mapperCount;
	}

	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeObject(DataInformation.class, dataInfo, out);
		ACSerializationUtils.writeObject(VarList.class, varList, out);
		ACSerializationUtils.writeObjectList(RFTree.class, modelTrees, out);
		ACSerializationUtils.writeObjectList(RFTree.class, baseEvaluationTrees, out);
		ACSerializationUtils.writeObjectList(RFTree.class, freshEvaluationTrees, out);
		out.writeInt(reducerCount);
		out.writeInt(dataBlocks);
		out.writeInt(mapperCount);
	}

	public Object readObject(DataInput in) throws IOException {
		dataInfo = ACSerializationUtils.readObject(DataInformation.class, in);
		varList = ACSerializationUtils.readObject(VarList.class, in);
		modelTrees = ACSerializationUtils.readObjectArrayList(RFTree.class, in);
		baseEvaluationTrees = ACSerializationUtils.readObjectArrayList(RFTree.class, in);
		freshEvaluationTrees = ACSerializationUtils.readObjectArrayList(RFTree.class, in);
		reducerCount = in.readInt();
		dataBlocks = in.readInt();
		mapperCount = in.readInt();
		return this;
	}
}
