package com.qualara.ac.stc.settings;

/**
 * How the locations arrive: as two coordinate fields (REGULAR), or as one list field holding a
 * point (POINT) or a shape whose centroid is the location (POLYGON).
 */
public enum LocationType {
	REGULAR,
	POINT,
	POLYGON
}
