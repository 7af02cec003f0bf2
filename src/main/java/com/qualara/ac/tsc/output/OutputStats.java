/*
 * Holds one re-estimated or built model of a series together with the statistics exported with it.
 * The constructor records the series id, the model, a copy of the predictor list and the selection
 * criterion's value, and keeps the lag limit from the settings. computeACFAndPACF must be called
 * afterwards to fill the residual autocorrelations; until then both arrays are empty. The weight
 * is not stored here but read from and written to the model's estimation info. readObject and
 * writeObject move every field in one fixed order, which the two must keep in step.
 */
package com.qualara.ac.tsc.output;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.ESForecastState;
import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.ForecastState;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.TSAcf;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.settings.ExpertSettings;
import com.qualara.ac.tsc.settings.ModelSelectCriterion;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.ac.tsc.spec.AMModelSpec;
import com.qualara.ac.tsc.spec.ESModelSpec;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One built model of a series as the director exports it: the series, the model with its
 * estimation info and forecast state, its predictors, the value of the selection criterion, the
 * autocorrelations of its residuals and its weight among the models kept for the series.
 */
public class OutputStats implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Id of the series the model was built for.
	 */
	private FieldID fieldID;
	private TSFModel model;
	/**
	 * Stays an empty list when the three-argument constructor is used or null predictors are
	 * passed.
	 */
	private List<FieldID> predictors = new ArrayList<FieldID>();
	/**
	 * Missing until a constructor with settings computes it.
	 */
	private double criterionVal = MissingValue.getMissing();
	private double[] acf = new double[0];
	private double[] pacf = new double[0];
	/**
	 * Upper bound on the lags computeACFAndPACF uses; replaced by the settings' value in the full
	 * constructor.
	 */
	private int maxNumLags = 24;

	public OutputStats() {
	}

	public OutputStats(Settings settings, FieldID fieldID, TSFModel model) {
		this(settings, fieldID, model, null);
	}

	/**
	 * The criterion is the expert's (normalized BIC for the other builders).
	 */
	public OutputStats(Settings settings, FieldID fieldID, TSFModel model, List<FieldID> predictors) {
		this.fieldID = fieldID;
		this.model = model;
		if (predictors != null) {
			// Copies the caller's list so that later changes to it do not reach this object.
			this.predictors = new ArrayList<FieldID>(predictors);
		}
		// Only ExpertSettings carry a chosen criterion; any other Settings falls back to BIC.
		ModelSelectCriterion criterion = settings instanceof ExpertSettings
				? ((ExpertSettings) settings).getModelSelectCriterion() : ModelSelectCriterion.BIC;
		// Reads the goodness-of-fit statistic that the criterion is based on from the model, then
		// lets the criterion turn it into the value compared across models.
		criterionVal = criterion.value(model.GetGOFStat(criterion.getStatType()));
		maxNumLags = settings.getMaxNumLags();
	}

	/**
	 * The autocorrelations and partial autocorrelations of the residuals up to maxNumLags lags.
	 */
	public void computeACFAndPACF(TSDataSeries residuals, TSFModel model) {
		// Uses at most one lag fewer than the non-missing residual count, capped by maxNumLags and
		// never below one. With maxNumLags 24 and 10 non-missing residuals it gives 9 lags; with a
		// single residual, 0 is raised to 1.
		int lags = Math.max(1, Math.min(maxNumLags, residuals.NonMissingCount(new TSSpan(0, residuals.Length())) - 1));
		acf = TSAcf.Acf(residuals, new TSSpan(0, residuals.Length()), lags);
		// The PACF is derived from the ACF just computed, so the two arrays always cover the same
		// lags.
		pacf = TSAcf.Pacf(acf);
	}

	public FieldID getFieldID() {
		return fieldID;
	}

	public TSFModel getModel() {
		return model;
	}

	public EstimationInfo getEstimationInfo() {
		return model.GetEstimationInfo();
	}

	public List<FieldID> getPredictors() {
		return predictors;
	}

	public double getCriterionVal() {
		return criterionVal;
	}

	public double[] getACF() {
		return acf;
	}

	public double[] getPACF() {
		return pacf;
	}

	public double getMAPE() {
		return model.GetGOFStat(BFSharedConst.GOFStatType.kGOFMAPE);
	}

	public double getRMSE() {
		return model.GetGOFStat(BFSharedConst.GOFStatType.kGOFRMSE);
	}

	public double[] getFitValues() {
		return getEstimationInfo().getFitValues();
	}

	public double[] getHistotyValues() {
		return getEstimationInfo().getHistotyValues();
	}

	public double getWeight() {
		return getEstimationInfo().getWeight();
	}

	public void setWeight(double weight) {
		// Writes into the model's estimation info, so any holder of the same model sees the new
		// weight.
		getEstimationInfo().setWeight(weight);
	}

	/**
	 * The model as people name it: ARIMA(p,d,q)(P,D,Q) or the smoothing kind.
	 */
	public String getModelName() {
		// The name depends on the kind of forecast state: the smoothing type for ES states, the
		// spec's own text for ARIMA specs, and "Croston" for anything else, including a null
		// state.
		ForecastState state = model.GetForecastState();
		if (state instanceof ESForecastState) {
			// Drops the first three characters of the smoothing type's name.
			return ((ESModelSpec) state.GetModelSpec()).GetESModelType().toString().substring(3);
		}
		if (state != null && state.GetModelSpec() instanceof AMModelSpec) {
			return state.GetModelSpec().toString();
		}
		return "Croston";
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reads the fields in exactly the order writeObject writes them; changing either side
		// alone corrupts every later field.
		fieldID = ACSerializationUtils.readObject(FieldID.class, dataInput);
		model = ACSerializationUtils.readObject(TSFModel.class, dataInput);
		predictors = ACSerializationUtils.readObjectArrayList(FieldID.class, dataInput);
		criterionVal = dataInput.readDouble();
		acf = ACSerializationUtils.readDoubleArray(dataInput);
		pacf = ACSerializationUtils.readDoubleArray(dataInput);
		maxNumLags = dataInput.readInt();
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(FieldID.class, fieldID, dataOutput);
		ACSerializationUtils.writeObject(TSFModel.class, model, dataOutput);
		ACSerializationUtils.writeObjectList(FieldID.class, predictors, dataOutput);
		dataOutput.writeDouble(criterionVal);
		ACSerializationUtils.writeDoubleArray(acf, dataOutput);
		ACSerializationUtils.writeDoubleArray(pacf, dataOutput);
		dataOutput.writeInt(maxNumLags);
	}
}
