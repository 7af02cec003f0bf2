/*
 * Carries a transform function and three differencing orders. It applies the function or its
 * inverse to single values, passing missing values through, and checks that a span's present
 * values suit the function. It serializes itself as the function's string name followed by three
 * ints. The differencing orders are only stored and serialized here, not applied.
 */
package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * How a model transforms its series: a function (none, log, square root), then non-seasonal,
 * seasonal and second seasonal differencing.
 */
public class TSTransformSpec implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Defaults to kNone, so a spec from the no-argument constructor leaves values unchanged and
	 * accepts any domain.
	 */
	private BFSharedConst.TSFunctionType functionType = BFSharedConst.TSFunctionType.kNone;
	private int nonSeasonalDiff;
	private int seasonalDiff;
	private int secondSeasonalDiff;

	public TSTransformSpec() {
	}

	public TSTransformSpec(BFSharedConst.TSFunctionType functionType, int nonSeasonalDiff, int seasonalDiff,
			int secondSeasonalDiff) {
		this.functionType = functionType;
		this.nonSeasonalDiff = nonSeasonalDiff;
		this.seasonalDiff = seasonalDiff;
		this.secondSeasonalDiff = secondSeasonalDiff;
	}

	public BFSharedConst.TSFunctionType GetFunctionType() {
		return functionType;
	}

	public int GetNonSeasonalDiff() {
		return nonSeasonalDiff;
	}

	public int GetSeasonalDiff() {
		return seasonalDiff;
	}

	public int GetSecondSeasonalDiff() {
		return secondSeasonalDiff;
	}

	/**
	 * Whether every present value of the span can be transformed: log needs positive values, the
	 * square root values of at least 0.
	 */
	public boolean InDomain(TSDataSeries series, TSSpan span) {
		// Only [Begin, End) is checked, not the lead-time points; missing points are skipped, so a
		// span with no present values counts as in domain.
		for (int t = span.Begin(); t < span.End(); t++) {
			if (series.IsMissing(t)) {
				continue;
			}
			double y = series.get(t);
			// Example: with kLog a value of 0 returns false, while with kSqrt 0 passes and only a
			// value such as -0.5 fails; kNone never fails.
			if ((functionType == BFSharedConst.TSFunctionType.kLog && y <= 0)
					|| (functionType == BFSharedConst.TSFunctionType.kSqrt && y < 0)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The function applied to one value; missing stays missing.
	 */
	public double Transform(double y) {
		if (MissingValue.isMissing(y)) {
			return y;
		}
		switch (functionType) {
		case kLog:
			return Math.log(y);
		case kSqrt:
			return Math.sqrt(y);
		// kNone, and any other function type, returns the value unchanged.
		default:
			return y;
		}
	}

	/**
	 * The inverse of the function.
	 */
	public double Inverse(double z) {
		if (MissingValue.isMissing(z)) {
			return z;
		}
		switch (functionType) {
		case kLog:
			return Math.exp(z);
		case kSqrt:
			return z * z;
		default:
			return z;
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// fromString rebuilds the enum from the name that writeObject wrote with toString; the
		// three ints follow in the order they were written.
		functionType = BFSharedConst.TSFunctionType.fromString(ACSerializationUtils.readString(dataInput));
		nonSeasonalDiff = dataInput.readInt();
		seasonalDiff = dataInput.readInt();
		secondSeasonalDiff = dataInput.readInt();
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeString(functionType.toString(), dataOutput);
		dataOutput.writeInt(nonSeasonalDiff);
		dataOutput.writeInt(seasonalDiff);
		dataOutput.writeInt(secondSeasonalDiff);
	}
}
