package com.qualara.ac.sdp.datadescriptive;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.Map;

/**
 * The MULTIKEY_DATA_DESCRIPTIVE job of the RRA run: the bivariate statistics of all input and
 * target pairs (continuous fields binned at mean +/- standard deviation where a categorical view is
 * needed), computed by {@link DataDescriptive}. Every mapper sends its partial statistics under
 * one key; each reducer merges the partial results it receives into a DataDescriptiveRedResult;
 * the finalizer merges the results of all reducers into the one result the director analyses.
 * The shared data of all three steps is the DataSummaryResult read from the descriptives output.
 */
public class MultiKeyDataDescriptive implements Mapper, Reducer, Finalizer {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private Parameters parameters;
    private VarList varList;
    private DataSummaryResult dsResult;
    private DataDescriptive dataDescriptive;
    private Map<String, ACSerializable> mapperResults;
    private Map<String, ACSerializable> reducerResults;
    private DataDescriptiveRedResult finalizerResult;

    // ---------------------------------------------------------------------------------------
    // Mapper
    // ---------------------------------------------------------------------------------------

    @Override
    public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
        this.parameters = parameters;
        this.varList = varList;
        dataDescriptive = new DataDescriptive();
        dataDescriptive.initMapper(parameters, varList, sharedData);
    }

    @Override
    public void processRecords(RecordIterator recordIterator) {
        dataDescriptive.processRecords(recordIterator);
        mapperResults = dataDescriptive.getMapperResults();
    }

    @Override
    public Map<String, ACSerializable> getMapperResults() {
        if (mapperResults == null)
            mapperResults = dataDescriptive.getMapperResults();
        return mapperResults;
    }

    // ---------------------------------------------------------------------------------------
    // Reducer
    // ---------------------------------------------------------------------------------------

    /**
     * The varList of the reducer is the one in the shared DataSummaryResult (the reduce
     * component passes none).
     */
    @Override
    public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
        this.parameters = parameters;
        dsResult = (DataSummaryResult) SDPUtils.readObject(DataSummaryResult.class, sharedData);
        this.varList = varList != null ? varList : dsResult.getVarList();
        dataDescriptive = new DataDescriptive();
        dataDescriptive.initReducer(parameters, this.varList, SDPUtils.prepareSharedData(dsResult));
    }

    @Override
    public void mergeMapperResults(RecordIterator iterator) {
        if (iterator != null)
            dataDescriptive.mergeMapperResults(iterator);
        reducerResults = dataDescriptive.getReduceResults();
    }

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
        this.varList = varList;
        if (sharedData != null)
            dsResult = (DataSummaryResult) SDPUtils.readObject(DataSummaryResult.class, sharedData);
    }

    /**
     * The first reducer result is taken as it is; the statistics of the others are merged into it
     * cell by cell.
     */
    @Override
    public void mergeReducerResults(RecordIterator reducerResults) {
        DataDescriptiveRedResult result = null;
        while (reducerResults.hasNext()) {
            Record record = reducerResults.next();
            DataDescriptiveRedResult redResult = SDPUtils.readZipObject(DataDescriptiveRedResult.class, record);
            if (result == null) {
                result = redResult;
                continue;
            }
            if (result.scaBivStatMatrix == null)
                result.scaBivStatMatrix = redResult.scaBivStatMatrix;
            else if (redResult.scaBivStatMatrix != null)
                SDPUtils.mergeSymMatrix(result.scaBivStatMatrix, redResult.scaBivStatMatrix);
            if (result.scaByCatBivStatMatrix == null)
                result.scaByCatBivStatMatrix = redResult.scaByCatBivStatMatrix;
            else if (redResult.scaByCatBivStatMatrix != null)
                SDPUtils.mergeRectMatrix(result.scaByCatBivStatMatrix, redResult.scaByCatBivStatMatrix);
            if (result.catBivStatMatrix == null)
                result.catBivStatMatrix = redResult.catBivStatMatrix;
            else if (redResult.catBivStatMatrix != null)
                SDPUtils.mergeSymMatrix(result.catBivStatMatrix, redResult.catBivStatMatrix);
        }
        finalizerResult = result != null ? result : new DataDescriptiveRedResult();
    }

    @SuppressWarnings("unchecked")
    @Override
    public DataDescriptiveRedResult getFinalizerResult() {
        return finalizerResult;
    }
}
