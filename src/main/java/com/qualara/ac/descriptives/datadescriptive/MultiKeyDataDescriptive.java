/*
 * Runs DataDescriptive as mapper, reducer and finalizer in one class. Each role's init must run
 * before its work method, and each role keeps its output in its own field for its getter. The
 * mapper runs DataDescriptive over its records and re-keys the single map result under MAP_KEY.
 * The reducer reads map results in order, starts a fresh DataDescriptive at every key change and
 * merges the parts into it. It joins each finished key's reduce result into a helper backed by
 * dense matrices. The finalizer joins the reducer results with a helper of the same kind.
 */
package com.qualara.ac.descriptives.datadescriptive;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.descriptives.base.DEMatrixFactory;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.MatrixType;
import com.qualara.ac.descriptives.datasummary.DataSummaryRedResult;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.StatCalcSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The "multiKeyDataDes" job: DataDescriptive as a keyed map-reduce job. Every mapper computes its
 * DataDescriptive map result (univariate, order and bivariate statistics of its part of the data)
 * and sends it under one key ({@link #MAP_KEY}); the reducer merges the parts of each key (they
 * arrive grouped by key) into a DataDescriptive reduce result and joins the results of its keys;
 * the finalizer joins the results of all reducers into one DataDescriptiveRedResult. (The parts
 * are not split further: every part of a key must carry the statistics DataDescriptive.mergeObject
 * merges.)
 */
public class MultiKeyDataDescriptive implements Mapper, Reducer, Finalizer {

    private static final Logger log = Logger.getLogger(MultiKeyDataDescriptive.class);

    /** the key of every mapper's result */
    public static final String MAP_KEY = "dataDes[000000]";

    /**
     * Set by every init method and read when a DataDescriptive is initialized.
     */
    private Parameters parameters;
    private DataSummaryRedResult dsResult;
    /**
     * Used only on the mapper side.
     */
    private DataDescriptive dataDescriptive;
    /**
     * Null until processRecords runs.
     */
    private Map<String, ACSerializable> mapperResults;
    private Map<String, ACSerializable> reducerResults;
    private DataDescriptiveRedResult finalizerResult;

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    // ---------------------------------------------------------------------------------------
    // Mapper
    // ---------------------------------------------------------------------------------------

    @Override
    public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
        this.parameters = parameters;
        // The shared data must hold a serialized DataSummaryRedResult; both the mapper and the
        // reducer need it to initialize DataDescriptive.
        this.dsResult = (DataSummaryRedResult) DEUtility.readObject(DataSummaryRedResult.class, sharedData);
        dataDescriptive = new DataDescriptive();
        dataDescriptive.initialize(parameters, dsResult);
    }

    @Override
    public void processRecords(RecordIterator recordIterator) {
        dataDescriptive.processRecords(recordIterator);
        // Takes the one map result DataDescriptive stores under "mapResultsKey"; that entry must
        // be a DataDescriptiveMapResult.
        DataDescriptiveMapResult mapResult = (DataDescriptiveMapResult) dataDescriptive.getMapperResults()
                .get("mapResultsKey");
        // The key is written into the result itself, so the reducer can group by it even when its
        // record carries no key.
        mapResult.key = MAP_KEY;
        // A new map is built on each call, so a second processRecords replaces the earlier result.
        mapperResults = new LinkedHashMap<String, ACSerializable>();
        mapperResults.put(MAP_KEY, mapResult);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, ACSerializable> getMapperResults() {
        return mapperResults;
    }

    // ---------------------------------------------------------------------------------------
    // Reducer
    // ---------------------------------------------------------------------------------------

    @Override
    public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
        this.parameters = parameters;
        this.dsResult = (DataSummaryRedResult) DEUtility.readObject(DataSummaryRedResult.class, sharedData);
    }

    /**
     * The parts of one key arrive one after the other; each key is merged on its own and the
     * results of all keys are joined.
     */
    @Override
    public void mergeMapperResults(RecordIterator iterator) {
        MultikeyDataDescriptiveHelper helper = null;
        String currentKey = null;
        DataDescriptive current = null;
        // Parsed once and shared by every key's DataDescriptive.
        StatCalcSettings statCalcSettings = new StatCalcSettings();
        statCalcSettings.parseParameters(parameters);
        while (iterator.hasNext()) {
            Record record = iterator.next();
            if (record == null)
                continue;
            DataDescriptiveMapResult mapResult = DEUtility.readZipObject(DataDescriptiveMapResult.class, record);
            // Key precedence: the result's own key, then the key of a KeyedRecord, then "". For
            // example, a result without a key in an unkeyed record goes to the "" group.
            String key = mapResult.key != null ? mapResult.key
                    : record instanceof KeyedRecord ? String.valueOf(((KeyedRecord) record).getKey()) : "";
            // Grouping relies on arrival order: keys arriving as A, B, A give two separate merges
            // for A, and both are joined into the helper.
            if (current == null || !key.equals(currentKey)) {
                if (current != null)
                    helper = join(helper, current, statCalcSettings);
                currentKey = key;
                current = new DataDescriptive();
                current.initialize(parameters, dsResult);
                FieldSettings fieldSettings = current.getFieldSettings();
                // The first part of each key is passed to initInReducer and is then merged below
                // like every later part.
                current.initInReducer(statCalcSettings, fieldSettings, dsResult.getNewVarList(),
                        dsResult.getScaOrdStatList(), dsResult.getScaUniStatList(), mapResult);
                if (log.isEnabledFor(Level.DEBUG))
                    log.debug("Merging key " + key);
            }
            current.mergeObject(mapResult);
        }
        // The last key has no following key change, so it is joined after the loop.
        if (current != null)
            helper = join(helper, current, statCalcSettings);
        // With no non-null records, helper stays null and an empty result is stored.
        DataDescriptiveRedResult result = helper == null ? new DataDescriptiveRedResult() : helper.getResult();
        reducerResults = DEUtility.createKeyedResult("redResultsKey", result);
    }

    private static MultikeyDataDescriptiveHelper join(MultikeyDataDescriptiveHelper helper, DataDescriptive dd,
            StatCalcSettings statCalcSettings) {
        if (helper == null)
            helper = new MultikeyDataDescriptiveHelper(new DEMatrixFactory(MatrixType.DENSE));
        // Each DataDescriptive yields one keyed reduce result, which is folded into the helper.
        helper.join((DataDescriptiveRedResult) DEUtility.getKeyedResult(dd.getReduceResults()));
        return helper;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, ACSerializable> getReduceResults() {
        return reducerResults;
    }

    // ---------------------------------------------------------------------------------------
    // Finalizer
    // ---------------------------------------------------------------------------------------

    @Override
    public void initFinalizer(Parameters parameters, VarList varList, DataInput sharedData) {
        this.parameters = parameters;
        // Null shared data is accepted here and leaves dsResult null.
        this.dsResult = sharedData == null ? null
                : (DataSummaryRedResult) DEUtility.readObject(DataSummaryRedResult.class, sharedData);
    }

    @Override
    public void mergeReducerResults(RecordIterator reducerResults) {
        // Always created, so the join loop needs no null check.
        MultikeyDataDescriptiveHelper helper = new MultikeyDataDescriptiveHelper(new DEMatrixFactory(MatrixType.DENSE));
        while (reducerResults.hasNext()) {
            Record record = reducerResults.next();
            if (record != null)
                helper.join(DEUtility.readZipObject(DataDescriptiveRedResult.class, record));
        }
        // Falls back to an empty result when no reducer result was joined.
        finalizerResult = helper.getResult() == null ? new DataDescriptiveRedResult() : helper.getResult();
    }

    @SuppressWarnings("unchecked")
    @Override
    public ACSerializable getFinalizerResult() {
        return finalizerResult;
    }

}
