/*
 * Holds outlier-detection output for one target: outlier indexes plus lists of observed values,
 * predicted values and probabilities. Both constructors and the setters store the lists by
 * reference. writeObject and readObject handle the four lists in one fixed order, outliers then
 * observed, predicted and probabilities, and that order must stay identical on both sides.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class ODResult implements ACSerializable {
	public String copyright() { return "Copyright Example Corp. 2011"; }	
	
	private List<Integer> outliers; //The indexes of detected outliers of the target
	private List<Double> observedVals; //The observed values of the target
	private List<Double> predictedVals; //The predicted values of the target
	private List<Double> probabilities; //The outlier probabilities of the target
	
	public ODResult() {
		
	}
	
	public ODResult(final List<Integer> outliers, final List<Double> observedVals, final List<Double> predictedVals, final List<Double> probabilities) {
		this.outliers = outliers;
		this.observedVals = observedVals;
		this.predictedVals = predictedVals;
		this.probabilities = probabilities;
	}
	
	public List<Integer> getOutliers() { return this.outliers; }
	public void setOutliers(final List<Integer> outliers) {
		this.outliers = outliers;
	}
	/**
	 * False both when outliers is null and when it is empty, so callers need not check for null
	 * first.
	 */
	public boolean hasOutliers() { return this.outliers != null && this.outliers.size() > 0; }
	
	public List<Double> getObservedVals() { return this.observedVals; }
	public void setObservedVals(final List<Double> observedVals) { 
		this.observedVals = observedVals; 
	}
	
	public List<Double> getPredictedVals() { return this.predictedVals; }
	public void setPredictedVals(final List<Double> predictedVals) { 
		this.predictedVals = predictedVals; 
	}
	
	public List<Double> getProbabilities() { return this.probabilities; }
	public void setProbabilities(final List<Double> probabilities) { 
		this.probabilities = probabilities; 
	}
	
	/*
	 * Serialization 
	 */
	
	@Override
	public Object readObject(final DataInput dataInput) throws IOException {
		// Each list read here replaces the field, and the read order must match writeObject
		// exactly; swapping two double lists would silently mix the observed and predicted values.
		this.outliers = ACSerializationUtils.readIntArrayList(dataInput);
		this.observedVals = ACSerializationUtils.readDoubleArrayList(dataInput);
		this.predictedVals = ACSerializationUtils.readDoubleArrayList(dataInput);
		this.probabilities = ACSerializationUtils.readDoubleArrayList(dataInput);
		
		return this;
	}

	@Override
	public void writeObject(final DataOutput dataOutput) throws IOException {
		// The outliers are written as ints and the other three as doubles, and readObject mirrors
		// these types.
		ACSerializationUtils.writeIntList(this.outliers, dataOutput);
		ACSerializationUtils.writeDoubleList(this.observedVals, dataOutput);
		ACSerializationUtils.writeDoubleList(this.predictedVals, dataOutput);
		ACSerializationUtils.writeDoubleList(this.probabilities, dataOutput);
	}
	
	@Override
	public String toString() {
		// The output lists the observed values first, which is not the serialization order.
		StringBuilder builder = new StringBuilder("ODResult [");
		builder.append("observedVals=").append(this.observedVals)
			   .append(", outliers=").append(this.outliers)
			   .append(", predictedVals=").append(this.predictedVals)
			   .append(", probabilities=").append(this.probabilities)
			   .append("]");
		return builder.toString();
	}
	
}
