/*
 * Reads map-phase records in order from an upstream iterator, parses each one into a compact row
 * series record, and merges consecutive records that share a series ID. When the ID changes, the
 * finished series is scored for quality and added to the data quality summary container. It is
 * then optionally transformed and emitted as a record of ID fields followed by one list of real
 * values, and the first record of the new ID is carried forward. hasNext primes the first series
 * lazily, and next returns the prepared record and then fetches the following one. Series rejected
 * by the quality provider, or whose transformation throws, produce no output but still update the
 * injected statistics sink, if any.
 */
package com.qualara.ac.tsdp.transposition;

import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.tsdp.descriptives.SeriesUniStats;
import com.qualara.ac.tsdp.output.TSDPDataQualitySummary;
import com.qualara.ac.tsdp.quality.SeriesQualityFactory;
import com.qualara.ac.tsdp.quality.SeriesQualityProvider;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.ac.tsdp.transformation.Transformation;
import com.qualara.ac.tsdp.transformation.TransformationFactory;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ReduceOutputRecordIterator implements RecordIterator {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static Logger log = Logger.getLogger(ReduceOutputRecordIterator.class); 

    private RecordIterator inRecordIterator;
    /**
     * Record handed out by the next call to next(); once priming has happened, null means the
     * input is exhausted and hasNext returns false.
     */
    private Record curFinalRecord;
    private CompactRowSeriesRecord curOutRecord; //Merged From current ID
    private CompactRowSeriesRecord nextOutRecord; //Merged from next series ID (could be partial series)
    private MapResultParser mapResultParser;
    private Transformation transformation;
    private TSDPSettings settings;
    private VarList varList;
    private SeriesUniStats seriesUniStats;
    /**
     * hasNext must run before the first next() so that the first series is fetched; next() does
     * not look at this flag.
     */
    private boolean isInit = true;
    private SeriesQualityProvider seriesQualityProvider = null;

    /**
     * Replaced after every prepared series by the container the quality summary returns, so each
     * summary builds on the previous ones.
     */
    private WritableContainer outputContainer;

    /**
     * Transformation, parser and quality provider are built once from the settings and reused for
     * every series; the transformation may be null, which prepareRecord treats as no
     * transformation.
     */
    public ReduceOutputRecordIterator(RecordIterator inRecordIterator, TSDPSettings settings, VarList varList, WritableContainer outputContainer) {
        this.inRecordIterator = inRecordIterator;
        this.settings = settings;
        this.varList = varList;
        this.transformation = TransformationFactory.createChainedTransformation(settings);
        this.mapResultParser = new MapResultParser(settings);
        this.outputContainer = outputContainer;
        this.seriesQualityProvider = SeriesQualityFactory.create(settings);
    }

    /**
     * Optional; while it stays null, no per-series statistics are recorded.
     */
    public void injectSummaryComputation(SeriesUniStats seriesUniStats) {
        this.seriesUniStats = seriesUniStats;
    }


    /**
     * Main logic for reduce output iterator. It loops through all the map results in order. Consecutive records
     * belonging to the same series ID are merged together.
     * When a new series ID is reached, the current series is prepared for output and the following series is kept
     * for the next call. Series rejected by the quality provider, or whose transformation fails, are skipped and
     * processing continues with the following series.
     */
    @Override
    public boolean hasNext() {
        if (isInit) {
            fetchNextSeriesData();
            isInit = false;
        }
        return curFinalRecord != null;
    }


    @Override
    public Record next() {
        // Captures the record first because fetchNextSeriesData overwrites curFinalRecord; after
        // the last series it leaves null, which ends iteration.
        Record resultRecord = curFinalRecord;
        fetchNextSeriesData();
        return resultRecord;
    }

    @Override
    public float getProgress() {
        return inRecordIterator.getProgress();
    }

    private void fetchNextSeriesData() {
        // Promotes the record of the next ID, read during the previous call, to be the current
        // accumulator.
        curOutRecord = nextOutRecord;
        nextOutRecord = null;
        curFinalRecord = null;
        // Starts at 1 because a carried-over accumulator already holds one merged map result; it
        // is reset to 0 below when a fresh accumulator is created, since the first match
        // increments it.
        int numOfRecordsInCurID = 1;
        while(inRecordIterator.hasNext()) {
           Record record = inRecordIterator.next();
           CompactRowSeriesRecord mapResult = mapResultParser.parseRecord(record);
           SeriesID mapId = mapResult.getSeriesID();
           if (curOutRecord == null) {
               curOutRecord = new CompactRowSeriesRecord(mapId, settings, true);
               numOfRecordsInCurID = 0;
           }
           // Trace for IDs A, A, B: A creates the accumulator and merges twice (count 2), then B
           // opens nextOutRecord and A is prepared.
           if (mapId.equals(curOutRecord.getSeriesID())) {
               curOutRecord.merge(mapResult);
               numOfRecordsInCurID++;
           } else {
               nextOutRecord = new CompactRowSeriesRecord(mapId, settings, true);
               nextOutRecord.merge(mapResult);
               curFinalRecord = prepareRecord(curOutRecord);
               // A successful preparation leaves B pending in nextOutRecord for the next call.
               if (curFinalRecord != null) {
                   break;
               }
               if (log.isEnabledFor(Level.DEBUG)) {
            	   log.debug("Skip current series : " + curOutRecord.getSeriesID());
               }
               // The rejected series is dropped, the pending one becomes current, and reading
               // continues within the same call.
               curOutRecord = nextOutRecord;
               nextOutRecord = null;
               curFinalRecord = null;
               numOfRecordsInCurID = 1;
           }
        }
        if (curOutRecord != null && log.isDebugEnabled()) {
        	if (log.isEnabledFor(Level.DEBUG))
        		log.debug(numOfRecordsInCurID + " mapper results for Current ID: " + curOutRecord.getSeriesID());
        }
        // Reached when the input ran out without a break; the last accumulated series is prepared
        // here, and if it is rejected the iteration ends.
        if (curFinalRecord == null && curOutRecord != null) {

            curFinalRecord = prepareRecord(curOutRecord);
        }
    }

    private Record prepareRecord(CompactRowSeriesRecord in) {
        SeriesID id = in.getSeriesID();
        double[] values = in.getValueArray();
        double[] tpPerBin = in.getTPPerBin();
        boolean skipCurRecord = false;
        // Must run before the score, miss percentage, miss count and accept calls, which read the
        // provider's state for this series.
        seriesQualityProvider.computeQuality(id, values);
        double qualityScore = seriesQualityProvider.getQualityScore();
        double missPercentage = seriesQualityProvider.getMissPercentage();
        // first is the sum of the non-missing time point counts and second is the number of
        // non-missing bins; for {2, 1, missing, 1} that gives sum 4 and 3 bins, so 1 duplicate and
        // a mean count of 4/3 (NaN if every bin is missing).
        Tuple2<Double, Double> nonMissBin = calcNonMissingBin(tpPerBin);
        double duplicateTPCount = nonMissBin.first - nonMissBin.second;
        double nonMissMeanCount = nonMissBin.first / nonMissBin.second;
        double outputValue = duplicateTPCount;
        // Transactional data reports the coefficient of variation of the counts instead of the
        // duplicate count.
        if (settings.isTransactional())
        	outputValue = calcImbalanceFreq(tpPerBin);
		// The summary is written before the accept check, so rejected series still appear in the
		// quality output.
		TSDPDataQualitySummary dataQuality = new TSDPDataQualitySummary(settings, varList, outputContainer);
        dataQuality.processRecord(id, outputValue, settings.isTransactional(), seriesQualityProvider.getMissCount(), qualityScore,
                settings.isExportSeriesQuality());
        outputContainer = dataQuality.getOutputContainer();
        if (!seriesQualityProvider.accept()) {
            skipCurRecord = true;
        }
        else if (transformation != null) {
            try {
                // On an ACException, values still holds the untransformed array, which is what the
                // error log prints.
                values = transformation.apply(id, in.getValueArray());
            } catch (ACException e) {
            	if (log.isEnabledFor(Level.ERROR))
            		log.error("Error occurred when applying transformation " + e);
            	if (log.isEnabledFor(Level.ERROR))
            		log.error("Series ID " + id + "values " + Arrays.toString(values));
                skipCurRecord = true;
            }
        }
        // Skipped series still reach the statistics with null values but with their quality
        // metrics.
        if (skipCurRecord) {
            if (seriesUniStats != null)
                seriesUniStats.update(id, null, qualityScore, missPercentage, nonMissMeanCount);
            return null;
        }

        if (seriesUniStats != null) {
            seriesUniStats.update(id, values, qualityScore, missPercentage, nonMissMeanCount);
        }
        if (!settings.isEncodeSeriesID()) {
            id = decodeSeriesID(id);
        }

        // Output layout: one field per ID value, then a single REAL list holding the series
        // values.
        List<DataVal> idValues = id.asList();
        List<DataVal> dValList = new ArrayList<DataVal>(values.length);
        for (double d : values) {
        	dValList.add(toRealValue(d));
        }
        DataVal listVal = new ListVal(DataVal.DataType.REAL, dValList);
        return new RedRecord(idValues, listVal);
    }

    /**
     * Field positions below the ID size return ID values, and any higher position returns the
     * value list; an ID of three values gives four fields, with field 3 as the list.
     */
    private static class RedRecord implements Record{
        public String copyright() {
            return "Copyright IBM Corp. 2011";
        }

        private List<DataVal> idValues;
        private DataVal listVal;

        public RedRecord(List<DataVal> idValues, DataVal listVal) {
            this.idValues = idValues;
            this.listVal = listVal;
        }

        @Override
        public DataVal getField(int pos) {
            if (pos < idValues.size()) {
                return idValues.get(pos);
            }
            return listVal;
        }

        @Override
        public int getNumFields() {
            return idValues.size() + 1;
        }
    }

    /**
     * Missing values become null reals rather than numeric values.
     */
    private RealVal toRealValue(double d) {
        if (MissingValue.isMissing(d)) {
            return RealVal.makeNull();
        }
        return new RealVal(d);
    }
    

    private Tuple2<Double, Double> calcNonMissingBin(double[] tpCounts) {
    	double N = 0;
    	double sum = 0;
    	for (int i = 0; i < tpCounts.length; i++)
    	{
    		double value = tpCounts[i];
    		if (!MissingValue.isMissing(value))
    		{
    			N = N + 1;
    			sum = sum + value;
    		}
    	}
    	Tuple2<Double, Double> nonMissBin = new Tuple2(sum, N);
    	return nonMissBin;
	}
    
    /**
     * Coefficient of variation of the per-bin counts using Welford's update, with missing bins
     * counted as 0, unlike calcNonMissingBin; for {1, 3} the mean is 2 and mx2 is 2, so sd =
     * sqrt(2/1) ≈ 1.414 and cv ≈ 0.707.
     */
    private double calcImbalanceFreq(double[] tpCounts)
    {
    	double cv = MissingValue.getMissing();
    	double i = 0.0;
    	double mean = 0.0;
    	double sd = 0.0;
    	double x = 0.0;
    	i = 0.0;
    	mean = 0.0;
    	x = 0.0;
    	
    	//welford algorithm
    	double mx2 = 0.0; //m2 -> standard central moment, running variance, mx2
    	double wx= 0.0; //running count
    	double v = 0.0; 
    	double wxp = 0.0;
    	for(i = 0; i < tpCounts.length; i++){
    		x = 0.0;
    		if(!MissingValue.isMissing(tpCounts[(int) i])){
    			x = tpCounts[(int) i]; 
    		}
    		wxp = wx;
    		wx = wx + 1.0;
    		v = (x-mean)/wx;
    		mean = mean + v;
    		mx2 = mx2 + v*v*wx*wxp;	
    	}
    	// With 0 or 1 bins the guard below keeps the missing result; with all-zero counts the
    	// result is 0/0, which is NaN.
    	sd = Math.sqrt(mx2/(tpCounts.length-1));
    	if (tpCounts.length > 1)
    		cv = sd / mean;
    	return cv;
    }

    /**
     * Turns an encoded ID back to readable values. Every element but the last is a category index
     * of the dimension field at the same position in the dimension index list. The last element is
     * an encoded metric name, replaced by the field name at the matching position in the metric
     * name list. Any value without a match throws a settings error.
     */
    private SeriesID decodeSeriesID(SeriesID seriesID) {
        List<DataVal> sID = seriesID.asList();
        List<DataVal> dimList = null;

        // dimList stays null when the ID holds only the metric field.
        for (int i = 0; i < sID.size() - 1; i++) { //Last one Metric name field
            if (dimList == null) {
                dimList = new ArrayList<DataVal>(1);
            }
            DataVal dVar = sID.get(i);
            boolean flag = false;
            Variable dimVar = varList.getVar(settings.getDimFieldIndexList().get(i));
            Encoder dimEncoder = dimVar.getEncoder();

            // Linear scan: the integer value of index j is compared with the stored value, and the
            // match is decoded into its category string.
            for (int j = 0; j < dimEncoder.getNumOfCategories(); j++) {
                DataVal var = VarListHelper.toDataVal(String.valueOf(j), VariableStorage.Integer);
                if (var.compareTo(dVar) == 0) {
                    flag = true;
                    dimList.add(VarListHelper.toDataVal(dimEncoder.decode(j).toString(), VariableStorage.String));
                    break;
                }
            }
            if (!flag)
                throw new ACException(ACMessages.SETTINGS_ERROR);
        }

        DataVal metricName = null;
        DataVal mVar = sID.get(sID.size() - 1);
        List<DataVal> encMetricNameList = settings.getEncMetricNameList();
        boolean flag = false;
        for (int i = 0; i < encMetricNameList.size(); i++) {
            DataVal metricVar = encMetricNameList.get(i);
            if (metricVar.compareTo(mVar) == 0) {
                flag = true;
                metricName = VarListHelper.toDataVal(settings.getMetricFieldNameList().get(i), VariableStorage.String);
                break;
            }
            if (flag)
                break;
        }
        if (!flag)
            throw new ACException(ACMessages.SETTINGS_ERROR);
        SeriesID newSID = new SeriesID(dimList, metricName);
        return newSID;
    }
}
