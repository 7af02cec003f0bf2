/*
 * Runs the selection strategy statistics as a three-phase MapReduce job, and each init method must
 * run before its phase because it fills the shared fields that the phase reads. In the map phase,
 * the shared pair index list drives a SelectionStrategy over the records, and splitMapResult cuts
 * its single result into several keyed results, each holding a bounded number of non-null
 * bivariate pairs. The reduce phase merges runs of records that share a key, scores each run, and
 * feeds the scored pairs into a TopNKeeper of (score, variable pair) tuples. The finalizer merges
 * the reducers' keepers into one top-N result.
 */
package com.qualara.ac.descriptives.selectionstrategy;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmath.TopNKeeper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.descriptives.base.DEMatrixFactory;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DESymMatrix;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.MatrixType;
import com.qualara.ac.descriptives.settings.SelectionStrategySettings;
import com.qualara.ac.descriptives.statistics.bivariate.MRCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaByCatBivStat;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * MapReduce implementation of Selection Strategy statistics. The mapper
 * result of {@link SelectionStrategy} is split into multiple keyed results,
 * each holding a limited number of bivariate pairs.
 */

public class MultiKeySelectionStrategy implements Mapper, Reducer, Finalizer {
	public String copyright() {
		return "Copyright Acme Widgets Inc. 2011";
	}

	private static Logger log = Logger
			.getLogger(MultiKeySelectionStrategy.class);

	private Parameters parameters = null;
	private VarList varList = null;
	private SelectionStrategySharedData mapSharedData = null;
	/**
	 * Decoded in initReducer and also supplies the reducer's varList.
	 */
	private SelectionStrategySharedData redSharedData = null;
	private Map<String, ACSerializable> mapperResults = null;
	private Map<String, ACSerializable> reducerResults = null;
	private ACSerializable finalizerResult = null;

	public MultiKeySelectionStrategy() {
	}

	@Override
	public void initMapper(Parameters parameters, VarList varList,
			DataInput sharedData) {
		this.parameters = parameters;
		this.varList = varList;
		// The decoded bivariate pair index list limits which pairs the mapper computes.
		this.mapSharedData = (SelectionStrategySharedData) DEUtility.readObject(
				SelectionStrategySharedData.class, sharedData);
	}

	@Override
	public void processRecords(RecordIterator recordIterator) {
		// A new strategy is built on each call, so mapperResults is replaced rather than
		// accumulated.
		SelectionStrategy selectionStrategy = new SelectionStrategy();
		selectionStrategy.initialize(parameters, varList,
				mapSharedData.getBivPairIndexList());
		selectionStrategy.processRecords(recordIterator);
		// The strategy stores its whole map output under the single key "mapResultsKey".
		SelectionStrategyMapResult mapResult = (SelectionStrategyMapResult) selectionStrategy
				.getMapperResults().get("mapResultsKey");
		mapperResults = splitMapResult(
				selectionStrategy.getSelStrategySettings(), mapResult);
	}

	@Override
	public Map<String, ACSerializable> getMapperResults() {
		return mapperResults;
	}

	@Override
	public void initReducer(Parameters parameters, VarList varList,
			DataInput sharedData) {
		this.parameters = parameters;
		redSharedData = (SelectionStrategySharedData) DEUtility.readObject(
				SelectionStrategySharedData.class, sharedData);
		// The reducer takes its variable list from the shared data, not from the varList argument.
		this.varList = redSharedData.getVarList();
	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		SelectionStrategySettings settings = new SelectionStrategySettings();
		settings.parseParametersInMR(parameters, varList,
				redSharedData.getBivPairIndexList());
		// One sparse factory serves every per-key strategy built below.
		DEMatrixFactory matrixFactory = new DEMatrixFactory(MatrixType.SPARSE);
		TopNKeeper<Tuple2<Double, Tuple2<String, String>>> topNKeeper = DEUtility
				.createTopNKeeper(settings.getSelectionStrategyThreshold());
		// Records are merged only while equal keys arrive one after another; a key that reappears
		// after a different key starts a new group that is scored separately.
		String currentKey = null;
		SelectionStrategy selectionStrategy = null;
		while (iterator.hasNext()) {
			Record record = iterator.next();
			SelectionStrategyMapResult mapResult = DEUtility
					.readZipObject(SelectionStrategyMapResult.class, record);
			String mapKey = mapResult.getKey();
			// The first record seeds the group, and the equality check below then passes, so this
			// record is merged only once.
			if (currentKey == null) {
				currentKey = mapKey;
				selectionStrategy = new SelectionStrategy();
				selectionStrategy.setMatrixFactory(matrixFactory);
				selectionStrategy.initInReducer(settings, varList, mapResult);
			}
			// A key change closes the finished group, adds its scored pairs to the keeper, and
			// starts a strategy seeded from the new record.
			if (!mapKey.equals(currentKey)) {
				DEUtility.updateTopNKeeper(topNKeeper, (SelectionStrategyRedResult) DEUtility
						.getKeyedResult(selectionStrategy.getReduceResults()));
				currentKey = mapKey;
				selectionStrategy = new SelectionStrategy();
				selectionStrategy.setMatrixFactory(matrixFactory);
				selectionStrategy.initInReducer(settings, varList, mapResult);
			}
			// Every record is merged, including the one that opened its group.
			selectionStrategy.mergeObject(mapResult);
		}
		// This is null only when the iterator was empty, and then an empty keeper is still
		// emitted.
		if (selectionStrategy != null) {
			DEUtility.updateTopNKeeper(topNKeeper, (SelectionStrategyRedResult) DEUtility
					.getKeyedResult(selectionStrategy.getReduceResults()));
		}
		SelectionStrategyRedResult redResult = new SelectionStrategyRedResult();
		redResult.topNPairKeeper = topNKeeper;
		this.reducerResults = DEUtility.createKeyedResult(
				"redResultsKey", redResult);
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		return this.reducerResults;
	}

	@Override
	public void initFinalizer(Parameters parameters, VarList varList,
			DataInput sharedData) {
		this.parameters = parameters;
		this.varList = varList;
	}

	@Override
	public void mergeReducerResults(RecordIterator reducerResults) {
		// The finalizer reads the threshold straight from the raw parameters rather than from
		// parsed settings.
		ParamParser parser = ParamParser.getParser(parameters);
		int topN = parser
				.getInt("selectionStrategyThreshold");
		TopNKeeper<Tuple2<Double, Tuple2<String, String>>> topNKeeper = DEUtility
				.createTopNKeeper(topN);
		// Each reducer's keeper is folded in, so only the overall top N pairs survive.
		while (reducerResults.hasNext()) {
			Record record = reducerResults.next();
			SelectionStrategyRedResult redResult = DEUtility.readZipObject(
					SelectionStrategyRedResult.class, record);
			DEUtility.updateTopNKeeper(topNKeeper, redResult);
		}
		SelectionStrategyRedResult finalResult = new SelectionStrategyRedResult();
		finalResult.topNPairKeeper = topNKeeper;
		this.finalizerResult = finalResult;
	}

	@Override
	public ACSerializable getFinalizerResult() {
		return this.finalizerResult;
	}

	/**
	 * Walks each matrix that is present: the lower triangle (j < i) of the symmetric continuous
	 * and categorical matrices, and every cell of the continuous-by-categorical matrix. Non-null
	 * stats are copied into the current split, and when the count reaches the per-key limit the
	 * split is stored under "[i_full,j_full]", the full indexes of the last pair added. Example:
	 * limit 2, scaIndexList [4,7,9], non-null pairs (1,0),(2,0),(2,1); the first split closes at
	 * (2,0) as "[9,4]", and (2,1) goes under "lastScaBivPairGroup". Each split carries one matrix
	 * type only.
	 */
	Map<String, ACSerializable> splitMapResult(
			SelectionStrategySettings fieldSettings,
			SelectionStrategyMapResult mapResult) {
		List<Integer> scaIndexList = fieldSettings.getScaIndexList();
		List<Integer> catIndexList = fieldSettings.getCatIndexList();
		int numScaVar = scaIndexList.size();
		int numCatVar = catIndexList.size();
		Map<String, ACSerializable> splitResults = new HashMap<String, ACSerializable>();
		DEMatrixFactory matrixFactory = new DEMatrixFactory(MatrixType.SPARSE);

		int keyCount = 0;
		if (mapResult.getScaBivStatMatrix() != null) {
			long NUM_OF_PAIRS_PER_SPLIT = fieldSettings
					.getNumOfScaBivPairsPerKey();
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Number of continuous pairs per key: "
						+ NUM_OF_PAIRS_PER_SPLIT);
			SelectionStrategyMapResult split = new SelectionStrategyMapResult();
			split.scaBivStatMatrix = matrixFactory.<MRScaBivStat> createSymMatrix();
			// Sized to the full variable count so that positions i,j keep the same meaning as in
			// the source matrix.
			split.scaBivStatMatrix.init(numScaVar);
			DESymMatrix<MRScaBivStat> matrix = mapResult.getScaBivStatMatrix();
			int pairCount = 0;
			for (int i = 0; i < numScaVar; i++) {
				int i_full = scaIndexList.get(i);
				for (int j = 0; j < i; j++) {
					int j_full = scaIndexList.get(j);
					MRScaBivStat bivStat = matrix.get(i, j);
					if (bivStat != null) {
						split.scaBivStatMatrix.set(i, j, bivStat);
						pairCount++;
						// With a limit of 0 or less, the count already meets it after one pair, so
						// every pair gets its own key.
						if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {
							split.key = String.format("[%d,%d]", i_full, j_full);
							splitResults.put(split.key, split);
							keyCount++;
							pairCount = 0;
							split = new SelectionStrategyMapResult();
							split.scaBivStatMatrix = matrixFactory
									.<MRScaBivStat> createSymMatrix();
							split.scaBivStatMatrix.init(numScaVar);
						}
					}
				}
			}
			// Leftover pairs that did not fill a split go under a fixed key.
			if (pairCount > 0) {
				split.key = "lastScaBivPairGroup";
				splitResults.put(split.key, split);
				keyCount++;
			}
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Continuous pairs are splited to keys " + keyCount);
		}
		
		// The key count is reset per matrix type and is used only for debug logging.
		keyCount = 0;
		if (mapResult.getScaByCatBivStatMatrix() != null) {
			long NUM_OF_PAIRS_PER_SPLIT = fieldSettings
					.getNumOfScaCatPairsPerKey();
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Number of continuous by categorical pairs per key: "
						+ NUM_OF_PAIRS_PER_SPLIT);
			DERectMatrix<MRScaByCatBivStat> scaByCatMatrix = mapResult
					.getScaByCatBivStatMatrix();
			SelectionStrategyMapResult split = new SelectionStrategyMapResult();
			split.scaByCatBivStatMatrix = matrixFactory.<MRScaByCatBivStat> createRectMatrix();
			split.scaByCatBivStatMatrix.init(numScaVar, numCatVar);
			int pairCount = 0;
			// The rectangular matrix has no symmetry, so every continuous-by-categorical cell is
			// visited.
			for (int i = 0; i < numScaVar; i++) {
				int i_full = fieldSettings.getScaIndexList().get(i);
				for (int j = 0; j < numCatVar; j++) {
					int j_full = fieldSettings.getCatIndexList().get(j);
					MRScaByCatBivStat bivStat = scaByCatMatrix.get(i, j);
					if (bivStat != null) {
						split.scaByCatBivStatMatrix.set(i, j, bivStat);
						pairCount++;
						if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {
							split.key = String.format("[%d,%d]", i_full, j_full);
							splitResults.put(split.key, split);
							keyCount++;
							pairCount = 0;
							split = new SelectionStrategyMapResult();
							split.scaByCatBivStatMatrix = matrixFactory
									.<MRScaByCatBivStat> createRectMatrix();
							split.scaByCatBivStatMatrix.init(numScaVar,
									numCatVar);
						}
					}
				}
			}
			if (pairCount > 0) {
				split.key = "lastScaCatBivPairGroup";
				splitResults.put(split.key, split);
				keyCount++;
			}
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("Continuous by categorical pairs are splited to keys " + keyCount);
		}
		
		keyCount = 0;
		// Categorical pairs follow the same lower-triangle splitting as the continuous pairs.
		if (mapResult.getCatBivStatMatrix() != null) {
			long NUM_OF_PAIRS_PER_SPLIT = fieldSettings
					.getNumOfCatBivPairsPerKey();
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Number of categorical pairs per key: "
						+ NUM_OF_PAIRS_PER_SPLIT);
			SelectionStrategyMapResult split = new SelectionStrategyMapResult();
			split.catBivStatMatrix = matrixFactory.<MRCatBivStat> createSymMatrix();
			split.catBivStatMatrix.init(numCatVar);
			DESymMatrix<MRCatBivStat> catMatrix = mapResult
					.getCatBivStatMatrix();
			int pairCount = 0;
			for (int i = 0; i < numCatVar; i++) {
				int i_full = fieldSettings.getCatIndexList().get(i);
				for (int j = 0; j < i; j++) {
					int j_full = fieldSettings.getCatIndexList().get(j);
					MRCatBivStat bivStat = catMatrix.get(i, j);
					if (bivStat != null) {
						split.catBivStatMatrix.set(i, j, bivStat);
						pairCount++;
						if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {
							split.key = String.format("[%d,%d]", i_full, j_full);
							splitResults.put(split.key, split);
							keyCount++;
							pairCount = 0;
							split = new SelectionStrategyMapResult();
							split.catBivStatMatrix = matrixFactory
									.<MRCatBivStat> createSymMatrix();
							split.catBivStatMatrix.init(numCatVar);
						}
					}
				}
			}
			if (pairCount > 0) {
				split.key = "lastCatBivPairGroup";
				splitResults.put(split.key, split);
				keyCount++;
			}
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("Categorical pairs are splited to keys " + keyCount);
		}

		return splitResults;
	}
}
