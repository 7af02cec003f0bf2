package com.qualara.ac.tsc.score.settings;

/**
 * Whether the fitted values of the series' own span are output, with intervals and residuals.
 */
public class FitSettings extends ForecastSettings {
	private boolean fit = false;
	private boolean fitInterval = false;
	private boolean fitResidual = false;

	public boolean isFit() {
		return fit;
	}

	public void setFit(boolean fit) {
		this.fit = fit;
	}

	public boolean isFitInterval() {
		return fitInterval;
	}

	public void setFitInterval(boolean fitInterval) {
		this.fitInterval = fitInterval;
	}

	public boolean isFitResidual() {
		return fitResidual;
	}

	public void setFitResidual(boolean fitResidual) {
		this.fitResidual = fitResidual;
	}

	public boolean isFitRequired() {
		return fit || fitInterval || fitResidual;
	}
}
