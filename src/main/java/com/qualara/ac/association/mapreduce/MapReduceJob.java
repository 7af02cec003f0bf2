package com.qualara.ac.association.mapreduce;

/**
 * The map-reduce jobs of association rule mining: the passes that find the frequent item sets
 * and rules, then the pass that collects the geographic information of the top rules.
 */
public enum MapReduceJob {
	GSAR_MODELBUILDING, COLLECT_GEO_INFO
}
