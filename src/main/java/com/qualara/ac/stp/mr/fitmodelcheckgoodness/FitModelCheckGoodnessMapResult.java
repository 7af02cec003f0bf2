/*
 * Extends the autoregressive map step for goodness checking: it reads FitModelCheckShareData and
 * takes its autoregressive part, so the inherited location lookup and residual computation keep
 * working. Each record is emitted once per time block its time falls in, keyed by block index,
 * sorted by time then location, and carrying the residual z and the target. The block list is
 * cached for the last time seen.
 */
package com.qualara.ac.stp.mr.fitmodelcheckgoodness;

import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stp.base.STPUtils;
import com.qualara.ac.stp.base.STTimeBlocks;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.fitautoregressive.AutoRegresiveMapResult;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Map Result for Fit Model Check Goodness of the Time Series models
 *
 */
public class FitModelCheckGoodnessMapResult extends AutoRegresiveMapResult {
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private final static Logger log = Logger.getLogger(FitModelCheckGoodnessMapResult.class);

	protected FitModelCheckShareData fitShareData;

	protected List<List<DataVal>> listSort1 = null;

	/**
	 * Time for which listSort1 was last built; consecutive records with the same time reuse that
	 * block list.
	 */
	protected double lastTime = -1d;

	@Override
	protected void setShareData() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("set data for FitModelCheckGoodnessMapResult");
		}
		// super.init calls this before sizing the design arrays from autoRegShareData, so that
		// field must be set here.
		fitShareData = STPUtils.readObject(FitModelCheckShareData.class, sharedData);
		autoRegShareData = fitShareData.getAutoRegresiveShareData();
	}

	/**
	 * Map the z and target value of the record to every time block it belongs to
	 * 
	 * @param record
	 *            the record value
	 * @param pt
	 *            the STPoint of the record
	 * @param time
	 *            the time of the record
	 */
	@Override
	public void updateResult(double[] record, STPoint pt, double time) {
		int locationIndex = getStLocations().searchLocationIndex(pt);
		if (locationIndex < 0) {
			return;
		}

		if (Double.compare(time, lastTime) != 0) {
			lastTime = time;
			listSort1 = generateFirstSortList(time);
		}

		List<DataVal> listSort2 = new ArrayList<>();
		listSort2.add(new RealVal(time));
		listSort2.add(new IntVal(locationIndex));

		List<RealVal> realValueList = new ArrayList<>();

		// Each block gets its own freshly computed value list, so emitted records do not share one
		// list object.
		for (List<DataVal> groupKey : listSort1) {
			realValueList = new ArrayList<>();
			generateRealVarList(locationIndex, time, record, realValueList);
			result.add(new MultiSortRecord(groupKey, listSort2, realValueList, null));
		}
	}

	protected void generateRealVarList(int locationIndex, double timeIndex, double[] record,
			List<RealVal> realVarList) {
		if (STPUtils.hasMissingValue(record, indexesOfTargetAndPredictors)) {
			realVarList.add(getMissRealVal());
		} else {
			double z = generateZ(record);
			realVarList.add(new RealVal(z));
		}
		// The second value is the field at the last position of indexesOfTargetAndPredictors,
		// checked on its own, so it can be present while z is null because another field is
		// missing.
		if (MissingValue.isMissing(
				record[indexesOfTargetAndPredictors[indexesOfTargetAndPredictors.length - 1]])) {
			realVarList.add(getMissRealVal());
		} else {
			double y = record[indexesOfTargetAndPredictors[indexesOfTargetAndPredictors.length - 1]];
			realVarList.add(new RealVal(y));
		}

	}

	protected RealVal getMissRealVal() {
		return RealVal.makeNull();
	}

	protected STTimeBlocks getTimeBlocks() {
		return fitShareData.getTimeBlocks();
	}

	/**
	 * Time is truncated to int; blocks [2, 3] give the keys [[IntVal(2)], [IntVal(3)]].
	 */
	protected List<List<DataVal>> generateFirstSortList(double timeIndex) {
		List<List<DataVal>> list = new ArrayList<>();
		List<Integer> blocks = getTimeBlocks().getBlockList((int) timeIndex, settings.getArLag());
		for (int i : blocks) {
			List<DataVal> cur = new ArrayList<>();
			cur.add(new IntVal(i));
			list.add(cur);
		}
		return list;
	}
}
