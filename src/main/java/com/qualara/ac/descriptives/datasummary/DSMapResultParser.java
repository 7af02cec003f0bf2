/*
 * Regroups a stream of records in the layout that DSMultikeySortHelper writes into
 * DataSumamriesMapResult objects, returning one per call to next. The constructor reads the first
 * result ahead, and each next call returns the buffered one and reads the following one, so
 * hasNext only tests whether a result is buffered. The records are expected in field order, with
 * each field's statistics record ahead of its bin records.
 */
package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.acbase.efbining.ArrScaBinList;
import com.qualara.ac.descriptives.statistics.univariate.MRApprOrdStatEx;
import com.qualara.ac.descriptives.statistics.univariate.MRFieldStatistics;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utility class for parsing map result records to map result
 */
public class DSMapResultParser {
	public String copyright() { return "Copyright Example Vendor 2011"; }
	
	/** logger */
	private final static Logger log = Logger.getLogger(DSMapResultParser.class);
	
	private DataSumamriesMapResult curMapResult;
	
	private DataSumamriesMapResult nextMapResult;
	
	private RecordIterator rawRecordIterator;
	
	private DEVarList varList;
	
	/**
	 * Index of the field whose statistics record was read last; it starts at -1, and the bins read
	 * in a fetch are keyed by the value it held when that fetch began.
	 */
	private int curFieldIndex;
	
	public DSMapResultParser(final RecordIterator rawRecordIterator, DEVarList varlist) {
		this.rawRecordIterator = rawRecordIterator;
		this.varList = varlist;
		this.curMapResult = null;
		this.nextMapResult = null;
		this.curFieldIndex = -1;
		fetchNextRecord();
	}
	
	public boolean hasNext() {
		return curMapResult != null;
	}
	
	public DataSumamriesMapResult next() {
		final DataSumamriesMapResult result = curMapResult;
		fetchNextRecord();
		return result;
	}
	
	/**
	 * Takes a result parked in nextMapResult if there is one, otherwise reads records until a
	 * non-bin record or 10000 bins. For example, with records A-stats, bin, bin, B-stats, the
	 * first fetch parks A-stats and promotes it; the second reads both bins, parks B-stats and
	 * returns the bins under A's index.
	 */
	private void fetchNextRecord() {
		curMapResult = nextMapResult;
		nextMapResult = null;
		if (curMapResult != null) {
			return;
		}
		final int THRESHOLD = 10000;
		int binCount = 0;
		ScaBinList binList = null;
		int prevFieldIndex = curFieldIndex;
		while(rawRecordIterator.hasNext() && binCount<THRESHOLD) {
			final Record record = rawRecordIterator.next();
			if (curMapResult == null) {
				curMapResult = new DataSumamriesMapResult();
			}
			final DSMultikeySortHelper.StatType type = DSMultikeySortHelper.getStatType(record);
			boolean fetchBin = false;
			switch (type) {
			case TIME_SAMPLE:
				curMapResult.setTimeMinNSamplesList(DSMultikeySortHelper.getSampleValueList(record));
				break;
			case FIELD_STAT_WITHOUT_BIN:
				final Map<Integer, MRFieldStatistics> fieldStatisticsMap = new HashMap<Integer, MRFieldStatistics>(1);
				final MRFieldStatistics fieldStat = DSMultikeySortHelper.getMRFieldStatistics(record);
				curFieldIndex = varList.indexOf(fieldStat.getVar().getName());
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("Current field index"+ curFieldIndex);
				}
				// we don't have bin yet
				fieldStatisticsMap.put(curFieldIndex, fieldStat);
				// A statistics record for a new field is parked in nextMapResult so that it is not
				// merged with bins that still belong to prevFieldIndex.
				if (prevFieldIndex == curFieldIndex) {
					// if the field index is same as previous, keep current field statistics
					curMapResult.setFieldStatisticsMap(fieldStatisticsMap);
				} else {
					// new field statistics of next data summary result
					nextMapResult = new DataSumamriesMapResult();
					nextMapResult.setFieldStatisticsMap(fieldStatisticsMap);
				}
				break;
			case ORDER_BIN:
				if (binList == null) {
					binList = new ArrScaBinList(THRESHOLD);
				}
				binList.pushBack(DSMultikeySortHelper.getScaBin(record));
				fetchBin = true;
				binCount ++;
				break;
			default:
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			// stop after any record that is not a bin
			if (!fetchBin) {
				break;
			}
		}
		// collected bins belong to the previous field
		if (binList != null) {
			// A field with more than 10000 bins produces several results in a row, each keyed by
			// the same prevFieldIndex.
			final Map<Integer, MRFieldStatistics> fieldStatisticsMap = new HashMap<Integer, MRFieldStatistics>(1);
			final MRApprOrdStatEx apprStat = new MRApprOrdStatEx();
			apprStat.setBinList(binList);
			final MRFieldStatistics fieldStat = new MRFieldStatistics();
			fieldStat.setScaApprOrdStat(apprStat);
			fieldStatisticsMap.put(prevFieldIndex, fieldStat);
			curMapResult.setFieldStatisticsMap(fieldStatisticsMap);
		}
		// This is the case where the only record read was a new field's statistics record, which
		// went to nextMapResult.
		if (curMapResult != null && curMapResult.isEmpty()) {
			curMapResult = nextMapResult;
			nextMapResult = null;
		}
	}
}
