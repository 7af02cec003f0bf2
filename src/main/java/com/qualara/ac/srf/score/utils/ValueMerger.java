package com.qualara.ac.srf.score.utils;

/**
 * Combines two values of the same key when partial results are merged; either may be null.
 */
public interface ValueMerger<T> {
	T MergedValue(T t1, T t2);
}
