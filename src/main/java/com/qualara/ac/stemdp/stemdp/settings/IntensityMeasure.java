package com.qualara.ac.stemdp.stemdp.settings;

/**
 * How point occurrences become an intensity per region: their count, or a kernel density
 * estimate at the region's centroid.
 */
public enum IntensityMeasure {
	COUNT,
	KDE
}
