/*
 * Holds a level, trend, seasonal factors and the position in each cycle, and adds deep copying and
 * binary writing and reading. ESModel builds one as the state before the first point and changes
 * it in place at each point. ESModel keeps the state reached after the estimation span for
 * forecasting. Reading and writing use one fixed field order, and both seasonal arrays are written
 * whole, so their lengths travel with them.
 */
package com.qualara.ac.tsc.model.es;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A smoothing state kept with a model for forecasting.
 */
public class WIESSmState extends ESSmoothingState implements ACSerializable, Cloneable {

	/**
	 * Leaves the inherited defaults, zeros and empty arrays, for readObject to fill.
	 */
	public WIESSmState() {
	}

	public WIESSmState(double level, double trend, int phase, double[] season, int secondPhase,
			double[] secondSeason) {
		this.level = level;
		this.trend = trend;
		this.phase = phase;
		// A null array becomes empty, so CycleLength reports 0; a non-null array is kept as given,
		// not copied.
		this.season = season == null ? new double[0] : season;
		this.secondPhase = secondPhase;
		this.secondSeason = secondSeason == null ? new double[0] : secondSeason;
	}

	@Override
	public WIESSmState clone() {
		// Copies both arrays, so changes to the copy's seasonal factors leave this state
		// untouched.
		return new WIESSmState(level, trend, phase, season.clone(), secondPhase, secondSeason.clone());
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Must match writeObject field for field: level, trend, phase, season, second phase,
		// second season.
		level = dataInput.readDouble();
		trend = dataInput.readDouble();
		phase = dataInput.readInt();
		season = ACSerializationUtils.readDoubleArray(dataInput);
		secondPhase = dataInput.readInt();
		secondSeason = ACSerializationUtils.readDoubleArray(dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(level);
		dataOutput.writeDouble(trend);
		dataOutput.writeInt(phase);
		ACSerializationUtils.writeDoubleArray(season, dataOutput);
		dataOutput.writeInt(secondPhase);
		ACSerializationUtils.writeDoubleArray(secondSeason, dataOutput);
	}

	@Override
	public String toString() {
		// Leaves out the second cycle's phase and factors.
		return "WIESSmState [level=" + level + ", trend=" + trend + ", phase=" + phase + ", season="
				+ java.util.Arrays.toString(season) + "]";
	}
}
