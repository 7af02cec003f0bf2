package com.qualara.ac.stemdp.stemdp.centroid;

import com.qualara.ac.stemdp.stemdp.base.RegionReduceComponent;

/**
 * Reducer of the centroid job: the centroid record of each layout region ("StemdpReducerResults"),
 * the ranges of the centroid coordinates and the area ("findCentroidRangeRecordChannel") and the
 * table from geo keys to centroids.
 */
public class CentroidReduceComponent extends RegionReduceComponent {

	public CentroidReduceComponent() {
		super("centroid_reducer", "StemdpReducerResults", "findCentroidRangeRecordChannel", null);
	}
}
