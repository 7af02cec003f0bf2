package com.qualara.ac.tree.chaid.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * It's helper class to report progress from time to time.
 * 
 */
public class ProgressReport {
	/**
	 * Returns the copyright string.
	 * 
	 * @return The copyright string.
	 */
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	// total steps to finish the work, must be larger than 0
	private float maxSteps = 1;
	/**
	 * Accumulates across updateProgress calls. setProgress does not change it, so the next update
	 * replaces a value set directly.
	 */
	private float currentStep = 0;
	private float progress = 0.0f;

	/**
	 * Constructor.
	 * 
	 * @param max
	 *            number of steps. must be larger than zero.
	 */
	public ProgressReport(float max) {
		if (max <= 0)
			throw new ACException(ACMessages.INTERNAL_ERROR, new Object[] {});
		maxSteps = max;
	}

	/**
	 * Records the current progress
	 * 
	 * @param val
	 *            progress.
	 */
	public void setProgress(float val) {
		if (val < 0)
			throw new ACException(ACMessages.INTERNAL_ERROR, new Object[] {});
		// Values above 1.0 are clamped to 1.0, and negative values are rejected.
		progress = Math.min(1.0f, val);
	}

	/**
	 * Update current progress
	 * 
	 * @param num
	 *            number of step increased.
	 * @return progress.
	 */
	public float updateProgress(float num) {
		if (num < 0)
			throw new ACException(ACMessages.INTERNAL_ERROR, new Object[] {});
		currentStep += num;
		// With maxSteps 4, three calls to updateProgress() give 0.75. A fifth call stays at 1.0.
		progress = Math.min(1.0f, currentStep / maxSteps);
		return progress;
	}

	/**
	 * Update current progress
	 * 
	 * @return returns progress.
	 */
	public float updateProgress() {
		return updateProgress(1.0f);
	}

	/**
	 * Report current progress.
	 * 
	 * @return current progress.
	 */
	public float report() {
		return progress;
	}
}
