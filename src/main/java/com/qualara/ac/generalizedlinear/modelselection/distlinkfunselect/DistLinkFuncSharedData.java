/*
 * Holds the values every fit of a combination shares and serializes them in a fixed order:
 * effects, total frequency, category counts, best combination. readObject must read them back in
 * that same order, or the fields shift.
 */
package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.generalizedlinear.modelpreparation.TargetDistCount;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the fits of distribution and link function combinations share: the effects of the models
 * (indices into the settings' effects), the frequency of the records, the counts of the
 * target's categories and the best combination so far.
 */
public class DistLinkFuncSharedData implements ACSerializable {

	/**
	 * Defaults to an empty array rather than null, so a default-constructed instance serializes
	 * with no effects.
	 */
	private int[] modelEffects = new int[0];
	private int totalFreq = 0;
	/**
	 * Null until set; it is written and read through ACSerializationUtils.writeObject and
	 * readObject by class.
	 */
	private TargetDistCount targetDistCount = null;
	private DistLinkFuncComb optimDistLinkFunc = null;

	public DistLinkFuncSharedData() {
	}

	public DistLinkFuncSharedData(int[] modelEffects, int totalFreq, TargetDistCount targetDistCount,
			DistLinkFuncComb optimDistLinkFunc) {
		this.modelEffects = modelEffects;
		this.totalFreq = totalFreq;
		this.targetDistCount = targetDistCount;
		this.optimDistLinkFunc = optimDistLinkFunc;
	}

	public int[] getModelEffects() {
		return modelEffects;
	}

	public int getTotalFreq() {
		return totalFreq;
	}

	public TargetDistCount getTargetDistCount() {
		return targetDistCount;
	}

	public DistLinkFuncComb getOptimDistLinkFunc() {
		return optimDistLinkFunc;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeIntArray(modelEffects, out);
		out.writeInt(totalFreq);
		ACSerializationUtils.writeObject(TargetDistCount.class, targetDistCount, out);
		ACSerializationUtils.writeObject(DistLinkFuncComb.class, optimDistLinkFunc, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		modelEffects = ACSerializationUtils.readIntArray(in);
		totalFreq = in.readInt();
		targetDistCount = ACSerializationUtils.readObject(TargetDistCount.class, in);
		optimDistLinkFunc = ACSerializationUtils.readObject(DistLinkFuncComb.class, in);
		// Returns this instance after filling it, so one object is reused rather than a new one
		// built.
		return this;
	}
}
