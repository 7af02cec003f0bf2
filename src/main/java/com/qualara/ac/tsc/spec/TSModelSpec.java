package com.qualara.ac.tsc.spec;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.TSTransformSpec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What a model is, without its estimated values: the transformation of the target and, in the
 * subclasses, the model's own structure.
 */
public abstract class TSModelSpec implements ACSerializable, Cloneable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private TSTransformSpec yTransformSpec = new TSTransformSpec();

	/**
	 * The number of parameters of the model, the error variance counted when asked.
	 */
	public abstract int ParmCount(boolean incVariance);

	public TSTransformSpec GetYTransformSpec() {
		return yTransformSpec;
	}

	public void SetYTransformSpec(TSTransformSpec yTransformSpec) {
		this.yTransformSpec = yTransformSpec == null ? new TSTransformSpec() : yTransformSpec;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		yTransformSpec = ACSerializationUtils.readObject(TSTransformSpec.class, dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(TSTransformSpec.class, yTransformSpec, dataOutput);
	}
}
