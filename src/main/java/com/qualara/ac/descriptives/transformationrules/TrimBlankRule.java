/*
 * Trims blanks from string values according to a TrimType, with NONE as the default. apply leaves
 * null and non-string input alone and builds a new StringVal only when DEUtility reports blanks
 * for that trim type. The names and the trim type are streamed in a fixed order, and equals and
 * hashCode add the trim type to the superclass comparison.
 */
package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.udp.TrimType;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TrimBlankRule extends AbstractTransformRule implements TransformRule, ACSerializable {
	
	private static final long serialVersionUID = -7122953389636780016L;

	private TrimType trimType;
	
	public TrimBlankRule() {
		this(TrimType.NONE);
	}
	
	public TrimBlankRule(TrimType trimType) {
		this.trimType = trimType;
	}

	@Override
	public TransformType getType() {
		return TransformType.TRIM;
	}

	public TrimType getTrimType() {
        return trimType;
    }

    @Override
	public DataVal apply(DataVal dataVal) {
		DataVal result = dataVal;
		if (dataVal != null && dataVal.getDataType() == DataVal.DataType.STRING) {
			// A STRING value is taken to hold a java.lang.String; any other underlying object
			// would throw ClassCastException here.
			String strVal = (String) dataVal.getUnderlyingValue();
			// Checking first means a value with nothing to trim is returned as the same object.
			if (DEUtility.hasBlanks(strVal, this.trimType)) {
				result = new StringVal(DEUtility.trimBlanks(strVal, this.trimType));
			}
		}
		return result;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeString(this.originalName, dataOutput);
		ACSerializationUtils.writeString(this.newName, dataOutput);
		ACSerializationUtils.writeString(this.trimType.toString(), dataOutput);
	}

	@Override
	public TrimBlankRule readObject(DataInput dataInput) throws IOException {
		this.originalName = ACSerializationUtils.readString(dataInput);
		this.newName = ACSerializationUtils.readString(dataInput);
		// The string written from trimType.toString() is read back through valueOf, which accepts
		// only a constant name, so the two must agree.
		this.trimType = TrimType.valueOf(ACSerializationUtils.readString(dataInput));
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((trimType == null) ? 0 : trimType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		TrimBlankRule other = (TrimBlankRule) obj;
		if (trimType != other.trimType)
			return false;
		return true;
	}
	
}
