package com.qualara.ac.generalizedlinear.modelselection.sample;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * How the mappers sample the records: the share of each stratum (each category of the target, or
 * one share for all records) to keep, and the seed of the random draws.
 */
public class SampleSharedData implements ACSerializable {

	private double[] rates = new double[] { 1.0 };
	private long seed = 0L;

	public SampleSharedData() {
	}

	public SampleSharedData(double[] rates, long seed) {
		this.rates = rates;
		this.seed = seed;
	}

	/**
	 * @return the share kept of stratum (target category) cat; one share for all when there are
	 *         no strata
	 */
	public double getRate(int cat) {
		if (rates.length == 1) {
			return rates[0];
		}
		return cat >= 0 && cat < rates.length ? rates[cat] : 0.0;
	}

	public boolean isStratified() {
		return rates.length > 1;
	}

	public long getSeed() {
		return seed;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeDoubleArray(rates, out);
		out.writeLong(seed);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		rates = ACSerializationUtils.readDoubleArray(in);
		seed = in.readLong();
		return this;
	}
}
