package com.qualara.ac.actimeseries.meta;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Record Iterator which convert raw record to series record one by one.
 *
 */
public class SeriesRecordIterator implements Traversable<SeriesRecord>, Progressable {
	/**the raw record iterator*/
	protected RecordIterator rawRecordIterator = null;
	
	/**dim field array used to get Series ID*/
	protected int[] dimFieldIndexArray;
	/**metric field used to get Series ID*/
	protected int metricFieldIndex;
	/**values field used to get time series data*/
	protected int valuesFieldIndex;
	
	/**used series ID set*/
	protected Set<SeriesID> usedSeriesIDSet = null;
	
	/**the cache for next ,need to fetch next*/
	protected SeriesRecord curRecord = null;
	
	/**the series filter to control input series data*/
	protected SeriesFilter filter = null;
	
	/**
	 * initialize iterator with raw iterator and field indexes.
	 * @param rawRecordIterator
	 * @param dimFieldIndex
	 * @param metricFieldIndex
	 * @param valuesFieldIndex
	 * @param filter
	 */
	public SeriesRecordIterator(RecordIterator rawRecordIterator,List<Integer> dimFieldIndex,int metricFieldIndex,
			int valuesFieldIndex,SeriesFilter filter) {
		super();
		this.rawRecordIterator = rawRecordIterator;
		this.dimFieldIndexArray = ACUtils.toArray(dimFieldIndex);
		this.metricFieldIndex = metricFieldIndex;
		this.valuesFieldIndex = valuesFieldIndex;
		this.filter = filter;		
		this.usedSeriesIDSet = new HashSet<SeriesID>();
		// The first accepted record is read here, so construction already consumes raw records up
		// to and including it, and hasNext() is correct before any next() call.
		fetchNextRecord();//prefetch the first record
	}
	
	/**
	 * initialize iterator with raw iterator and TSSettings.
	 * @param rawRecordIterator
	 * @param settings
	 * @param filter
	 */
	public SeriesRecordIterator(RecordIterator rawRecordIterator,TSSettings settings,SeriesFilter filter) {
		this(rawRecordIterator,settings.getDimFieldIndexList(),settings.getMetricFieldIndex(), settings.getValuesFieldIndex(),filter);
	}
	
	/**
	 * initialize iterator with raw iterator and TSSettings.
	 * @param rawRecordIterator
	 * @param settings
	 */
	public SeriesRecordIterator(RecordIterator rawRecordIterator,TSSettings settings) {
		this(rawRecordIterator,settings,settings.getDefaultFilter());
	}
	
	@Override
	public boolean hasNext() {
		// A non-null cached record is the only sign of remaining data, because rejected raw
		// records have already been skipped.
		if(curRecord!=null){
			return true;
		}
		return false;
	}

	@Override
	public SeriesRecord next() {
		// The cached record is handed out after its replacement is fetched; once input is
		// exhausted, next() returns null rather than throwing.
		SeriesRecord result = curRecord;
		fetchNextRecord();
		return result;
	}

	@Override
	public float getProgress() {
		return rawRecordIterator.getProgress();
	}
	
	/**
	 * fetch next record from raw data
	 */
	protected void fetchNextRecord(){
		// Cleared first so that running out of raw records leaves hasNext() false.
		curRecord = null ;
		while(rawRecordIterator.hasNext()){
			Record record = rawRecordIterator.next();
			SeriesID id = getSeriesID(record);
			// Rejected raw records are dropped and reading goes on; the loop stops at the first
			// accepted record or at the end of input.
			if(accept(id)){
				//read series data
				double[] values = getSeriesData(record);
				curRecord = new SeriesRecord(id,values,record);
				break;
			}
		}
	}
	
	/**
	 * get {@link SeriesID} from record
	 * @param record
	 * @return
	 */
	protected SeriesID getSeriesID(Record record){
		List<DataVal> dimValueList = null;
		DataVal metricValue = null;
		// Dimension values keep the order of dimFieldIndexArray, and that position is what a
		// filter uses as its key.
		if (dimFieldIndexArray!=null && dimFieldIndexArray.length>0) {
			dimValueList = new ArrayList<DataVal>(dimFieldIndexArray.length);
			for (int index:dimFieldIndexArray) {
				dimValueList.add(record.getField(index));
			}
		}
		if(metricFieldIndex>=0){
			metricValue =record.getField(metricFieldIndex);
		}
		// The ID is null only when there are no dimension fields and the metric index is negative.
		if (dimValueList==null && metricValue==null) {
			return null;
		}else {
			return new SeriesID(dimValueList, metricValue);
		}
	}
	
	/**
	 * get time series data from record
	 * @param record
	 * @return
	 */
	protected double[] getSeriesData(Record record){
		double[] result = null; 
		DataVal val = record.getField(valuesFieldIndex);
		// A null or non-list values field aborts iteration with an internal error instead of
		// yielding an empty series.
		if (val instanceof ListVal && !val.isNull()) {
			ListVal listVal = (ListVal) val;
			result = new double[listVal.size()]; 
			int i=0;
			for (DataVal inVal:listVal) {
				// Null elements become the missing value, so the array length always equals the
				// list size.
				if (inVal.isNull()) {
					result[i] = MissingValue.getMissing();
				}else{
					result[i] =  ACUtils.doubleValue(inVal);
				}
				i++;
			}
		}else {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		return result;
	}
	
	/**
	 * check series ID to accept it.
	 * @param id
	 * @return
	 */
	protected boolean accept(SeriesID id){
		boolean result = false;
		// Without a filter even a null ID is accepted; with a filter, a null ID is always
		// rejected.
		if(filter==null){//no filter,accept all
			result = true;
		}else if (id==null) {
			result = false;
		}else {
			result = filter.accept(id);
		}
		return result;
	}

}
