/*
 * Extends SelectionStrategyPlan with mapper and reducer count hints drawn from the job properties
 * given to setProperties and from the job-aware settings. When settings is null, both hints fall
 * back to the parent plan.
 */
package com.qualara.ac.descriptives.selectionstrategy;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Selection strategy plan that hints the number of mappers and reducers from
 * the job properties and the selection strategy settings.
 */

public class MultiKeySelectionStrategyPlan extends SelectionStrategyPlan
		implements JobAware {

	private static Logger log = Logger.getLogger(MultiKeySelectionStrategyPlan.class);
	Properties properties = null;
	SelectionStrategyJobAwareSettings settings;

	public MultiKeySelectionStrategyPlan(MutableParameters pars,
			ACSerializable mapSharedData, ACSerializable redSharedData,
			SelectionStrategyJobAwareSettings settings) {
		super(pars, mapSharedData, redSharedData);
		this.settings = settings;
	}

	public void setProperties(Properties props) {
		this.properties = props;
	}

	@Override
	public Integer getNumMappersHint() {
		Integer numBlocks = null;
		Integer maxMapCapacity = null;
		if (this.properties != null) {
			Object value = this.properties
					.get("total.blocks");
			// Any Number type is accepted here, while the reducer hint accepts only Integer.
			if (value != null && value instanceof Number) {
				numBlocks = ((Number) value).intValue();
			}
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Number of blocks:" + numBlocks);
			value = this.properties
					.get("max.map.parallel.tasks");
			if (value != null && value instanceof Number) {
				maxMapCapacity = ((Number) value).intValue();
			}
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Maximum map capacity:" + maxMapCapacity);
		}

		// Extra mappers are hinted only when there are fewer than 10 blocks, map capacity is
		// known, and the pairs to compute exceed the split threshold. Example: 50000 pairs with a
		// threshold of 20000 gives 50000/20000+1 = 3; 4 blocks then gives 12, capped at a capacity
		// of 8.
		int MIN_BLOCKS = 10;
		if (this.settings == null)
			return super.getNumMappersHint();
		int BIV_PAIRS = settings.getMapSplitThreshould();
		if (numBlocks != null && numBlocks < MIN_BLOCKS
				&& maxMapCapacity != null
				&& settings.getTotalBivPairsNeedComputing() > BIV_PAIRS) {
			int recommendSplit = settings.getTotalBivPairsNeedComputing()
					/ BIV_PAIRS + 1;
			int numOfMappers = Math.min(maxMapCapacity, numBlocks
					* recommendSplit);
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Number of mappers hint:" + numOfMappers);
			return numOfMappers;
		}
		return super.getNumMappersHint();
	}

	@Override
	public Integer getNumReducersHint() {
		// With settings present but capacity unknown, the hint stays 1 instead of using the
		// parent's.
		int numReducer = 1;
		Integer maxReduceCapacity = null;
		if (this.properties != null) {
			Object value = this.properties
					.get("max.reduce.parallel.tasks");
			// A capacity stored as a Long or other non-Integer value is ignored.
			if (value != null && value instanceof Integer) {
				maxReduceCapacity = (Integer) value;
			}
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Max reduce capacity:" + maxReduceCapacity);
		}
		if (this.settings != null) {
			if (maxReduceCapacity != null) {
				numReducer = Math.min(
						settings.getRecommendedNumOfReducer(),
						maxReduceCapacity);

			}
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Number of reducers:" + numReducer);
			return numReducer;
		}
		return super.getNumReducersHint();
	}

}
