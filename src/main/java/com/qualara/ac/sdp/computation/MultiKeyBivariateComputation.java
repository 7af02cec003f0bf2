/*
 * Runs bivariate summary statistics as a three-phase map-reduce job around BivariateComputation.
 * The mapper computes pair statistics for its records and then cuts that single result into many
 * keyed chunks, so that no reduce key carries more than a configured number of pairs. The reducer
 * reads chunks in arrival order, opens a fresh BivariateComputation whenever the key changes,
 * merges the chunks of that key, and folds every per-key result into one reducer result. The
 * finalizer combines reducer results field by field: the first non-null value is adopted and later
 * ones are merged into it. Each init method must run before its phase's processing method, which
 * reads the state that init stored.
 */
package com.qualara.ac.sdp.computation;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.descriptives.base.MatrixType;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPMatrixFactory;
import com.qualara.ac.sdp.base.SDPRectMatrix;
import com.qualara.ac.sdp.base.SDPSymMatrix;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.datadetection.DataDetectionResult;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.stat.corr.CatCatBivStat;
import com.qualara.ac.sdp.stat.corr.CatConBivStat;
import com.qualara.ac.sdp.stat.corr.ConCatBivStat;
import com.qualara.ac.sdp.stat.corr.ConConBivStat;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Implementation of MR interfaces for Bivariate Summary computation based on {@link BivariateComputation}
 */
public class MultiKeyBivariateComputation implements Mapper, Reducer, Finalizer {

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * Class-wide log4j logger. splitMapResult checks isEnabledFor(DEBUG) before each message, so
     * the message strings are only built when debug logging is on.
     */
    private static Logger log = Logger.getLogger(MultiKeyBivariateComputation.class);
    /**
     * Analysis parameters stored by whichever init method ran last. mergeMapperResults parses them
     * again to rebuild the data summary settings.
     */
    private Parameters parameters = null;
    /**
     * Variable list that splitMapResult uses to look up categorical encoders by full index. In the
     * mapper and reducer it is taken from the decoded shared data and the varList argument is
     * ignored; the finalizer stores the argument instead.
     */
    private VarList varList = null;
    /**
     * Data detection result taken from the shared data. splitMapResult reads list lengths, list
     * encoders and map sub-field lists from it to size its chunk templates, so initMapper must set
     * it before processRecords runs.
     */
    private DataDetectionResult dataDetectionResult = null;
    /**
     * Shared data decoded in initMapper. processRecords reads the pair index list from it, so
     * calling processRecords before initMapper fails on null.
     */
    private BivariateComputationSharedData mapSharedData = null;
    /**
     * Shared data decoded in initReducer. Its pair index list is handed to the settings parser in
     * mergeMapperResults.
     */
    private BivariateComputationSharedData redSharedData = null;
    /**
     * Chunks produced by the last processRecords call, keyed by pair-range strings or by fixed
     * leftover keys; null until that call.
     */
    private Map<String, ACSerializable> mapperResults = null;
    /**
     * Single-entry map under "redResultsKey", set by mergeMapperResults; null until then.
     */
    private Map<String, ACSerializable> reducerResults = null;
    /**
     * Combined result of all reducer outputs, set by mergeReducerResults; null until then.
     */
    private ACSerializable finalizerResult = null;

    /**
     * Initializes bivariate computation for mapper
     * @param parameters Analysis parameters
     * @param varList varList
     * @param sharedData DD results
     */
    @Override
    public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
        this.parameters = parameters;
        // Decodes the shared bytes into BivariateComputationSharedData. The varList argument is
        // not used: the variable list and data detection result below both come from the decoded
        // object.
        mapSharedData = (BivariateComputationSharedData) SDPUtils.readObject(BivariateComputationSharedData.class, sharedData);
        this.varList = mapSharedData.getVarList();
        this.dataDetectionResult = mapSharedData.getDdResult();
    }

    /**
     * Calculates Bivariate Summary by {@link BivariateComputation}
     * @param recordIterator Iterator for data records
     */
    @Override
    public void processRecords(RecordIterator recordIterator) {
        // A new computation is built on each call, so it sees only this iterator's records, and
        // mapperResults from any earlier call is replaced.
        BivariateComputation datasummary = new BivariateComputation();

        //initialize the BivariateComputation class
        datasummary.initialize(parameters, varList, mapSharedData.getBivPairIndexList(), dataDetectionResult);
        //process data
        datasummary.processRecords(recordIterator);
        // The computation stores its whole result under "mapResultsKey". The cast assumes that
        // entry is a BivariateComputationMapResult.
        BivariateComputationMapResult mapResult =
                (BivariateComputationMapResult) datasummary.getMapperResults().get("mapResultsKey");
        //split the results to many keys
        mapperResults = splitMapResult(datasummary.getDataSummarySettings(), mapResult);

    }

    /**
     * Gets mapper results
     * @return mapper results
     */
    @Override
    public Map<String, ACSerializable> getMapperResults() {
        // Returns the map built by the last processRecords call, or null if it has not run.
        return this.mapperResults;
    }

    /**
     * Initializes bivariate computation for reducer
     * @param parameters Analysis parameters
     * @param varList varList
     * @param sharedData DD results
     */
    @Override
    public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
        this.parameters = parameters;
        // Same decoding as initMapper, but stored in redSharedData. The varList argument is again
        // ignored in favor of the shared copy.
        redSharedData = (BivariateComputationSharedData) SDPUtils.readObject(BivariateComputationSharedData.class, sharedData);
        this.varList = redSharedData.getVarList();
        this.dataDetectionResult = redSharedData.getDdResult();
    }

    /**
     * Runs merge phase
     * @param iterator The entry point for the Reducer to read the results of the Mapper processing
     */
    @Override
    public void mergeMapperResults(RecordIterator iterator) {

        // The reducer rebuilds the data summary settings from the stored parameters and variable
        // list. parseParametersInMR then adds the pair index list from the reducer shared data, so
        // initReducer must have run first or redSharedData is null.
        SDPSettings sdpSettings = new SDPSettings();
        sdpSettings.parseAndValidateParams(new MutableParameters(parameters), varList);
        DataSummarySettings settings = sdpSettings.getDataSummarySettings();
        settings.parseParametersInMR(parameters, varList, redSharedData.getBivPairIndexList());
        // One factory with the SPARSE matrix type, the same type the mapper uses for its chunks,
        // is shared by every per-key computation created below.
        SDPMatrixFactory matrixFactory = new SDPMatrixFactory(MatrixType.SPARSE);

        // Accumulates the per-key results. It is emitted even when the iterator yields no records.
        BivariateComputationRedResult redResult = new BivariateComputationRedResult();

        // A null currentKey means no record has been read yet. dataSummary is the computation for
        // the key currently being merged.
        String currentKey = null;
        BivariateComputation dataSummary = null;

        // Grouping relies on records with equal keys arriving one after another. Each change of
        // key closes the current computation, so a key whose records are not adjacent gets one
        // computation per run of records, and each is folded into redResult separately. Example:
        // keys A, A, B give one A computation that merges two chunks and is folded when B arrives,
        // and one B computation folded after the loop.
        while (iterator.hasNext()) {
            Record keyedRecord = iterator.next();
            // Each record holds one compressed chunk written by the mapper. Its key is either a
            // "[i,j]" pair string or one of the fixed leftover keys set in splitMapResult.
            BivariateComputationMapResult mapResult = SDPUtils.readZipObject(BivariateComputationMapResult.class, keyedRecord);
            String mapKey = mapResult.getKey();

            // First record: opens the computation for its key, calling initInReducer with this
            // chunk. The key check below then finds the keys equal, so the chunk is only merged.
            if (currentKey == null) {
                currentKey = mapKey;
                dataSummary = new BivariateComputation();
                dataSummary.setMatrixFactory(matrixFactory);
                dataSummary.initInReducer(settings, varList, dataDetectionResult, mapResult);
            }

            // Key changed: the previous key's reduce result is extracted and folded into redResult
            // before a new computation is opened for this key. Doing it in this order keeps the
            // previous key's statistics from mixing into the new computation.
            if (!mapKey.equals(currentKey)) {
                SDPUtils.updateRedResult(redResult,
                                         (BivariateComputationRedResult) SDPUtils.getKeyedResult(dataSummary.getReduceResults()));
                currentKey = mapKey;
                dataSummary = new BivariateComputation();
                dataSummary.setMatrixFactory(matrixFactory);
                dataSummary.initInReducer(settings, varList, dataDetectionResult, mapResult);
            }

            // Every record, including the first of each key, is merged here after any
            // initInReducer call for its key.
            dataSummary.mergeObject(mapResult);
        }

        // Folds the last key's computation, which no key change closed. It is skipped only when no
        // record was read.
        if (dataSummary != null) {
            SDPUtils.updateRedResult(redResult,
                                     (BivariateComputationRedResult) SDPUtils.getKeyedResult(dataSummary.getReduceResults()));
        }
        // Wraps the accumulated result under the single key "redResultsKey" for the finalizer.
        reducerResults = ACMapReduceUtils.createResults("redResultsKey", redResult);
    }

    /**
     * Gets reducer results
     * @return reducer results
     */
    @Override
    public Map<String, ACSerializable> getReduceResults() {
        // Returns null until mergeMapperResults has run.
        return reducerResults;
    }

    /**
     * Initializes finalizer phase
     * @param parameters Analysis parameters
     * @param varList varList
     * @param sharedData DD results
     */
    @Override
    public void initFinalizer(Parameters parameters, VarList varList, DataInput sharedData) {
        // Unlike the mapper and reducer, the finalizer keeps the varList argument and reads
        // nothing from sharedData, so dataDetectionResult is not set here.
        this.parameters = parameters;
        this.varList = varList;
        // sharedData is not needed to initialize
    }

    /**
     * Merges reducer results.
     * @param reducerResults reducer result
     */
    @Override
    public void mergeReducerResults(RecordIterator reducerResults) {
        // All nine statistic fields start unset. If the iterator is empty, this empty object
        // becomes the final result.
        BivariateComputationRedResult finalResult = new BivariateComputationRedResult();

        while (reducerResults.hasNext()) {
            Record record = reducerResults.next();
            // Each record holds one compressed reducer result.
            BivariateComputationRedResult redResult = SDPUtils.readZipObject(BivariateComputationRedResult.class, record);

            // For every field, the first reducer result that has it is adopted by reference and
            // later ones are merged into it by an SDPUtils helper. Example: with results R1 (field
            // null), R2 (matrix M2) and R3 (matrix M3), the field stays null after R1, adopts M2
            // at R2, and merges M3 into M2 at R3.
            if (finalResult.getScaBivStatMatrix() == null) {
                finalResult.setScaBivStatMatrix(redResult.getScaBivStatMatrix());
            } else {
                //merge the scaBivStatMatrix
                SDPUtils.mergeSymMatrix(finalResult.getScaBivStatMatrix(),
                                        redResult.getScaBivStatMatrix());
            }

            // The scale-by-categorical matrix is rectangular, so it uses mergeRectMatrix. The two
            // symmetric matrices use mergeSymMatrix.
            if (finalResult.getScaByCatBivStatMatrix() == null) {
                finalResult.setScaByCatBivStatMatrix(redResult.getScaByCatBivStatMatrix());
            } else {
                //merge the scaByCatBivStatMatrix
                SDPUtils.mergeRectMatrix(finalResult.getScaByCatBivStatMatrix(),
                                         redResult.getScaByCatBivStatMatrix());
            }

            if (finalResult.getCatBivStatMatrix() == null) {
                finalResult.setCatBivStatMatrix(redResult.getCatBivStatMatrix());
            } else {
                //merge the catBivStatMatrix
                SDPUtils.mergeSymMatrix(finalResult.getCatBivStatMatrix(),
                                        redResult.getCatBivStatMatrix());
            }

            // The six list-valued fields follow the same adopt-then-merge rule, all using
            // mergeBivStatNestList.
            if (finalResult.getScaListByScaBivStatList() == null) {
                finalResult.setScaListByScaBivStatList(redResult.getScaListByScaBivStatList());
            } else {
                //merge the scaListByScaBivStatList
                SDPUtils.mergeBivStatNestList(finalResult.getScaListByScaBivStatList(),
                                              redResult.getScaListByScaBivStatList());
            }

            if (finalResult.getScaListByCatBivStatList() == null) {
                finalResult.setScaListByCatBivStatList(redResult.getScaListByCatBivStatList());
            } else {
                //merge the scaListByCatBivStatList
                SDPUtils.mergeBivStatNestList(finalResult.getScaListByCatBivStatList(),
                                              redResult.getScaListByCatBivStatList());
            }

            if (finalResult.getCatListByScaBivStatList() == null) {
                finalResult.setCatListByScaBivStatList(redResult.getCatListByScaBivStatList());
            } else {
                //merge the catListByScaBivStatList
                SDPUtils.mergeBivStatNestList(finalResult.getCatListByScaBivStatList(),
                                              redResult.getCatListByScaBivStatList());
            }

            if (finalResult.getCatListByCatBivStatList() == null) {
                finalResult.setCatListByCatBivStatList(redResult.getCatListByCatBivStatList());
            } else {
                //merge the catListByCatBivStatList
                SDPUtils.mergeBivStatNestList(finalResult.getCatListByCatBivStatList(),
                                              redResult.getCatListByCatBivStatList());
            }
            // The map-field statistics are combined the same way as the list fields.
            if (finalResult.getMapScaByScaBivStatList() == null) {
                finalResult.setMapScaByScaBivStatList(redResult.getMapScaByScaBivStatList());
            } else {
                SDPUtils.mergeBivStatNestList(finalResult.getMapScaByScaBivStatList(),
                                              redResult.getMapScaByScaBivStatList());
            }
            if (finalResult.getMapScaByCatBivStatList() == null) {
                finalResult.setMapScaByCatBivStatList(redResult.getMapScaByCatBivStatList());
            } else {
                SDPUtils.mergeBivStatNestList(finalResult.getMapScaByCatBivStatList(),
                                              redResult.getMapScaByCatBivStatList());
            }
        }

        // Stored so that getFinalizerResult can return it.
        this.finalizerResult = finalResult;
    }

    /**
     * Gets finalizer results.
     * @return finalizer result
     */
    @Override
    public ACSerializable getFinalizerResult() {
        // Returns null until mergeReducerResults has run.
        return finalizerResult;
    }

    /**
     * Split the bivariate statistics into multiple buckets, each of which
     * contains a limited amount of statistics.
     * @param fieldSettings
     *            the settings for the data summary computation
     * @param mapResult
     *            the bivariate-statistics in a single object
     * @return returns the split bivariate-statistic results in map
     */
    private Map<String, ACSerializable> splitMapResult(
            DataSummarySettings fieldSettings, BivariateComputationMapResult mapResult) {
        // These index lists map the local positions used inside the matrices to full variable
        // indices, which appear in the chunk keys. Example: with scaIndexList [4,7,9], the local
        // pair (2,0) produces the key "[9,4]".
        List<Integer> scaIndexList = fieldSettings.getScaIndexList();
        List<Integer> catIndexList = fieldSettings.getCatIndexList();
        int numScaVar = scaIndexList.size();
        int numCatVar = catIndexList.size();

        // The limit on pairs in one chunk. Each section reloads it from its own settings getter
        // before splitting.
        long NUM_OF_PAIRS_PER_SPLIT;

        // All nine sections write into this one map, one entry per closed chunk and at most one
        // leftover entry per section.
        Map<String, ACSerializable> splitResults = new HashMap<String, ACSerializable>();
        // Chunks are created with the SPARSE type at the full dimensions, so each pair keeps its
        // local position (i, j) in whichever chunk receives it.
        SDPMatrixFactory matrixFactory = new SDPMatrixFactory(MatrixType.SPARSE);

        //Split the CCBiv statistics
        int keyCount = 0;
        // Each section is skipped when the mapper result has no statistics of that kind.
        if (mapResult.getScaBivStatMatrix() != null) {
            NUM_OF_PAIRS_PER_SPLIT = fieldSettings
                    .getNumOfScaBivPairsPerKey();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of continuous pairs per key: "
                          + NUM_OF_PAIRS_PER_SPLIT);
            }
            BivariateComputationMapResult split = new BivariateComputationMapResult();
            split.scaBivStatMatrix = matrixFactory
                                              .<ConConBivStat> createSymMatrix();
            split.scaBivStatMatrix.init(numScaVar);
            SDPSymMatrix<ConConBivStat> matrix = mapResult
                    .getScaBivStatMatrix();
            int pairCount = 0;
            // Only the lower triangle (j < i) of the symmetric matrix is walked, row by row; each
            // non-null statistic is copied into the current chunk and counted. Example with limit
            // 2 and three scale variables, all pairs present: (1,0) gives count 1, (2,0) gives
            // count 2 and closes a chunk, and (2,1) starts a new chunk that ends as the leftover
            // group.
            for (int i = 0; i < numScaVar; i++) {
                int i_full = scaIndexList.get(i);
                for (int j = 0; j < i; j++) {
                    int j_full = scaIndexList.get(j);
                    ConConBivStat bivStat = matrix.get(i, j);
                    if (bivStat != null) {
                        split.scaBivStatMatrix.set(i, j, bivStat);
                        pairCount++;
                        // When the count reaches the limit, the chunk is keyed by the full indices
                        // of the pair that filled it, stored, and replaced by an empty chunk of
                        // the same size. A limit of 1 or less gives every non-null pair its own
                        // chunk.
                        if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {
                            split.key = String.format("[%d,%d]", i_full,
                                                       j_full);
                            splitResults.put(split.key, split);
                            keyCount++;
                            pairCount = 0;
                            split = new BivariateComputationMapResult();
                            split.scaBivStatMatrix = matrixFactory
                                                              .<ConConBivStat> createSymMatrix();
                            split.scaBivStatMatrix.init(numScaVar);
                        }
                    }
                }
            }
            // Pairs that did not reach the limit go under a fixed key. If the last pair exactly
            // filled a chunk, pairCount is 0 and no leftover chunk is written.
            if (pairCount > 0) {
                split.key = "lastScaBivPairGroup";
                splitResults.put(split.key, split);
                keyCount++;
            }
            // keyCount counts the chunks of this section only for the debug message and is reset
            // before each section.
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Continuous pairs are splited to keys " + keyCount);
            }
        }

        //Split the CatConBiv statistics
        keyCount = 0;
        // Scale-by-categorical statistics form a full rectangle, so every (i, j) cell is visited,
        // not just one triangle. The limit comes from getNumOfScaCatPairsPerKey.
        if (mapResult.getScaByCatBivStatMatrix() != null) {
            NUM_OF_PAIRS_PER_SPLIT = fieldSettings.
                    getNumOfScaCatPairsPerKey();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of continuous by categorical pairs per key: " + NUM_OF_PAIRS_PER_SPLIT);
            }
            SDPRectMatrix<ConCatBivStat> scaByCatMatrix = mapResult.getScaByCatBivStatMatrix();
            BivariateComputationMapResult split = new BivariateComputationMapResult();
            split.scaByCatBivStatMatrix = matrixFactory.<ConCatBivStat>createRectMatrix();
            // Rows are scale variables and columns are categorical variables, matching the source
            // matrix.
            split.scaByCatBivStatMatrix.init(numScaVar, numCatVar);
            int pairCount = 0;
            for (int i = 0; i < numScaVar; i++) {
                int i_full = scaIndexList.get(i);
                for (int j = 0; j < numCatVar; j++) {
                    int j_full = catIndexList.get(j);
                    ConCatBivStat bivStat = scaByCatMatrix.get(i, j);
                    if (bivStat != null) {
                        split.scaByCatBivStatMatrix.set(i, j, bivStat);
                        pairCount++;
                        // Same closing rule as the symmetric case. The key's first index is a
                        // scale variable and its second a categorical one.
                        if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {
                            split.key = String.format("[%d,%d]", i_full,
                                                       j_full);
                            splitResults.put(split.key, split);
                            keyCount++;
                            pairCount = 0;
                            split = new BivariateComputationMapResult();
                            split.scaByCatBivStatMatrix = matrixFactory
                                                                   .<ConCatBivStat> createRectMatrix();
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
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Continuous by categorical pairs are splited to keys " + keyCount);
            }
        }

        //Split the CatCatBiv statistics
        keyCount = 0;
        // Categorical pairs use the lower triangle like the scale pairs, with the categorical
        // index list and the limit from getNumOfCatBivPairsPerKey.
        if (mapResult.getCatBivStatMatrix() != null) {
            NUM_OF_PAIRS_PER_SPLIT = fieldSettings
                    .getNumOfCatBivPairsPerKey();

            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of categorical pairs per key: "
                          + NUM_OF_PAIRS_PER_SPLIT);
            }
            BivariateComputationMapResult split = new BivariateComputationMapResult();
            split.catBivStatMatrix = matrixFactory.<CatCatBivStat> createSymMatrix();
            split.catBivStatMatrix.init(numCatVar);
            SDPSymMatrix<CatCatBivStat> catMatrix = mapResult
                    .getCatBivStatMatrix();
            int pairCount = 0;
            for (int i = 0; i < numCatVar; i++) {
                int i_full = catIndexList.get(i);
                for (int j = 0; j < i; j++) {
                    int j_full = catIndexList.get(j);
                    CatCatBivStat bivStat = catMatrix.get(i, j);
                    if (bivStat != null) {
                        split.catBivStatMatrix.set(i, j, bivStat);
                        pairCount++;
                        if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {
                            split.key = String.format("[%d,%d]", i_full,
                                                       j_full);
                            splitResults.put(split.key, split);
                            keyCount++;
                            pairCount = 0;
                            split = new BivariateComputationMapResult();
                            split.catBivStatMatrix = matrixFactory
                                                              .<CatCatBivStat> createSymMatrix();
                            split.catBivStatMatrix
                                    .init(numCatVar);
                        }
                    }
                }
            }
            if (pairCount > 0) {
                split.key = "lastCatBivPairGroup";
                splitResults.put(split.key, split);
                keyCount++;
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Categorical pairs are splited to keys "
                          + keyCount);
            }
        }

        // Index lists of list-valued variables. A list's position j selects its length from the
        // data detection result.
        List<Integer> scaListIndexList = fieldSettings.getScaListIndexList();
        List<Integer> catListIndexList = fieldSettings.getCatListIndexList();
        int numScaListVar = scaListIndexList.size();
        int numCatListVar = catListIndexList.size();

        //split the CCListBiv statistics
        keyCount = 0;
        // List-valued statistics sit in a flat list where pair (i, j) is at index i *
        // numScaListVar + j. Each entry is itself a list with one statistic per list position. The
        // limit comes from getNumOfScaBivPairsPerKey.
        if (mapResult.getScaListByScaBivStatList() != null) {
            NUM_OF_PAIRS_PER_SPLIT = fieldSettings.getNumOfScaBivPairsPerKey();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of scale list by scale pairs per key: " + NUM_OF_PAIRS_PER_SPLIT);
            }

            BivariateComputationMapResult split = new BivariateComputationMapResult();
            // The template is pre-filled so that set(k, ...) below has a slot: each sublist holds
            // maxLen(j) freshly constructed statistics. Positions not copied into this chunk keep
            // those fresh objects. A source sublist longer than maxLen(j) makes set throw
            // IndexOutOfBoundsException.
            split.scaListByScaBivStatList = new ArrayList<List<ConConBivStat>>(numScaVar * numScaListVar);
            for (int i = 0; i < numScaVar; i++) {
                for (int j = 0; j < numScaListVar; j++) {
                    List<ConConBivStat> subList = new ArrayList<ConConBivStat>();
                    // The length is looked up by the list's position j, so it is the same for
                    // every scale row i.
                    int numVals = dataDetectionResult.getMaxLenPerConList().get(j);
                    for (int k = 0; k < numVals; k++) {
                        subList.add(new ConConBivStat());
                    }
                    split.scaListByScaBivStatList.add(subList);
                }
            }

            List<List<ConConBivStat>> scaListByScaList = mapResult
                    .getScaListByScaBivStatList();
            int pairCount = 0;
            for (int i = 0; i < numScaVar; i++) {
                int i_full = scaIndexList.get(i);
                for (int j = 0; j < numScaListVar; j++) {
                    int j_full = scaListIndexList.get(j);
                    List<ConConBivStat> bivStatList = scaListByScaList
                            .get(i * numScaListVar + j);
                    if (bivStatList != null) {
                        // Every copied element counts as one pair, but the limit is only checked
                        // after the whole sublist is copied, so a chunk can exceed the limit.
                        // Example: with limit 3 and sublists of length 2, the chunk closes after
                        // the second sublist holding 4 pairs.
                        for (int k = 0; k < bivStatList.size(); k++) {
                            split.scaListByScaBivStatList.get(i * numScaListVar + j).set(k, bivStatList.get(k));
                            pairCount++;
                        }
                        if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {     // a new key when NUM_OF_PAIRS_PER_SPLIT is reached
                            split.key = String.format("[%d,%d]", i_full, j_full);
                            splitResults.put(split.key, split);
                            keyCount++;
                            pairCount = 0;
                            // The replacement chunk is rebuilt with the same pre-filled shape, so
                            // flat indexes stay aligned with the source list.
                            split = new BivariateComputationMapResult();
                            split.scaListByScaBivStatList =
                                    new ArrayList<List<ConConBivStat>>(
                                    numScaVar * numScaListVar);
                            for (int m = 0; m < numScaVar; m++) {
                                for (int n = 0; n < numScaListVar; n++) {
                                    List<ConConBivStat> subList = new ArrayList<ConConBivStat>();
                                    int numVals = dataDetectionResult.getMaxLenPerConList().get(n);
                                    for (int k = 0; k < numVals; k++) {
                                        subList.add(new ConConBivStat());
                                    }
                                    split.scaListByScaBivStatList.add(subList);
                                }
                            }
                        }
                    }
                }
            }
            if (pairCount > 0) {
                split.key = "lastScaListByScaBivPairGroup";
                splitResults.put(split.key, split);
                keyCount++;
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Scale list by scale pairs are splited to keys " + keyCount);
            }
        }

        // split the ScaListByCatBiv statistics
        keyCount = 0;
        // Here the outer loop runs over categorical variables with flat index i * numScaListVar +
        // j, so the key's first index is a categorical variable. The limit comes from
        // getNumOfScaCatBivPairs.
        if (mapResult.getScaListByCatBivStatList() != null) {
            NUM_OF_PAIRS_PER_SPLIT = fieldSettings.getNumOfScaCatBivPairs();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of scale list by categorical pairs per key: " + NUM_OF_PAIRS_PER_SPLIT);
            }
            BivariateComputationMapResult split = new BivariateComputationMapResult();
            split.scaListByCatBivStatList = new ArrayList<List<ConCatBivStat>>(numCatVar * numScaListVar);
            for (int i = 0; i < numCatVar; i++) {
                int i_full = catIndexList.get(i);

                // Each ConCatBivStat is sized by this categorical variable's category count,
                // looked up by full index in varList.
                int catNum = varList.getVar(i_full).getEncoder()
                        .getNumOfCategories();
                for (int j = 0; j < numScaListVar; j++) {
                    List<ConCatBivStat> subList = new ArrayList<ConCatBivStat>();
                    int numVals = dataDetectionResult.getMaxLenPerConList().get(j);
                    for (int k = 0; k < numVals; k++) {
                        subList.add(new ConCatBivStat(catNum));
                    }
                    split.scaListByCatBivStatList.add(subList);
                }
            }

            List<List<ConCatBivStat>> scaListByCatList = mapResult.getScaListByCatBivStatList();
            int pairCount = 0;
            for (int i = 0; i < numCatVar; i++) {
                int i_full = catIndexList.get(i);
                for (int j = 0; j < numScaListVar; j++) {
                    int j_full = scaListIndexList.get(j);
                    List<ConCatBivStat> bivStatList = scaListByCatList.get(i * numScaListVar + j);
                    if (bivStatList != null) {
                        for (int k = 0; k < bivStatList.size(); k++) {
                            split.scaListByCatBivStatList.get(i * numScaListVar + j).set(k, bivStatList.get(k));
                            pairCount++;
                        }
                        if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {
                            split.key = String.format("[%d,%d]", i_full, j_full);
                            splitResults.put(split.key, split);
                            keyCount++;
                            pairCount = 0;
                            split = new BivariateComputationMapResult();
                            split.scaListByCatBivStatList = new ArrayList<List<ConCatBivStat>>(numCatVar * numScaListVar);
                            for (int m = 0; m < numCatVar; m++) {
                                int m_full = catIndexList.get(m);
                                int catNum = varList.getVar(m_full).getEncoder().getNumOfCategories();
                                for (int n = 0; n < numScaListVar; n++) {
                                    List<ConCatBivStat> subList = new ArrayList<ConCatBivStat>();
                                    int numVals = dataDetectionResult.getMaxLenPerConList().get(n);
                                    for (int k = 0; k < numVals; k++) {
                                        subList.add(new ConCatBivStat(catNum));
                                    }
                                    split.scaListByCatBivStatList.add(subList);
                                }
                            }
                        }
                    }
                }
            }

            if (pairCount > 0) {
                split.key = "lastScaListByCatBivPairGroup";
                splitResults.put(split.key, split);
                keyCount++;
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Scale list by categorical pairs are splited to keys "
                          + keyCount);
            }
        }

        // split the CatListByScaBiv statistics
        keyCount = 0;
        // Categorical-list statistics need an encoder per list from the data detection result.
        // Where that encoder is null the template holds null, so the source must also be null at
        // that pair, or the get(...).set call below fails on null.
        if (mapResult.getCatListByScaBivStatList() != null) {
            NUM_OF_PAIRS_PER_SPLIT = fieldSettings.getNumOfScaCatBivPairs();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of categorical list by scale pairs per key: " + NUM_OF_PAIRS_PER_SPLIT);
            }
            BivariateComputationMapResult split = new BivariateComputationMapResult();
            split.catListByScaBivStatList = new ArrayList<List<CatConBivStat>>(numScaVar * numCatListVar);
            for (int i = 0; i < numScaVar; i++) {
                for (int j = 0; j < numCatListVar; j++) {
                    CategoricalEncoder subEncoder = dataDetectionResult.getValuesPerCatList().get(j);
                    if (subEncoder != null) {
                        // The sublist length comes from getMaxLenPerCatList, while each statistic
                        // is sized by the list encoder's category count.
                        int catNum = dataDetectionResult.getMaxLenPerCatList().get(j);
                        List<CatConBivStat> subList = new ArrayList<CatConBivStat>();
                        for (int k = 0; k < catNum; k++) {
                            subList.add(new CatConBivStat(subEncoder.getNumOfCategories()));
                        }
                        split.catListByScaBivStatList.add(subList);
                    } else {
                        split.catListByScaBivStatList.add(null);
                    }
                }
            }

            List<List<CatConBivStat>> catListByScaList = mapResult.getCatListByScaBivStatList();
            int pairCount = 0;
            for (int i = 0; i < numScaVar; i++) {
                int i_full = scaIndexList.get(i);
                for (int j = 0; j < numCatListVar; j++) {
                    int j_full = catListIndexList.get(j);
                    // The flat index is i * numCatListVar + j, with scale variables as rows, so
                    // the key starts with a scale variable.
                    List<CatConBivStat> bivStatList = catListByScaList.get(i * numCatListVar + j);
                    if (bivStatList != null) {
                        for (int k = 0; k < bivStatList.size(); k++) {
                            split.catListByScaBivStatList.get(i * numCatListVar + j).set(k, bivStatList.get(k));
                            pairCount++;
                        }
                        if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {
                            split.key = String.format("[%d,%d]", i_full, j_full);
                            splitResults.put(split.key, split);
                            keyCount++;
                            pairCount = 0;
                            split = new BivariateComputationMapResult();
                            split.catListByScaBivStatList = new ArrayList<List<CatConBivStat>>(numScaVar * numCatListVar);
                            for (int m = 0; m < numScaVar; m++) {
                                for (int n = 0; n < numCatListVar; n++) {
                                    CategoricalEncoder subEncoder = dataDetectionResult.getValuesPerCatList().get(n);
                                    if (subEncoder != null) {
                                        int catNum = dataDetectionResult.getMaxLenPerCatList().get(n);
                                        List<CatConBivStat> subList = new ArrayList<CatConBivStat>();
                                        for (int k = 0; k < catNum; k++) {
                                            subList.add(new CatConBivStat(subEncoder.getNumOfCategories()));
                                        }
                                        split.catListByScaBivStatList.add(subList);
                                    } else {
                                        split.catListByScaBivStatList.add(null);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (pairCount > 0) {
                split.key = "lastCatListByScaBivPairGroup";
                splitResults.put(split.key, split);
                keyCount++;
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Categorical list by scale pairs are splited to keys " + keyCount);
            }
        }

        // split the CatCatListBiv statistics
        keyCount = 0;
        // Each CatCatBivStat is sized by both the list encoder's category count and the
        // categorical variable's count. The limit comes from getNumOfCatBivPairs.
        if (mapResult.getCatListByCatBivStatList() != null) {
            NUM_OF_PAIRS_PER_SPLIT = fieldSettings.getNumOfCatBivPairs();

            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of categorical list by categorical pairs "
                          + "per key: " + NUM_OF_PAIRS_PER_SPLIT);
            }
            BivariateComputationMapResult split = new BivariateComputationMapResult();
            split.catListByCatBivStatList = new ArrayList<List<CatCatBivStat>>(numCatVar * numCatListVar);
            for (int i = 0; i < numCatVar; i++) {
                int i_full = catIndexList.get(i);
                int catNum = varList.getVar(i_full).getEncoder().getNumOfCategories();
                for (int j = 0; j < numCatListVar; j++) {
                    CategoricalEncoder subEncoder = dataDetectionResult.getValuesPerCatList().get(j);
                    if (subEncoder != null) {
                        int valNum = dataDetectionResult.getMaxLenPerCatList().get(j);
                        List<CatCatBivStat> subList = new ArrayList<CatCatBivStat>();
                        for (int k = 0; k < valNum; k++) {
                            subList.add(new CatCatBivStat(subEncoder.getNumOfCategories(), catNum));
                        }
                        split.catListByCatBivStatList.add(subList);
                    } else {
                        split.catListByCatBivStatList.add(null);
                    }
                }
            }

            List<List<CatCatBivStat>> catListByCatList = mapResult.getCatListByCatBivStatList();
            int pairCount = 0;
            for (int i = 0; i < numCatVar; i++) {
                int i_full = catIndexList.get(i);
                for (int j = 0; j < numCatListVar; j++) {
                    int j_full = catListIndexList.get(j);
                    // Rows are categorical variables and columns are categorical lists, at flat
                    // index i * numCatListVar + j.
                    List<CatCatBivStat> bivStatList = catListByCatList.get(i * numCatListVar + j);
                    if (bivStatList != null) {
                        for (int k = 0; k < bivStatList.size(); k++) {
                            split.catListByCatBivStatList.get(i * numCatListVar + j).set(k, bivStatList.get(k));
                            pairCount++;
                        }
                        if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {
                            split.key = String.format("[%d,%d]", i_full, j_full);
                            splitResults.put(split.key, split);
                            keyCount++;
                            pairCount = 0;
                            split = new BivariateComputationMapResult();
                            split.catListByCatBivStatList = new ArrayList<List<CatCatBivStat>>(numCatVar * numCatListVar);
                            for (int m = 0; m < numCatVar; m++) {
                                int m_full = catIndexList.get(m);
                                int catNum = varList.getVar(m_full).getEncoder().getNumOfCategories();
                                for (int n = 0; n < numCatListVar; n++) {
                                    CategoricalEncoder subEncoder = dataDetectionResult
                                            .getValuesPerCatList().get(n);
                                    if (subEncoder != null) {
                                        int valNum = dataDetectionResult
                                                .getMaxLenPerCatList().get(n);
                                        List<CatCatBivStat> subList = new ArrayList<CatCatBivStat>();
                                        for (int k = 0; k < valNum; k++) {
                                            subList.add(new CatCatBivStat(subEncoder
                                                                                  .getNumOfCategories(), catNum));
                                        }
                                        split.catListByCatBivStatList.add(subList);
                                    } else {
                                        split.catListByCatBivStatList.add(null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (pairCount > 0) {
                split.key = "lastCatListByCatBivPairGroup";
                splitResults.put(split.key, split);
                keyCount++;
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Categorical list by categorical pairs are splited "
                          + "to keys " + keyCount);
            }
        }

        // Map-valued variables. For map j, the sublist length is the number of sub-fields the data
        // detection result lists for it.
        List<Integer> mapIndexList = fieldSettings.getMapIndexList();
        int numMapVar = mapIndexList.size();

        //split the MapScaByScaBiv statistics
        keyCount = 0;
        // Same flat layout, i * numMapVar + j, and the same per-sublist counting as the list
        // sections, using the scale-pair limit.
        if (mapResult.getMapScaByScaBivStatList() != null) {
            NUM_OF_PAIRS_PER_SPLIT = fieldSettings.getNumOfScaBivPairsPerKey();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of scale map by scale pairs per key: "
                          + NUM_OF_PAIRS_PER_SPLIT);
            }

            BivariateComputationMapResult split = new BivariateComputationMapResult();
            split.mapScaByScaBivStatList = new ArrayList<List<ConConBivStat>>(
                    numScaVar * numMapVar);
            for (int i = 0; i < numScaVar; i++) {
                for (int j = 0; j < numMapVar; j++) {
                    List<ConConBivStat> subList = new ArrayList<ConConBivStat>();
                    // Unlike the list sections, the length is the size of map j's sub-field list
                    // rather than a stored maximum length.
                    int numVals = dataDetectionResult.getSubFieldsPerMapField()
                            .get(j).size();
                    for (int k = 0; k < numVals; k++) {
                        subList.add(new ConConBivStat());
                    }
                    split.mapScaByScaBivStatList.add(subList);

                }
            }

            List<List<ConConBivStat>> mapScaByScaList = mapResult
                    .getMapScaByScaBivStatList();
            int pairCount = 0;
            for (int i = 0; i < numScaVar; i++) {
                int i_full = scaIndexList.get(i);
                for (int j = 0; j < numMapVar; j++) {
                    int j_full = mapIndexList.get(j);
                    List<ConConBivStat> bivStatList = mapScaByScaList
                            .get(i * numMapVar + j);
                    if (bivStatList != null) {
                        for (int k = 0; k < bivStatList.size(); k++) {
                            split.mapScaByScaBivStatList
                                    .get(i * numMapVar + j).set(k,
                                                                bivStatList.get(k));
                            pairCount++;
                        }
                        if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {
                            split.key = String.format("[%d,%d]", i_full,
                                                       j_full);
                            splitResults.put(split.key, split);
                            keyCount++;
                            pairCount = 0;
                            split = new BivariateComputationMapResult();
                            split.mapScaByScaBivStatList = new ArrayList<List<ConConBivStat>>(
                                    numScaVar * numMapVar);
                            for (int m = 0; m < numScaVar; m++) {
                                for (int n = 0; n < numMapVar; n++) {
                                    List<ConConBivStat> subList = new ArrayList<ConConBivStat>();
                                    int numVals = dataDetectionResult
                                            .getSubFieldsPerMapField().get(n)
                                            .size();
                                    for (int k = 0; k < numVals; k++) {
                                        subList.add(new ConConBivStat());
                                    }
                                    split.mapScaByScaBivStatList.add(subList);

                                }
                            }
                        }
                    }
                }
            }

            if (pairCount > 0) {
                split.key = "lastMapScaByScaBivPairGroup";
                splitResults.put(split.key, split);
                keyCount++;
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Scale map by scale pairs are splited to keys "
                          + keyCount);
            }
        }

        // split the MapScaByCatBiv statistics
        keyCount = 0;
        // Categorical variables as rows by map variables as columns, each ConCatBivStat sized by
        // the categorical variable's category count. The limit comes from getNumOfScaCatBivPairs.
        if (mapResult.getMapScaByCatBivStatList() != null) {
            NUM_OF_PAIRS_PER_SPLIT = fieldSettings.getNumOfScaCatBivPairs();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of scale list by categorical pairs per key: "
                          + NUM_OF_PAIRS_PER_SPLIT);
            }
            BivariateComputationMapResult split = new BivariateComputationMapResult();
            split.mapScaByCatBivStatList = new ArrayList<List<ConCatBivStat>>(
                    numCatVar * numMapVar);
            for (int i = 0; i < numCatVar; i++) {
                int i_full = catIndexList.get(i);

                int catNum = varList.getVar(i_full).getEncoder()
                        .getNumOfCategories();
                for (int j = 0; j < numMapVar; j++) {
                    List<ConCatBivStat> subList = new ArrayList<ConCatBivStat>();
                    int numVals = dataDetectionResult.getSubFieldsPerMapField()
                            .get(j).size();
                    for (int k = 0; k < numVals; k++) {
                        subList.add(new ConCatBivStat(catNum));
                    }
                    split.mapScaByCatBivStatList.add(subList);

                }
            }

            List<List<ConCatBivStat>> mapScaByCatList = mapResult
                    .getMapScaByCatBivStatList();
            int pairCount = 0;
            for (int i = 0; i < numCatVar; i++) {
                int i_full = catIndexList.get(i);
                for (int j = 0; j < numMapVar; j++) {
                    int j_full = mapIndexList.get(j);
                    List<ConCatBivStat> bivStatList = mapScaByCatList
                            .get(i * numMapVar + j);
                    if (bivStatList != null) {
                        for (int k = 0; k < bivStatList.size(); k++) {
                            split.mapScaByCatBivStatList
                                    .get(i * numMapVar + j).set(k,
                                                                bivStatList.get(k));
                            pairCount++;
                        }
                        // The key pairs the categorical variable's full index with the map
                        // variable's full index.
                        if (pairCount >= NUM_OF_PAIRS_PER_SPLIT) {
                            split.key = String.format("[%d,%d]", i_full,
                                                       j_full);
                            splitResults.put(split.key, split);
                            keyCount++;
                            pairCount = 0;
                            split = new BivariateComputationMapResult();
                            split.mapScaByCatBivStatList = new ArrayList<List<ConCatBivStat>>(
                                    numCatVar * numMapVar);
                            for (int m = 0; m < numCatVar; m++) {
                                int m_full = catIndexList.get(m);
                                int catNum = varList.getVar(m_full)
                                        .getEncoder().getNumOfCategories();
                                for (int n = 0; n < numMapVar; n++) {
                                    List<ConCatBivStat> subList = new ArrayList<ConCatBivStat>();
                                    int numVals = dataDetectionResult
                                            .getSubFieldsPerMapField().get(n)
                                            .size();
                                    for (int k = 0; k < numVals; k++) {
                                        subList.add(new ConCatBivStat(catNum));
                                    }
                                    split.mapScaByCatBivStatList.add(subList);

                                }
                            }
                        }
                    }
                }
            }

            if (pairCount > 0) {
                split.key = "lastMapScaByCatBivPairGroup";
                splitResults.put(split.key, split);
                keyCount++;
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Scale list by categorical pairs are splited to keys "
                          + keyCount);
            }
        }

        // Holds the closed chunks of every section plus at most one leftover chunk per section. It
        // is empty when no section found a non-null statistic.
        return splitResults;

    }

}
