package com.qualara.ac.stc.initcomp;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the init compute reducer needs from the prepare job: the time range of all valid cases,
 * on which the time basis is scaled.
 */
public class InitCompReducerShareData implements ACSerializable {

	private double minTime;
	private double maxTime;

	public InitCompReducerShareData() {
	}

	public InitCompReducerShareData(double minTime, double maxTime) {
		this.minTime = minTime;
		this.maxTime = maxTime;
	}

	public double getMinTime() {
		return minTime;
	}

	public double getMaxTime() {
		return maxTime;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(minTime);
		dataOutput.writeDouble(maxTime);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		minTime = dataInput.readDouble();
		maxTime = dataInput.readDouble();
		return this;
	}
}
