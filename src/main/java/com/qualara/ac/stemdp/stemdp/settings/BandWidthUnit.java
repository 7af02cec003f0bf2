package com.qualara.ac.stemdp.stemdp.settings;

/**
 * Unit of the KDE bandwidth.
 */
public enum BandWidthUnit {
	METER,
	MILE,
	FEET,
	DEGREE
}
