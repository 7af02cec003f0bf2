/*
 * Holds one predictor's substitution for a scenario and serializes it in a fixed field order. The
 * flag getSubstitutedValuefromSetting chooses the source: the specifiedSubstitutedValues array, or
 * the series named by seriesSubstitutedValues. readObject must read exactly what writeObject wrote
 * and in the same order: predictor names, predictor id, substitute series id, the values, then the
 * flag.
 */
package com.qualara.ac.tsc.analysis.parameter;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The values a scenario gives a predictor over the scenario's time range: the values specified in
 * the settings, or those of another series of the input data.
 */
public class SubstitutedValues implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * The predictor as given in the settings, as a list of strings. It starts empty rather than
	 * null, so a fresh instance has a list to write.
	 */
	private List<String> predictor = new ArrayList<String>();
	private FieldID predictorFID;
	private FieldID seriesSubstitutedValues;
	/**
	 * Starts as an empty array rather than null, so writeObject can take its length even when no
	 * setter has run.
	 */
	private Double[] specifiedSubstitutedValues = new Double[0];
	/**
	 * True by default, so a new instance takes its values from the settings and not from another
	 * series.
	 */
	private boolean getSubstitutedValuefromSetting = true;

	public List<String> getPredictor() {
		return predictor;
	}

	public void setPredictor(List<String> predictor) {
		this.predictor = predictor;
	}

	public FieldID getPredictorFID() {
		return predictorFID;
	}

	public void setPredictorFID(FieldID predictorFID) {
		this.predictorFID = predictorFID;
	}

	/**
	 * The series whose values are substituted, when they come from the data.
	 */
	public FieldID getSeriesSubstitutedValues() {
		return seriesSubstitutedValues;
	}

	public void setSeriesSubstitutedValues(FieldID seriesSubstitutedValues) {
		this.seriesSubstitutedValues = seriesSubstitutedValues;
	}

	public Double[] getSpecifiedSubstitutedValues() {
		return specifiedSubstitutedValues;
	}

	public void setSpecifiedSubstitutedValues(Double[] specifiedSubstitutedValues) {
		this.specifiedSubstitutedValues = specifiedSubstitutedValues;
	}

	/**
	 * Whether the values are those specified in the settings (else another series').
	 */
	public boolean isGetSubstitutedValuefromSetting() {
		return getSubstitutedValuefromSetting;
	}

	public void setGetSubstitutedValuefromSetting(boolean getSubstitutedValuefromSetting) {
		this.getSubstitutedValuefromSetting = getSubstitutedValuefromSetting;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		predictor = ACSerializationUtils.readStringArrayList(dataInput);
		predictorFID = ACSerializationUtils.readObject(FieldID.class, dataInput);
		seriesSubstitutedValues = ACSerializationUtils.readObject(FieldID.class, dataInput);
		// The stream holds primitive doubles, and each one is boxed back into the Double array. An
		// entry written as NaN for a null therefore comes back as NaN, not null.
		double[] values = ACSerializationUtils.readDoubleArray(dataInput);
		specifiedSubstitutedValues = new Double[values.length];
		for (int i = 0; i < values.length; i++) {
			specifiedSubstitutedValues[i] = values[i];
		}
		// The flag is read last, matching the order writeObject uses.
		getSubstitutedValuefromSetting = dataInput.readBoolean();
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeStringList(predictor, dataOutput);
		ACSerializationUtils.writeObject(FieldID.class, predictorFID, dataOutput);
		ACSerializationUtils.writeObject(FieldID.class, seriesSubstitutedValues, dataOutput);
		// A null in the Double array cannot go into a double[], so it is written as NaN. For
		// example, {1.5, null} is written as {1.5, NaN}.
		double[] values = new double[specifiedSubstitutedValues.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = specifiedSubstitutedValues[i] == null ? Double.NaN : specifiedSubstitutedValues[i];
		}
		ACSerializationUtils.writeDoubleArray(values, dataOutput);
		dataOutput.writeBoolean(getSubstitutedValuefromSetting);
	}
}
