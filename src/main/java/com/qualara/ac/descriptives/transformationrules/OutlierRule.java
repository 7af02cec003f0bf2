/*
 * Handles values beyond a lower and upper bound in one of three ways, chosen by a method string:
 * set them to missing, clamp them to the nearer bound, or leave them. The string is turned into
 * two boolean flags by the constructor and again by readObject, and apply branches on those flags.
 * The same three choices map onto PMML outlier treatment names, and serialization, equals and
 * hashCode cover the string and both bounds.
 */
package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class OutlierRule extends AbstractTransformRule implements TransformRule, ACSerializable {
	
	private static final long serialVersionUID = 8676505158171678749L;
	
	private String outlierHandlingMethod;  //setToMissingVal or coerceToCutoffVal; anything else leaves values as they are
	private double lowerBound;
	private double upperBound;
	
	/**
	 * Derived from outlierHandlingMethod and not written by writeObject, so any code that sets the
	 * string must recompute both flags, as the constructor and readObject do.
	 */
	transient boolean isSetToMissingVal = false;
	transient boolean isCoerceToCutoffVal = false;
	
	public OutlierRule() {
		// The empty method string selects neither flag, so apply passes every value through.
		this("", MissingValue.getMissing(), MissingValue.getMissing());
	}
	
	public OutlierRule(String handlingMethods, double lower, double upper) {
		this.outlierHandlingMethod = handlingMethods;
		this.lowerBound = lower;
		this.upperBound = upper;
		// handlingMethods must not be null, since equals is called on it.
		this.isSetToMissingVal = outlierHandlingMethod.equals("setToMissingVal");
		this.isCoerceToCutoffVal = outlierHandlingMethod.equals("coerceToCutoffVal");
	}

	@Override
	public TransformType getType() {
		return TransformType.OUTLIER;
	}

	@Override
	public DataVal apply(DataVal dataVal) {
		DataVal result = dataVal;
		// Null references and null values are returned unchanged.
		if (dataVal != null && !dataVal.isNull()) {
			DataVal.DataType type = dataVal.getDataType();
			double inValue = DEUtility.parseNumericValue(dataVal);
			if(this.isSetToMissingVal){
				// Bounds are inclusive: a value equal to lowerBound or upperBound is kept, and a
				// NaN fails every comparison so it is kept too.
				if (inValue < lowerBound || inValue > upperBound) {
					result = DEUtility.makeNull(type);
				}
			} else if(this.isCoerceToCutoffVal){
				// With bounds 0 and 10, an input of -3 becomes 0 and 12 becomes 10, each rebuilt
				// in the input's own data type.
				if (inValue < lowerBound) {
					result = DEUtility.makeDataVal(lowerBound, type);
				} else if (inValue > upperBound) {
					result = DEUtility.makeDataVal(upperBound, type);
				}
			}
		}
		return result;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeString(this.originalName, dataOutput);
		ACSerializationUtils.writeString(this.newName, dataOutput);
		dataOutput.writeUTF(this.outlierHandlingMethod);
		dataOutput.writeDouble(this.lowerBound);
		dataOutput.writeDouble(this.upperBound);
	}

	@Override
	public OutlierRule readObject(DataInput dataInput) throws IOException {
		this.originalName = ACSerializationUtils.readString(dataInput);
		this.newName = ACSerializationUtils.readString(dataInput);
		this.outlierHandlingMethod = dataInput.readUTF();
		this.lowerBound = dataInput.readDouble();
		this.upperBound = dataInput.readDouble();
		this.isSetToMissingVal = outlierHandlingMethod.equals("setToMissingVal");
		this.isCoerceToCutoffVal = outlierHandlingMethod.equals("coerceToCutoffVal");
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		long temp;
		temp = Double.doubleToLongBits(lowerBound);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime
				* result
				+ ((outlierHandlingMethod == null) ? 0 : outlierHandlingMethod
						.hashCode());
		temp = Double.doubleToLongBits(upperBound);
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		OutlierRule other = (OutlierRule) obj;
		if (Double.doubleToLongBits(lowerBound) != Double
				.doubleToLongBits(other.lowerBound))
			return false;
		if (outlierHandlingMethod == null) {
			if (other.outlierHandlingMethod != null)
				return false;
		} else if (!outlierHandlingMethod.equals(other.outlierHandlingMethod))
			return false;
		if (Double.doubleToLongBits(upperBound) != Double
				.doubleToLongBits(other.upperBound))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "OutlierRule [outlierHandlingMethod=" + outlierHandlingMethod
				+ ", lowerBound=" + lowerBound + ", upperBound=" + upperBound
				+ ", originalName=" + originalName + "]";
	}

	public String getOutlierHandlingMethod() {
		return outlierHandlingMethod;
	}
	
	public String getPMMLOutlierHandlingMethod () {
		// Any string other than the two known methods, including the empty default, maps to asIs.
		if (this.outlierHandlingMethod.equals("setToMissingVal")) {
			return "asMissingValues";
		} else if (this.outlierHandlingMethod.equals("coerceToCutoffVal")) {
			return "asExtremeValues";
		}
		
		return "asIs";
	}

	public double getLowerBound() {
		return lowerBound;
	}

	public double getUpperBound() {
		return upperBound;
	}

}
