package com.qualara.ac.stemdp.stemdp.count;

import com.qualara.ac.stemdp.stemdp.base.RegionReduceComponent;

/**
 * Reducer of the count job: the number of point occurrences in each region at each time index
 * ("countReducerOutChannel"), the ranges of the counts, the area and the centroids
 * ("findCountRangeRecordChannel") and the table from geo keys to centroids.
 */
public class CountReduceComponent extends RegionReduceComponent {

	public CountReduceComponent() {
		super("count_reducer", "countReducerOutChannel", "findCountRangeRecordChannel", "Count");
	}
}
