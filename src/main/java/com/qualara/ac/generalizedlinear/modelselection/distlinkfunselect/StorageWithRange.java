package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

/**
 * The kind of values a continuous target holds, which decides the distributions that are
 * candidates for it.
 */
public enum StorageWithRange {
	RealOrIntegerWithNegative, PositiveReal, PositiveRealWithZeros, PositiveInteger, PositiveIntegerWithZeros
}
