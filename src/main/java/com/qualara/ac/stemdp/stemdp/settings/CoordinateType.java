package com.qualara.ac.stemdp.stemdp.settings;

/**
 * Number of coordinates of a location.
 */
public enum CoordinateType {
	TWO_D,
	THREE_D
}
