/*
 * Groups a stream of mapper results by key, merges the categories of each grouped predictor, and
 * sorts it into best-split or non-split results. Records sharing a key must arrive one after
 * another: their summary statistics are folded into the first predictor of the run. When the key
 * changes, the finished predictor goes through the configured category merger and then a
 * significance test. Significant predictors compete per node ID, and only one is kept for each
 * node. Call merge before getResult, which wraps both sets in ReducerResult values.
 */
package com.qualara.ac.tree.chaid.reducer;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.mapper.MapperResult;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.reducer.merger.NonsignificantCategoryMerger;
import com.qualara.ac.tree.chaid.reducer.merger.NonsignificantCategoryMergerFactory;
import com.qualara.ac.tree.chaid.tree.Key;
import com.qualara.ac.tree.chaid.tree.PValue;
import com.qualara.ac.tree.chaid.tree.Predictor;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.statistics.MathFun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reducer job class.
 *
 */
public class Reducer {
	public String copyright() {
		return "Copyright Sample Vendor 2011";
	}

	private static final Logger log = Logger.getLogger(Reducer.class);

	private Settings setting = null;

	private VarList varList = null;

	private CancelInfo cancelInfo = null;

	/**
	 * Copied from the settings in the constructor. When true, a split is judged by p-value against
	 * alphaSplit; otherwise by effect size against effectSizeThreshold.
	 */
	protected boolean isTreeGrowingMethodPValue = true;

	private double alphaSplit;
	private double effectSizeThreshold;

	// Store predictors that are chosen as local best split predictors
	private Map<Integer, Predictor> localBestSplitVar = new HashMap<Integer, Predictor>();

	// Store locally insignificant root node predictors
	// Not those non-root node predictors with all significant child nodes
	// Not those predictors with missing value
	private List<Predictor> nonLocalBestSplitVar = new ArrayList<Predictor>();

	/**
	 * Set when the object is constructed, so the time logged in getResult runs from construction,
	 * not from the start of merge.
	 */
	private long elapsedMillis = System.currentTimeMillis();

	public Reducer(Settings setting, VarList varList, CancelInfo cancelInfo) {
		this.setting = setting;
		this.varList = varList;
		this.cancelInfo = cancelInfo;

		this.isTreeGrowingMethodPValue = this.setting.isTreeGrowingMethodPValue();
		this.alphaSplit = this.setting.getAlphaSplit();
		this.effectSizeThreshold = this.setting.getEffectSizeThreshold();
	}

	/**
	 * Merge nonsignificant categories of predictors, and update information of
	 * split rule.
	 *
	 * @param iterator
	 *            Iterator for key and predictor (i.e. output from Mapper)
	 */
	public void merge(RecordIterator iterator) {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("merge()");

		int numberOfMapperResult = 0;
		// Counts records folded into the current key. It restarts at 1 for each new key, so the
		// value logged is for the key just finished.
		int sameKeyCount = 0;
		Key currentKey = null;
		Predictor currentPredictor = null;

		// Every key that has started a run, used to detect input that is not grouped by key.
		List<Key> processedKey = new ArrayList<Key>();

		while (iterator.hasNext()) {
			// Check whether the task was cancelled. This call will throw
			// exception when the job was cancelled.
			Utility.checkCancel(this.cancelInfo);

			MapperResult mapResult = Utility.readObject(MapperResult.class,
					iterator.next(), log);
			numberOfMapperResult++;
			Predictor predictor = mapResult.getResult();
			if (log.isTraceEnabled()) {
				log.trace("predictors_from_mapper_before_mergeMapperResultByKey():");
				log.trace(predictor);
			}

			Key key = predictor.getKey();
			// A matching key adds this record's statistics into the predictor that opened the run,
			// and the new predictor object is dropped.
			if (key.equals(currentKey)) {
				sameKeyCount++;
				log.trace("merging_same_key_from_mapper: "
						+ key.toShortString());
				currentPredictor.getSummaryStatistics().merge(
						predictor.getSummaryStatistics());
			} else {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug(sameKeyCount + " same_keys_merged");

				if (log.isEnabledFor(Level.DEBUG))
					log.debug("processing_new_key: " + key.toShortString());

				// A key that comes back after another key means the input was not grouped, which
				// would split one key into two partial results.
				if (processedKey.contains(key))
					throw new ACException(
							"the order of key in input iterator is incorrect",
							ACMessages.INTERNAL_ERROR);
				// The previous key's run is complete here, so it is merged and classified before
				// the new key takes over; on the first record there is nothing to finish.
				if (currentKey != null) {
					mergeNonsignificantCategories(currentPredictor);
					saveMergedResult(currentPredictor);
				}
				currentKey = key;
				processedKey.add(currentKey);
				currentPredictor = predictor;
				sameKeyCount = 1;
			}
		}

		// The last run has no later key to trigger its processing, so it is finished here; with an
		// empty iterator currentKey stays null and nothing is saved.
		if (currentKey != null) {
			mergeNonsignificantCategories(currentPredictor);
			saveMergedResult(currentPredictor);
		}

		if (log.isEnabledFor(Level.DEBUG))
			log.debug(sameKeyCount + " same_keys_merged");

		if (log.isEnabledFor(Level.DEBUG))
			log.debug(numberOfMapperResult + " mapper_result");

		if (log.isEnabledFor(Level.DEBUG))
			log.debug(processedKey.size() + " key_predictor_pairs");

		if (log.isEnabledFor(Level.DEBUG))
			log.debug("merge() end");
	}

	private void mergeNonsignificantCategories(Predictor predictor) {
		// The missing-value category info is updated before the merger is built, so the merger
		// sees the current state.
		if (predictor.hasMissingValueCategory()) {
			predictor.updateMissingValueCategoryInfo();
		}

		if (log.isTraceEnabled()) {
			log.trace("before_merge_nonsignificant_categories");
			log.trace(predictor);
		}

		NonsignificantCategoryMerger merger = NonsignificantCategoryMergerFactory
				.createMerger(setting, varList, predictor);
		merger.merge();

		if (log.isTraceEnabled()) {
			log.trace("after_merge_nonsignificant_categories");
			log.trace(predictor);
		}
	}

	private void saveMergedResult(Predictor predictor) {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("saveMergedResult()");

		boolean isValid = false;
		PValue pValue = predictor.getSplitRule().getPValue();
		if (isTreeGrowingMethodPValue) {
			// At or below alpha counts as significant, e.g. alphaSplit 0.05 and p 0.05 gives
			// compareDoubles <= 0, so the split is valid; effect size must be strictly greater
			// than its threshold.
			isValid = MathFun.compareDoubles(pValue.getPValue(), alphaSplit) <= 0;
		} else {
			isValid = MathFun.compareDoubles(pValue.getEffectSize(),
					effectSizeThreshold) > 0;
		}
		// A predictor that fails the test is kept only if it belongs to the root node and has no
		// missing-value category; all others are dropped.
		if (isValid) {
			// Significant
			int nodeID = predictor.getKey().getNodeID();
			// Only one predictor is kept per node ID. A later one replaces it only when
			// isPValueLessThan returns true.
			Predictor bestPredictor = localBestSplitVar.get(nodeID);
			if (bestPredictor != null) {
				// Get larger effectSize or smaller pValue
				if (predictor.isPValueLessThan(bestPredictor,
						isTreeGrowingMethodPValue)) {
					localBestSplitVar.put(nodeID, predictor);
				}
			} else {
				localBestSplitVar.put(nodeID, predictor);
			}
		} else {
			// Not significant
			if (predictor.isRootNodePredictor()
					&& !predictor.hasMissingValueCategory())
				nonLocalBestSplitVar.add(predictor);
		}

		if (log.isEnabledFor(Level.DEBUG))
			log.debug("saveMergedResult() end");
	}

	/**
	 * Get results of output.
	 *
	 * @return Results.
	 */
	public Map<String, ACSerializable> getResult() {
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("getResult()");

		if (log.isEnabledFor(Level.DEBUG))
			log.debug(localBestSplitVar.size() + " local_best_split_variables");

		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();

		// Save local best split predictors
		for (Predictor predictor : localBestSplitVar.values()) {
			// The flag is set on the predictor before it is wrapped, so the serialized result
			// carries it.
			predictor.setLocalBestSplitVariable(true);
			ReducerResult reducerResult = new ReducerResult(predictor);
			// Keys are "0", "1", ... taken from the map's current size. Best-split entries come
			// first, in HashMap iteration order rather than by node ID, followed by the
			// insignificant root predictors.
			result.put(Integer.toString(result.size()), reducerResult);
		}

		// Save locally insignificant root node predictors
		for (Predictor predictor : nonLocalBestSplitVar) {
			ReducerResult reducerResult = new ReducerResult(predictor);
			result.put(Integer.toString(result.size()), reducerResult);
		}

		long td = System.currentTimeMillis() - this.elapsedMillis;
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("elapsed milliseconds: " + td);

		if (log.isEnabledFor(Level.DEBUG))
			log.debug("getResult() end");

		return result;
	}

}
