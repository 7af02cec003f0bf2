package com.qualara.ac.tsdp.computation;

import com.qualara.ac.acbase.ACSerializable;

/**
 * UniStat is a statistics interface for univariate statistics.
 * 
 */
public interface UniStat extends ACSerializable {
	/**
	 * update with a new value.
	 * 
	 * @param value the new value.
	 */
	public void update(double value);

	/**
	 * Merge a statistics.
	 * 
	 * @param other the other statistics.
	 */
	public void merge(UniStat other);
}
