package com.qualara.ac.stemdp.stemdp.kde;

import com.qualara.ac.stemdp.stemdp.base.RegionReduceComponent;

/**
 * Reducer of the KDE job: the kernel density of point occurrences at each centroid at each time
 * index ("kdeReducerDataChannel"), the ranges of the densities, the area and the centroids
 * ("findKdeRangeRecordChannel") and the table from geo keys to centroids.
 */
public class KDEReduceComponent extends RegionReduceComponent {

	public KDEReduceComponent() {
		super("KDE_reducer", "kdeReducerDataChannel", "findKdeRangeRecordChannel", "KDEVal");
	}
}
