/*
 * Encodes one numeric value by truncating it, rounding it half up, or leaving it as is. Null
 * values, zero and negative values, and any value the base rules count as missing become missing,
 * both before and after rounding. The encoder is one-way: decoding, true values and category
 * limits all throw UnsupportedOperationException. The rounding option is the only state added to
 * the base class, and it is serialized as a string after the base fields.
 */
package com.qualara.ac.acmetadata.encoder;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Applies rounding / truncation to numeric data.
 * Treats values <= 0 as user missing.
 */
public class RoundEncoder extends AbstractEncoder implements Encoder, Cloneable {
	private static final long serialVersionUID = -6512219820937721655L;
	
	/**
	 * Chosen at construction or by readObject, and defaults to Round.
	 */
	protected RoundingOption roundOption;
	
	public RoundEncoder() {
		this.roundOption = RoundingOption.Round;
	}
	
	public RoundEncoder(RoundingOption roundOpt) {
		this.roundOption = roundOpt;
	}
	
	public RoundingOption getRoundingOption() {
		return this.roundOption;
	}
	
	/** {@inheritDoc} */
	@Override
	public EncoderType getEncoderType() {
		return EncoderType.Rounding;
	}

	/** {@inheritDoc} */
	@Override
	public void setMaxNumOfCategories(int nMax) {
		// There are no categories to limit here, so the call is refused.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public double encode(DataVal val) {
		// encode and encodeConst always give the same result.
		return this.encodeConst(val);
	}
	
	/** {@inheritDoc} */
	@Override
	public double encodeConst(DataVal val) {
		double result = MissingValue.getMissing();
		if (!isMissingValue(val)) {
			result = ACUtils.doubleValue(val);
			// AsIs takes the default branch and keeps the value unchanged.
			switch(this.roundOption) {
			case Truncate:
				result = Math.floor(result);
				break;
	
			case Round:
				// Rounds half up: 2.5 becomes floor(3.0) = 3, and 1.4 becomes floor(1.9) = 1.
				result = Math.floor(result + 0.5);
				break;
				
			default:
				break;
			}
			
			// Rounding can produce 0 from a positive input. For example, with Round, 0.4 becomes
			// floor(0.9) = 0, and with Truncate, 0.7 becomes 0. Both end up missing.
			if (result <= 0.0) {
				result = MissingValue.getMissing();
			}
		}
		
		return result;
	}

	/**
	 * Extended to also treat values <= 0 as missing.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isMissingValue(DataVal val) {
		// Null is tested first so that getDataType is never called on null. Real and integer
		// values at or below 0 are treated as missing before the base rules are consulted.
		if (val == null || val.isNull()
				|| (ACUtils.isRealVal(val) && ((RealVal) val).getVal() <= 0)
				|| (val.getDataType() == DataVal.DataType.INT && ((IntVal) val).getVal() <= 0)
				|| super.isMissingValue(val)) {
			return true;
		} else {
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public DataVal decode(int icode) {
		// Encoded values cannot be mapped back to a value.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public boolean setTrueValue(DataVal value) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public DataVal getTrueValue() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		// Written after the base fields, and readObject reads it back in the same position.
		ACSerializationUtils.writeString(this.roundOption.toString(), dataOutput);
	}

	/** {@inheritDoc} */
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		
		// fromString maps any unrecognized string to Truncate.
		this.roundOption = RoundingOption.fromString(ACSerializationUtils.readString(dataInput));
		return this;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {		
		// The only added field is an enum, so the shallow copy from super.clone is enough.
		return super.clone();
	}

	@Override
	public String toString() {
		return new StringBuilder("RoundEncoder {encoderType=")
			.append(getEncoderType())
			.append(", roundOption=")
			.append(this.roundOption)
			.append(", ")
			.append(super.toString())
			.append("}")
			.toString();
	}
}
