package com.qualara.ac.tsc.model.es;

/**
 * The smoothing state of an exponential smoothing model after some time point: level, trend,
 * the seasonal factors of one cycle (and of a second cycle) and the position in each cycle of the
 * next time point.
 */
public class ESSmoothingState {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	protected double level;
	protected double trend;
	protected int phase;
	protected double[] season = new double[0];
	protected int secondPhase;
	protected double[] secondSeason = new double[0];

	public double Level() {
		return level;
	}

	public double Trend() {
		return trend;
	}

	public int Phase() {
		return phase;
	}

	public int CycleLength() {
		return season.length;
	}

	public double Season(int i) {
		return season[i];
	}

	public int SecondPhase() {
		return secondPhase;
	}

	public int SecondCycleLength() {
		return secondSeason.length;
	}

	public double SecondSeason(int i) {
		return secondSeason[i];
	}

	public void SetLevel(double level) {
		this.level = level;
	}
}
