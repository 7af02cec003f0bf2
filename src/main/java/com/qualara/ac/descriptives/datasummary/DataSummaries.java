/*
 * Computes per-field descriptive statistics and time-field samples across the three stages of a
 * map-reduce job. Each stage first calls initialize to rebuild the variable list and settings from
 * the same parameters. The mapper feeds every record, weighted by its frequency weight, into one
 * MRFieldStatistics per used field and one MinNSamples per time field. The reducer merges parsed
 * map results into the same structures, derives final statistics and runs UDP algorithms on them.
 * The finalizer gathers all reducer results into a single result split into scale and categorical
 * lists.
 */
package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.datetime.detect.TIDRecordHelper;
import com.qualara.ac.actimeseries.datetime.detect.TIDetectorSettings;
import com.qualara.ac.actimeseries.datetime.detect.samples.MinNSamples;
import com.qualara.ac.actimeseries.datetime.detect.samples.SampleValue;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.base.UniqueVarNameGenerator;
import com.qualara.ac.descriptives.mapred.MapRecordChannelProducer;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.StatCalcSettings;
import com.qualara.ac.descriptives.settings.UDPSettings;
import com.qualara.ac.descriptives.statistics.univariate.FieldStatistics;
import com.qualara.ac.descriptives.statistics.univariate.MRFieldStatistics;
import com.qualara.ac.descriptives.udp.FieldUDPBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The same class serves as mapper, reducer and finalizer; which fields are filled depends on which
 * init method ran and which stage method followed it.
 */
public class DataSummaries implements Mapper, Reducer, Finalizer, MapRecordChannelProducer {

    /**
     * Stays null when no time fields are configured; position i matches the i-th sample that
     * TIDRecordHelper parses from a record.
     */
    private List<MinNSamples> timeMinNSamplesList = null;   // TIDetector
    /**
     * Keyed by field index in varList; holds one entry per used field in the mapper and grows on
     * demand in the reducer.
     */
    private Map<Integer,MRFieldStatistics> fieldStatisticsMap;   // FieldStatistics
    private StatCalcSettings statCalcSettings = null;
    private FieldSettings fieldSettings = null;
    private UDPSettings udpSettings = null;
    private TIDetectorSettings tidSettings = null;
    private DEVarList varList = null;
    /**
     * Field indexes configured as scale or categorical; an index in both sets gets BOTH
     * statistics.
     */
    private HashSet<Integer> scaIndexSet;
    private HashSet<Integer> catIndexSet;
    
    private DataSummariesRedResult redResult;  // reducer result, read back in the finalizer
    private DataSummaryRedResult finalResult = null; // finalizer result
    /**
     * Kept so the finalizer can re-parse field settings against the variable list after derived
     * fields are appended.
     */
    private Parameters parameters;
    
    // Mapper methods
    @Override
    public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
        initialize(parameters, varList);
    }
    
    @Override
    public void processRecords(RecordIterator recordIterator) {
        // Statistics are recreated on every call, so any earlier map state in these fields is
        // replaced.
        createStatisticsInMapper();
        
        DERecordHelper deRecordHelper = new DERecordHelper(fieldSettings, varList);
        TIDRecordHelper tidRecordHelper = new TIDRecordHelper(tidSettings, varList);
        
        while (recordIterator.hasNext()) {
            Record record = recordIterator.next();
            
            double frqWgtValue = deRecordHelper.getFrequencyWeight(record);
            
            // Time samples are updated only for records with weight at least 1; a record weighted
            // 0.5 skips time detection but still counts toward field statistics.
            if (timeMinNSamplesList != null && frqWgtValue >= 1.0) {
                List<SampleValue> samples = tidRecordHelper.parseSampleValue(record);
                
                // i indexes both lists, so a record must not yield more samples than there are
                // MinNSamples entries.
                for (int i=0; i<samples.size(); i++) {
                    timeMinNSamplesList.get(i).update(samples.get(i), frqWgtValue);
                }
            }

            if (fieldStatisticsMap != null) {
                for (Map.Entry<Integer, MRFieldStatistics> entry : fieldStatisticsMap.entrySet()) {
                    entry.getValue().update(record.getField(entry.getKey()), frqWgtValue);
                }
            }
        }
        
        // The map post-op runs once, after the last record has been added.
        if (fieldStatisticsMap != null) {
            for (Map.Entry<Integer, MRFieldStatistics> entry : fieldStatisticsMap.entrySet()) {
                entry.getValue().doMapPostOp();
            }
        }
    }
    
    /**
     * Builds one MinNSamples per time field, each keeping getNumOfSamples samples; with zero time
     * fields the list is left as it was.
     */
    private void createTimeSamples() {
        if (tidSettings.getNumOfTimeFields() > 0) {
            timeMinNSamplesList = new ArrayList<MinNSamples>(tidSettings.getNumOfTimeFields());
            
            for (int i=0; i<tidSettings.getNumOfTimeFields(); i++) {
                timeMinNSamplesList.add(new MinNSamples(tidSettings.getNumOfSamples()));
            }
        }
    }
    
    /**
     * Chooses the statistic kind from the configured sets: scale and categorical gives BOTH, only
     * scale gives SCA, only categorical gives CAT. An index in neither set is an internal error,
     * which in the reducer means a map result carried a field this configuration does not use.
     */
    private MRFieldStatistics createFieldStatistics(int index) {
        MRFieldStatistics.StatType statType = null;
        if (scaIndexSet.contains(index)) {
            if (catIndexSet.contains(index)) {
                statType = MRFieldStatistics.StatType.BOTH;
            } else {
                statType = MRFieldStatistics.StatType.SCA;
            }
        } else if (catIndexSet.contains(index)) {
            statType = MRFieldStatistics.StatType.CAT;
        } else {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        
        MRFieldStatistics fieldStats = new MRFieldStatistics();
        fieldStats.init(varList.getVar(index), statCalcSettings, udpSettings, statType);
        
        return fieldStats;
    }
    
    private void createStatisticsInMapper() {
        // Create statistics
        createTimeSamples();
        
        List<Integer> usedIndexList = fieldSettings.getUsedFieldIndexList();
        fieldStatisticsMap = new HashMap<Integer, MRFieldStatistics>(usedIndexList.size());
        
        for (Integer index : usedIndexList) {
            fieldStatisticsMap.put(index, createFieldStatistics(index));
        }
    }
    
    @Override
    public Map<String, ACSerializable> getMapperResults() {
       // Map output is delivered through getMapOutRecordChannel, not through a keyed result map.
       throw new UnsupportedOperationException();
    }

    @Override
    public RecordChannel getMapOutRecordChannel() {
        // Wraps this mapper's accumulated state as the map output channel.
        return DSMultikeySortHelper.asRecordChannel(this);
    }
    
    
    // Reducer methods
    @Override
    public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
        initialize(parameters, varList);
    }

    @Override
    public void mergeMapperResults(RecordIterator iterator) {
        // A fresh result is built on each call, but the time and field state held in fields is not
        // reset, so it keeps accumulating across calls.
        redResult = new DataSummariesRedResult();
        DSMapResultParser mapResultParser = new DSMapResultParser(iterator, varList);
        while (mapResultParser.hasNext()) {
            DataSumamriesMapResult mapResult = mapResultParser.next();
            
            if (mapResult.getTimeMinNSamplesList() != null) {
                // Created lazily from this reducer's own settings, so its size must match every
                // map result's list; a mismatch is an internal error.
                if (timeMinNSamplesList == null) {
                    createTimeSamples();
                }
                
                if (timeMinNSamplesList.size() != mapResult.getTimeMinNSamplesList().size()) {
                    throw new ACException(ACMessages.INTERNAL_ERROR);
                }
                
                for (int i=0; i<timeMinNSamplesList.size(); i++) {
                    timeMinNSamplesList.get(i).merge(mapResult.getTimeMinNSamplesList().get(i));
                }
            }

            if (mapResult.getFieldStatisticsMap() != null) {
                if (fieldStatisticsMap == null) {
                    // Starts empty and holds statistics only for the fields that appear in map
                    // results.
                    fieldStatisticsMap = new HashMap<Integer, MRFieldStatistics>();
                }
                for (Map.Entry<Integer, MRFieldStatistics> entry : mapResult.getFieldStatisticsMap().entrySet()) {
                    MRFieldStatistics stat = fieldStatisticsMap.get(entry.getKey());
                    if (stat == null) {
                        stat = createFieldStatistics(entry.getKey());
                        fieldStatisticsMap.put(entry.getKey(), stat);
                    }                    
                    stat.merge(entry.getValue());
                }
            }
        }
        
        if (timeMinNSamplesList != null) {
            redResult.setTimeMinNSamplesList(timeMinNSamplesList);
        }
        
        FieldUDPBuilder fieldUDPBuilder = new FieldUDPBuilder(udpSettings, new UniqueVarNameGenerator(varList));
        
        if (fieldStatisticsMap != null) {
            List<FieldStatistics> fieldStatisticsList = new ArrayList<FieldStatistics>(fieldStatisticsMap.size());
            for (Map.Entry<Integer, MRFieldStatistics> entry : fieldStatisticsMap.entrySet()) {
                // Runs the reduce post-op on the merged state before the derived statistics are
                // read.
                entry.getValue().doReducePostOp();
                
                FieldStatistics stats = entry.getValue().getDerivedStatistics();
                // A single field's statistics can expand into several FieldStatistics; all of them
                // are flattened into one list.
                List<FieldStatistics> statList = fieldUDPBuilder.executeUDPAlgorithms(stats);
                fieldStatisticsList.addAll(statList);
            }
            
            redResult.setFieldStatisticsList(fieldStatisticsList);
        }
    }

    @Override
    public Map<String, ACSerializable> getReduceResults() {
        // The finalizer decodes each reducer record back into a DataSummariesRedResult.
        return DEUtility.createKeyedResult("redResultsKey", redResult);
    }
    
    
    // Finalizer methods
    @Override
    public void initFinalizer(Parameters parameters, VarList varList, DataInput sharedData) {
        initialize(parameters, varList);
    }

    @Override
    public void mergeReducerResults(RecordIterator reducerResults) {
        finalResult = new DataSummaryRedResult();
        List<DataSummariesRedResult> redResultList = new ArrayList<DataSummariesRedResult>();
        
        while (reducerResults.hasNext()) {
            Record record = reducerResults.next();
            
            DataSummariesRedResult redResult = DEUtility.readZipObject(DataSummariesRedResult.class, record);
            
            // When several reducers return time samples, the last one read is kept; these samples
            // are not merged.
            if (redResult.getTimeMinNSamplesList() != null) {
                finalResult.timeMinNSamplesList = redResult.getTimeMinNSamplesList();
            }
            
            redResultList.add(redResult);
        }
        
        // Maps each variable index, counted after derived fields are appended, to its statistics;
        // a second statistics object for the same index is an internal error.
        Map<Integer, FieldStatistics> fieldStatMap = new HashMap<Integer, FieldStatistics>();
        
        for (DataSummariesRedResult redResult : redResultList) {
            if (redResult.getFieldStatisticsList() != null) {
                for (FieldStatistics fieldStat : redResult.getFieldStatisticsList()) {
                    DEVariable var = fieldStat.getVar();
                    int index = varList.indexOf(var.getName());
                    
                    // A name unknown to varList must belong to a derived field whose referenced
                    // variable exists; it is appended, and addVar supplies its new index.
                    if (index == -1) {
                        // It must be a derived field, add to the varList
                        if (!var.isDerivedField()) {
                            throw new ACException(ACMessages.INTERNAL_ERROR);
                        }
                        
                        int referIndex = varList.indexOf(var.getReferVarName());
                        if (referIndex == -1) {
                            throw new ACException(ACMessages.INTERNAL_ERROR);
                        }
                        var.setReferVarIndex(referIndex);
                        
                        index = varList.addVar(var);
                    } else {
                        // Known variables are replaced by the variable carried in the reducer's
                        // statistics.
                        varList.setVar(index, var);
                    }
                    
                    FieldStatistics prevStat = fieldStatMap.put(index, fieldStat);
                    if (prevStat != null) {
                        throw new ACException(ACMessages.INTERNAL_ERROR);
                    }
                }
            }
        }
        
        finalResult.newVarList = varList;
        
        // Copy statistics into finalResult
        fieldSettings = new FieldSettings();
        // Re-parsed against varList, which now holds any appended derived fields, with fixed flags
        // false and true in place of the UDP settings used in initialize.
        fieldSettings.parseParameters(parameters, varList, false, true);
        
        finalResult.scaIndexList = fieldSettings.getScaIndexList();
        finalResult.catIndexList = fieldSettings.getCatIndexList();
        
        int numScaVars = fieldSettings.getNumOfScaVars();
        int numCatVars = fieldSettings.getNumOfCatVars();
               
        // Copy scale field statistics
        finalResult.scaCountStatList = new ArrayList<>(numScaVars);
        finalResult.scaUniStatList = new ArrayList<>(numScaVars);
        finalResult.scaOrdStatList = new ArrayList<>(numScaVars);
        // Each scale index is expected to have statistics in fieldStatMap; positions in the three
        // lists follow scaIndexList order.
        for (Integer index : fieldSettings.getScaIndexList()) {
            FieldStatistics stat = fieldStatMap.get(index);
            
            finalResult.scaCountStatList.add(stat.getScaCountStat());
            finalResult.scaUniStatList.add(stat.getScaUniStat());
            finalResult.scaOrdStatList.add(stat.getScaOrdStat());
        }
        // A list whose entries are all null becomes null; for example, when no scale field has
        // ordinal statistics, scaOrdStatList ends up null.
        finalResult.scaCountStatList = makeNullIfPossible(finalResult.scaCountStatList);
        finalResult.scaUniStatList = makeNullIfPossible(finalResult.scaUniStatList);
        finalResult.scaOrdStatList = makeNullIfPossible(finalResult.scaOrdStatList);
        
        // Copy cat field statistics
        finalResult.catCountStatList = new ArrayList<>(numCatVars);
        finalResult.catUniStatList = new ArrayList<>(numCatVars);
        for (Integer index : fieldSettings.getCatIndexList()) {
            FieldStatistics stat = fieldStatMap.get(index);
            
            finalResult.catCountStatList.add(stat.getCatCountStat());
            finalResult.catUniStatList.add(stat.getCatUniStat());
        }
        finalResult.catCountStatList = makeNullIfPossible(finalResult.catCountStatList);
        finalResult.catUniStatList = makeNullIfPossible(finalResult.catUniStatList);
    }
    
    /**
     * Returns null when every element is null, which includes an empty list (zero variables of
     * that kind); otherwise it returns the same list unchanged.
     */
    private <T> List<T> makeNullIfPossible(List<T> list) {
        List<T> result = list;
        boolean allNull = true;
        for (T t : list) {
            if (t != null) {
                allNull = false;
                break;
            }
        }
        if (allNull) {
            result = null;
        }
        return result;
    }

    @Override
    public ACSerializable getFinalizerResult() {
        return finalResult;
    }
    
    
    public List<MinNSamples> getTimeMinNSamplesList() {
        return timeMinNSamplesList;
    }

    public Map<Integer,MRFieldStatistics> getFieldStatisticsMap() {
        return fieldStatisticsMap;
    }
    
    public DEVarList getVarList() {
        return varList;
    }
    
    /**
     * Shared by all three init methods. Field settings take two flags from the UDP settings, so
     * UDP settings must be parsed first.
     */
    private void initialize(Parameters parameters, VarList inVarList) {
        this.parameters = parameters;
        varList = new DEVarList(inVarList);
        
        statCalcSettings = new StatCalcSettings();
        statCalcSettings.parseParameters(parameters);
        
        udpSettings = new UDPSettings();
        udpSettings.parseParameters(parameters);
        
        fieldSettings = new FieldSettings();
        fieldSettings.parseParameters(parameters, varList, udpSettings.isDiscoveryStorageType(), udpSettings.isTrustMeasure());
        
        tidSettings = new TIDetectorSettings();
        // Time detector settings are parsed against the incoming VarList rather than the DEVarList
        // wrapper.
        tidSettings.parseParameters(parameters, inVarList);
        
        scaIndexSet = new HashSet<Integer>(fieldSettings.getScaIndexList());
        catIndexSet = new HashSet<Integer>(fieldSettings.getCatIndexList());
    }
}
