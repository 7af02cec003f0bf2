package com.qualara.ac.acregres.modeltests.parallelmodeltests;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The instruction of one mapper of the parallel Type III tests: the indices of the model effects
 * it tests (0 is the intercept when the model has one).
 */
public class ModelEffectsTypeIIIList implements ACSerializable {

	private ArrayList<Integer> modelEffectsList = new ArrayList<Integer>();

	public ModelEffectsTypeIIIList() {
	}

	public ModelEffectsTypeIIIList(ArrayList<Integer> modelEffectsList) {
		this.modelEffectsList = modelEffectsList;
	}

	/** The list itself: callers add to it. */
	public ArrayList<Integer> getModelEffectsList() {
		return modelEffectsList;
	}

	public void writeObject(DataOutput output) throws IOException {
		ACSerializationUtils.writeIntList(modelEffectsList, output);
	}

	public Object readObject(DataInput input) throws IOException {
		modelEffectsList = ACSerializationUtils.readIntArrayList(input);
		return this;
	}
}
