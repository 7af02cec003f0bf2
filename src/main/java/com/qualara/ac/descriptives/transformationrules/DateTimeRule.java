/*
 * Rescales numeric date/time values by subtracting a reference value and dividing by a divisor,
 * tagged with a BestDuration that isDateRule and isTimeRule sort into date or time units. apply
 * maps single values and applyToInterval maps range ends with the same formula, so the two stay
 * consistent. writeObject and readObject stream the names and the three settings in one fixed
 * order, and equals and hashCode compare those settings after the superclass check.
 */
package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DateTimeRule extends AbstractTransformRule implements TransformRule, ACSerializable {
	
	public enum BestDuration {
		UNKNOWN,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND
	}
	
	private static final long serialVersionUID = -4844441027502346459L;
	
	private BestDuration bestDuration = BestDuration.UNKNOWN;
	/**
	 * Both start as the missing value and are set only through the three-argument constructor or
	 * readObject.
	 */
	private double referValue = MissingValue.getMissing();
	private double divisorValue = MissingValue.getMissing();
	
	public DateTimeRule() {
	}
	
	public DateTimeRule(BestDuration bestDuration, double referValue, double divisorValue) {
		this.bestDuration = bestDuration;
		this.referValue = referValue;
		this.divisorValue = divisorValue;
	}

	@Override
	public TransformType getType() {
		return TransformType.DATE_TIME;
	}

	@Override
	public DataVal apply(DataVal dataVal) {
		DataVal result = dataVal;
		// Any non-missing input is scaled, e.g. referValue 100 and divisorValue 10 turn 130 into
		// 3.0; the output is always a RealVal whatever the input type, and a missing input becomes
		// a null RealVal.
		double inValue = DEUtility.parseNumericValue(dataVal);
		RealVal val;
		if (!MissingValue.isMissing(inValue)) { 
			double outValue = (inValue - referValue) / divisorValue;
			val = new RealVal(outValue);
		} else {
			val = RealVal.makeNull();
		}
		result = val;
		return result;
	}

	/**
	 * UNKNOWN counts as neither a date rule nor a time rule.
	 */
	public boolean isDateRule() {
		return bestDuration == BestDuration.DAY || bestDuration == BestDuration.MONTH
				|| bestDuration == BestDuration.YEAR;
	}
	
	public boolean isTimeRule() {
		return bestDuration == BestDuration.SECOND || bestDuration == BestDuration.MINUTE || bestDuration == BestDuration.HOUR;
	}
	
	public Interval applyToInterval(Interval interval) {
		Interval result = null;
		// A null interval gives null.
		if(interval != null) {
			// Infinite ends stay infinite; finite ends go through the same formula as apply, and
			// the end inclusion flags are copied unchanged.
			double newMin = interval.getMin()==Double.NEGATIVE_INFINITY?Double.NEGATIVE_INFINITY: (interval.getMin() - referValue) / divisorValue;
			double newMax = interval.getMax()==Double.POSITIVE_INFINITY?Double.POSITIVE_INFINITY: (interval.getMax() - referValue) / divisorValue;
			result = new Interval(newMin, newMax, interval.isLowEndIncluded(), interval.isHighEndIncluded());
		}
		return result;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Field order here must match readObject exactly, since the stream carries no field tags.
		ACSerializationUtils.writeString(this.originalName, dataOutput);
		ACSerializationUtils.writeString(this.newName, dataOutput);
		dataOutput.writeUTF(this.bestDuration.toString());
		dataOutput.writeDouble(this.referValue);
		dataOutput.writeDouble(this.divisorValue);
	}

	@Override
	public DateTimeRule readObject(DataInput dataInput) throws IOException {
		this.originalName = ACSerializationUtils.readString(dataInput);
		this.newName = ACSerializationUtils.readString(dataInput);
		// valueOf throws IllegalArgumentException if the stored name is not a BestDuration
		// constant.
		this.bestDuration = BestDuration.valueOf(dataInput.readUTF());
		this.referValue = dataInput.readDouble();
		this.divisorValue = dataInput.readDouble();
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((bestDuration == null) ? 0 : bestDuration.hashCode());
		long temp;
		// Doubles are compared by bit pattern in equals as well, so NaN matches NaN while 0.0 and
		// -0.0 differ, keeping hashCode consistent with equals.
		temp = Double.doubleToLongBits(divisorValue);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(referValue);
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
		DateTimeRule other = (DateTimeRule) obj;
		if (bestDuration != other.bestDuration)
			return false;
		if (Double.doubleToLongBits(divisorValue) != Double
				.doubleToLongBits(other.divisorValue))
			return false;
		if (Double.doubleToLongBits(referValue) != Double
				.doubleToLongBits(other.referValue))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DateTimeRule [bestDuration=" + bestDuration + ", referValue="
				+ referValue + ", divisorValue=" + divisorValue + "]";
	}

	public BestDuration getBestDuration() {
		return bestDuration;
	}

	public double getReferValue() {
		return referValue;
	}

	public double getDivisorValue() {
		return divisorValue;
	}
	
}
