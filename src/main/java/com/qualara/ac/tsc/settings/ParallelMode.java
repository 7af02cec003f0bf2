package com.qualara.ac.tsc.settings;

/**
 * How model building is split: over the records (data parallel), over the models (task
 * parallel), or chosen from the number of models (auto).
 */
public enum ParallelMode {
	AUTO_SELECT, DATA_PARALLEL, TASK_PARALLEL;

	public static String[] allStringValues() {
		return new String[] { AUTO_SELECT.toString(), DATA_PARALLEL.toString(), TASK_PARALLEL.toString() };
	}
}
