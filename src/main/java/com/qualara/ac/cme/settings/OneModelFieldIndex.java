package com.qualara.ac.cme.settings;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields of one clustering model: its continuous and categorical predictors (the model
 * indices) and all fields evaluated for it, the predictors first and then the evaluation fields
 * that are no predictors (the var indices). Each categorical list has its cumulative category
 * counts: with 3 and 2 categories the count index is {3, 5}, the layout of a CFEntry's NB.
 */
public class OneModelFieldIndex implements ACSerializable {

	private int[] modelContIndex = null;
	private int[] modelCatIndex = null;
	private int[] modelCatCntIndex = null;
	private int[] contVarIndex = null;
	private int[] catVarIndex = null;
	private int[] catVarCntIndex = null;

	public int[] getModelContIndex() {
		return modelContIndex;
	}

	public void setModelContIndex(int[] modelContIndex) {
		this.modelContIndex = modelContIndex;
	}

	public int[] getModelCatIndex() {
		return modelCatIndex;
	}

	public void setModelCatIndex(int[] modelCatIndex) {
		this.modelCatIndex = modelCatIndex;
	}

	public int[] getModelCatCntIndex() {
		return modelCatCntIndex;
	}

	public int[] getContVarIndex() {
		return contVarIndex;
	}

	public int[] getCatVarIndex() {
		return catVarIndex;
	}

	public int[] getCatVarCntIndex() {
		return catVarCntIndex;
	}

	/**
	 * Combines the model's predictors with the evaluation fields (either may be null) and computes
	 * the category count indices from the fields' encoders.
	 */
	public void createCntIndex(int[] evaluationContIndex, int[] evaluationCatIndex, VarList varList) {
		createArrayIfNull();
		contVarIndex = union(modelContIndex, evaluationContIndex);
		catVarIndex = union(modelCatIndex, evaluationCatIndex);
		modelCatCntIndex = countIndex(modelCatIndex, varList);
		catVarCntIndex = countIndex(catVarIndex, varList);
	}

	/**
	 * Replaces null index arrays by empty ones.
	 */
	public void createArrayIfNull() {
		if (modelContIndex == null) {
			modelContIndex = new int[0];
		}
		if (modelCatIndex == null) {
			modelCatIndex = new int[0];
		}
		if (modelCatCntIndex == null) {
			modelCatCntIndex = new int[0];
		}
		if (contVarIndex == null) {
			contVarIndex = modelContIndex.clone();
		}
		if (catVarIndex == null) {
			catVarIndex = modelCatIndex.clone();
		}
		if (catVarCntIndex == null) {
			catVarCntIndex = modelCatCntIndex.clone();
		}
	}

	private static int[] union(int[] first, int[] second) {
		List<Integer> all = new ArrayList<Integer>();
		for (int[] part : new int[][] { first, second }) {
			if (part != null) {
				for (int ind : part) {
					if (!all.contains(ind)) {
						all.add(ind);
					}
				}
			}
		}
		int[] result = new int[all.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = all.get(i);
		}
		return result;
	}

	private static int[] countIndex(int[] catIndex, VarList varList) {
		int[] result = new int[catIndex.length];
		int sum = 0;
		for (int i = 0; i < catIndex.length; i++) {
			sum += varList.getVar(catIndex[i]).getEncoder().getNumOfCategories();
			result[i] = sum;
		}
		return result;
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		for (int[] array : new int[][] { modelContIndex, modelCatIndex, modelCatCntIndex, contVarIndex, catVarIndex,
				catVarCntIndex }) {
			dataOutput.writeBoolean(array != null);
			if (array != null) {
				ACSerializationUtils.writeIntArray(array, dataOutput);
			}
		}
	}

	public Object readObject(DataInput dataInput) throws IOException {
		int[][] arrays = new int[6][];
		for (int i = 0; i < arrays.length; i++) {
			arrays[i] = dataInput.readBoolean() ? ACSerializationUtils.readIntArray(dataInput) : null;
		}
		modelContIndex = arrays[0];
		modelCatIndex = arrays[1];
		modelCatCntIndex = arrays[2];
		contVarIndex = arrays[3];
		catVarIndex = arrays[4];
		catVarCntIndex = arrays[5];
		return this;
	}
}
