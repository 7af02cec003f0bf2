package com.qualara.ac.stemdp.stemdp.settings;

/**
 * The kind of input: regular data (values at locations over time, optionally with a layout of
 * regions), or point occurrences (events at points and times, turned into intensities per region).
 */
public enum DataBundleType {
	REGULAR,
	POINT_OCCURRENCE
}
