/*
 * Wraps a two-category encoder so that a binary target is coded as -1 and 1. encodeConst maps
 * wrapped code 0 to -1 and any other non-missing code to 1, and missing results stay missing.
 * decode maps -1 and 1 back to the wrapped codes 0 and 1.
 */
package com.qualara.ac.svm.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.encoder.AbstractEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderType;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

/**
 * For binary categorical target create -1 and 1 encoding and small-p approach
 *
 */
public class SmallPBinaryEncoder extends AbstractEncoder implements Encoder, Cloneable {
  private static final long serialVersionUID = -4239614699707895311L;
  
	private Encoder encoder = null;
	
	public SmallPBinaryEncoder(Encoder encoder) {
		// Any wrapped encoder without exactly two categories is rejected.
		if (encoder.getNumOfCategories() != 2) {
			throw new ACException(ACMessages.UNKNOWN_ERROR);
		}
		
		this.encoder = encoder;
	}
	
	@Override
	public EncoderType getEncoderType() {
		return EncoderType.Categorical;
	}
	
	@Override
	public int getNumOfCategories() {
		return 2;
	}

	/**
	 * Only encodeConst is supported; encode always throws.
	 */
	public double encode(DataVal val) {
		throw new ACException(ACMessages.UNKNOWN_ERROR);
	}

	@Override
	public double encodeConst(DataVal val) {
		// encode with the wrapped encoder, then map code 0 to -1 and other codes to 1
		double result = encoder.encodeConst(val);
		if (!MissingValue.isMissing(result)) {
			if (result == 0.0) {
				result = -1.0;
			} else {
				result = 1.0;
			}
		}
		
		return result;
	}
	
	@Override
	public DataVal decode(int code) {
		// Codes other than -1 and 1 decode to null.
		DataVal result = null;
		
		if (code == -1) {
			return encoder.decode(0);
		} else if (code == 1) {
			return encoder.decode(1);
		}
		
		return result;
	}
}
