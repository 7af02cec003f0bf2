/*
 * Wraps a metadata Encoder so that a dimension value can be turned into an integer code.
 */
package com.qualara.ac.tsdp.transposition;

import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

/**
 * 
 * DataValueEncoder encodes a DataVal to an integer DataVal.
 * 
 */
public class DataValueEncoder {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private Encoder encoder;

	public DataValueEncoder(Encoder encoder) {
		this.encoder = encoder;
	}

	public boolean isValidValue(DataVal val) {
		return encoder.isValidValue(val);
	}

	/**
	 * Returns a null IntVal when the encoded constant is missing or has a fraction; for example,
	 * 3.0 becomes IntVal 3 and 2.5 becomes null.
	 */
	public DataVal encode(DataVal input) {
		DataVal result = IntVal.makeNull();
		double dVal = encoder.encodeConst(input);
		if (!MissingValue.isMissing(dVal) && Power.isInteger(dVal)) {
			result = new IntVal((long)dVal);
		}
		return result;
	}
}
