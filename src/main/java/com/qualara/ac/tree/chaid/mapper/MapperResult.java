package com.qualara.ac.tree.chaid.mapper;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.tree.chaid.tree.Predictor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Result class for mapper.
 * 
 */
public class MapperResult implements ACSerializable {
	/**
	 * Returns the copyright string.
	 * 
	 * @return The copyright string.
	 */
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	/**
	 * Wraps one predictor's accumulated mapper state so it can be passed on in serialized form.
	 */
	private static final long serialVersionUID = -8400487743162231241L;

	/**
	 * Null until it is set by the constructor or by readObject.
	 */
	private Predictor predictor = null;

	/**
	 * Constructor.
	 */
	public MapperResult() {
	}

	/**
	 * Constructor.
	 * 
	 * @param predictor
	 *            the predictor.
	 */
	public MapperResult(Predictor predictor) {
		this.predictor = predictor;
	}

	/**
	 * Gets the predictor result.
	 * 
	 * @return predictor.
	 */
	public Predictor getResult() {
		return predictor;
	}

	/**
	 * Writing and reading both go through Predictor.class, so the two formats must stay in step.
	 */
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(Predictor.class, predictor, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		predictor = ACSerializationUtils.readObject(
				Predictor.class, dataInput);
		// Returns this, so the deserialized instance can be used directly.
		return this;
	}
}
