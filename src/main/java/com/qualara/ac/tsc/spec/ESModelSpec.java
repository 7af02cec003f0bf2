/*
 * Describes the structure of an exponential smoothing model: its type, its first and second season
 * lengths and the constraint on its smoothing weights. Instances come from the MakeESModelSpec
 * factory, or from the default constructor followed by readObject. The parameter count is the
 * number of parameter names ESModel reports for the type. writeObject puts the superclass's
 * transform spec first, and readObject must follow the same field order.
 */
package com.qualara.ac.tsc.spec;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.BFSharedConst.ESModelType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An exponential smoothing model: its type (trend and seasonality), season lengths and the range
 * its weights are kept in.
 */
public class ESModelSpec extends TSModelSpec {
	private ESModelType modelType = ESModelType.kESSimple;
	private int seasonLength;
	private int secondSeasonLength;
	/**
	 * Defaults give a simple model with no season.
	 */
	private BFSharedConst.ESParmConstraint parmConstraint = BFSharedConst.ESParmConstraint.kZeroOneStable;

	public ESModelSpec() {
	}

	/**
	 * Season lengths and the constraint are stored as given, with no checks.
	 */
	public static ESModelSpec MakeESModelSpec(ESModelType modelType, int seasonLength, int secondSeasonLength,
			BFSharedConst.ESParmConstraint parmConstraint) {
		ESModelSpec spec = new ESModelSpec();
		spec.modelType = modelType;
		spec.seasonLength = seasonLength;
		spec.secondSeasonLength = secondSeasonLength;
		spec.parmConstraint = parmConstraint;
		return spec;
	}

	public ESModelType GetESModelType() {
		return modelType;
	}

	public int GetSeasonLength() {
		return seasonLength;
	}

	public int GetSecondSeasonLength() {
		return secondSeasonLength;
	}

	public BFSharedConst.ESParmConstraint GetParmConstraint() {
		return parmConstraint;
	}

	@Override
	public int ParmCount(boolean incVariance) {
		// Adds one slot for the error variance when incVariance is true.
		return com.qualara.ac.tsc.model.es.ESModel.ParmNames(modelType).length + (incVariance ? 1 : 0);
	}

	@Override
	public ESModelSpec clone() {
		ESModelSpec spec = MakeESModelSpec(modelType, seasonLength, secondSeasonLength, parmConstraint);
		// The clone shares the transform spec object with the original.
		spec.SetYTransformSpec(GetYTransformSpec());
		return spec;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		// Fields are read in the order writeObject writes them: type, both season lengths, then
		// the constraint.
		modelType = ESModelType.valueOf(ACSerializationUtils.readString(dataInput));
		seasonLength = dataInput.readInt();
		secondSeasonLength = dataInput.readInt();
		parmConstraint = BFSharedConst.ESParmConstraint.fromString(ACSerializationUtils.readString(dataInput));
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		ACSerializationUtils.writeString(modelType.toString(), dataOutput);
		dataOutput.writeInt(seasonLength);
		dataOutput.writeInt(secondSeasonLength);
		ACSerializationUtils.writeString(parmConstraint.toString(), dataOutput);
	}
}
