/*
 * Holds a list of theta values and serializes it as an int count followed by that many doubles.
 * readObject refills the same instance in the order writeObject wrote it, so both methods must
 * change together.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EstimationInstruction implements ACSerializable {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private static final long serialVersionUID = 61917721586581056L;
	private static Logger log = Logger.getLogger(EstimationInstruction.class);
	/**
	 * The constructor makes this an empty list, but setThetas can replace it with any list,
	 * including null.
	 */
	private List<Double> thetas = null;


	public EstimationInstruction() {
		thetas = new ArrayList<Double>();
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("writeObject");
		}
		// A null list and an empty list are both written as count 0, so reading either back gives
		// an empty list, not null.
		if (thetas != null && thetas.size() > 0) {
			dataOutput.writeInt(thetas.size());
			for (int i = 0; i < thetas.size(); i++) {
				dataOutput.writeDouble(thetas.get(i));
			}
		} else {
			dataOutput.writeInt(0);
		}

	}

	public Object readObject(DataInput dataInput) throws IOException {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("readObject");
		}

		// Starts a fresh list, so values that were read or added earlier are dropped, not merged.
		thetas = new ArrayList<Double>();
		int size = dataInput.readInt();
		for (int i = 0; i < size; i++) {
			thetas.add(dataInput.readDouble());
		}
		return this;
	}

	public List<Double> getThetas() {
		return thetas;
	}


	public void setThetas(List<Double> thetas) {
		this.thetas = thetas;
	}

	/**
	 * This only works on a non-null list, which holds unless setThetas was given null.
	 */
	public void addThetas(double theta) {
		this.thetas.add(theta);
	}

	@Override
	public String toString() {
		return "EstimationInstruction [thetas=" + thetas + "]";
	}
	

}
