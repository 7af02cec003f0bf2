package com.qualara.ac.acmetadata;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * <code>VariableSummary</code> serves as a holder related to a single variable, containing various frequency metrics of its value type.
 * </p>
 */
public class VariableSummary implements ACSerializable, Cloneable {
	
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -6283295319072996333L;
		
	
	/**
	 * Counts are doubles, so weighted totals may hold fractions; every count starts at 0.
	 */
	protected double validCount = 0;
	
	protected double unweightedValid = 0;
	
	protected double missingCount = 0;

	protected double unweightedMissing = 0;
	
	protected double invalidCount = 0;

	protected double unweightedInvalid = 0;
	
	/**
	 * Creates new {@link VariableSummary} instance
	 */
	public VariableSummary() {
	
	}
	
	/**
	 * Creates new {@link VariableSummary} instance
	 * @param validCount double valid count
	 * @param unweightedValid double unweighted valid count
	 */
	public VariableSummary(double validCount, double unweightedValid) {
		// Missing and invalid counts, and their unweighted forms, keep their default of 0.
		this.validCount = validCount; 
		this.unweightedValid = unweightedValid; 
	}
	
	/**
	 * Creates new {@link VariableSummary} instance
	 * @param validCount double valid count
	 * @param missingCount double missing count
	 * @param invalidCount double invalid count
	 */
	public VariableSummary(double validCount, double missingCount, double invalidCount) {
		// Only the weighted counts are set; all three unweighted counts stay 0.
		this.validCount = validCount; 
		this.missingCount = missingCount; 
		this.invalidCount = invalidCount; 
	}
	
	/**
	 * Creates new {@link VariableSummary} instance
	 * @param validCount double valid count
	 * @param unweightedValid double unweighted valid count
	 * @param missingCount double missing count
	 * @param unweightedMissing double unweighted missing count
	 * @param invalidCount double invalid count
	 * @param unweightedInvalid double unweighted invalid count
	 */
	public VariableSummary(double validCount, double unweightedValid, double missingCount, double unweightedMissing, double invalidCount, double unweightedInvalid) {
		this.validCount = validCount; 
		this.unweightedValid = unweightedValid; 
		this.missingCount = missingCount; 
		this.unweightedMissing = unweightedMissing; 
		this.invalidCount = invalidCount; 
		this.unweightedInvalid = unweightedInvalid; 
	}
	
	/**
	 * Gets valid count.
	 * @return the valid count
	 */
	public double getValidCount() {
		return this.validCount;
	}

	
	/**
	 * Sets valid count.
	 * @param validCount the valid count to set
	 */
	public void setValidCount(double validCount) {
		this.validCount = validCount;
	}
	
	
	/**
	 * Gets unweighted valid count.
	 * @return the unweighted valid count
	 */
	public double getUnweightedValidCount() {
		return this.unweightedValid;
	}

	
	/**
	 * Sets unweighted valid count.
	 * @param unweightedValid double unweighted valid count
	 */
	public void setUnweightedValidCount(double unweightedValid) {
		this.unweightedValid = unweightedValid;
	}
	
	/**
	 * Gets missing count.
	 * @return the missing count
	 */
	public double getMissingCount() {
		return this.missingCount;
	}

	/**
	 * Sets missing count.
	 * @param missingCount double missing count
	 */
	public void setMissingCount(double missingCount) {
		this.missingCount = missingCount;
	}
	
	
	/**
	 * Gets unweighted missing count.
	 * @return the unweighted missing count
	 */
	public double getUnweightedMissingCount() {
		return this.unweightedMissing;
	}

	/**
	 * Sets unweighted missing count.
	 * @param unweightedMissing double unweighted missing count
	 */
	public void setUnweightedMissingCount(double unweightedMissing) {
		this.unweightedMissing = unweightedMissing;
	}
	
	/**
	 * Gets Invalid count.
	 * @return the Invalid count
	 */
	public double getInvalidCount() {
		return this.invalidCount;
	}

	/**
	 * Sets invalid count.
	 * @param invalidCount double invalid count
	 */
	public void setInvalidCount(double invalidCount) {
		this.invalidCount = invalidCount;
	}
	
	
	/**
	 * Gets unweighted invalid count.
	 * @return the unweighted invalid count
	 */
	public double getUnweightedInvalidCount() {
		return this.unweightedInvalid;
	}

	/**
	 * Sets unweighted invalid count.
	 * @param unweightedInvalid double unweighted invalid count
	 */
	public void setUnweightedInvalidCount(double unweightedInvalid) {
		this.unweightedInvalid = unweightedInvalid;
	}
	
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Fields are read in exactly the order writeObject writes them, six doubles (48 bytes);
		// reordering either method alone shifts every value read after the change.
		validCount = dataInput.readDouble();
		unweightedValid = dataInput.readDouble();
		missingCount = dataInput.readDouble();
		unweightedMissing = dataInput.readDouble();
		invalidCount = dataInput.readDouble();
		unweightedInvalid = dataInput.readDouble();
		// Returns this same instance, filled from the stream, rather than a new object.
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The write order must stay in step with readObject. toString lists the fields in a
		// different order, so it is no guide to the stream layout.
		dataOutput.writeDouble(validCount);
		dataOutput.writeDouble(unweightedValid);
		dataOutput.writeDouble(missingCount);
		dataOutput.writeDouble(unweightedMissing);
		dataOutput.writeDouble(invalidCount);
		dataOutput.writeDouble(unweightedInvalid);
	}

	
	/**
	 * Clones this instance and attached data.
	 * @return cloned instance
	 */
	@Override
	protected VariableSummary clone() {
		try {
			// Every field is a primitive double, so the field-by-field copy from Object.clone is
			// already a full, independent copy. This class implements Cloneable, so the catch
			// branch is not reached from here.
			return (VariableSummary)super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new ACException(ex, ACMessages.INTERNAL_ERROR);
		}
	}
	
	
	/**
	 * Returns a string representation of this object; useful mainly for debugging.
	 * @return a string representation of this object
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("VariableSummary [invalidCount=");
		sb.append(invalidCount);
		sb.append(", missingCount=");
		sb.append(missingCount);
		sb.append(", unweightedInvalid=");
		sb.append(unweightedInvalid);
		sb.append(", unweightedMissing=");
		sb.append(unweightedMissing);
		sb.append(", unweightedValid=");
		sb.append(unweightedValid);
		sb.append(", validCount=");
		sb.append(validCount);
		sb.append("]");
		return sb.toString();
	}
	
}
