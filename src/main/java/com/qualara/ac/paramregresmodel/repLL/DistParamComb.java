/*
 * Pairs a distribution type with its parameter values so the pair can be written to a binary
 * stream and read back.
 */
package com.qualara.ac.paramregresmodel.repLL;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DistParamComb implements ACSerializable {
	private static final long serialVersionUID = 1L;

	private DistributionType dist = null;
	private double[] param = null;

	public DistParamComb() {
		super();
	}

	public DistParamComb(DistributionType dist, double[] param) {
		super();
		this.dist = dist;
		// Keeps the caller's array reference, so later changes to it show through getParam.
		this.param = param;
	}

	public DistributionType getDist() {
		return dist;
	}

	public double[] getParam() {
		return param;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Writes the enum name and then the array; readObject reads them in this same order.
		ACSerializationUtils.writeString(dist.name(), dataOutput);
		ACSerializationUtils.writeDoubleArray(param, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Fills this instance in place and returns it. A name matching no DistributionType
		// constant makes valueOf throw IllegalArgumentException.
		dist = DistributionType.valueOf(ACSerializationUtils
				.readString(dataInput));
		param = ACSerializationUtils.readDoubleArray(dataInput);
		return this;
	}
}
