package com.qualara.ac.stp.mr.refitregressionmodel;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.base.STPUtils;
import com.qualara.ac.stp.mr.detectmissing.LocationMeanModeResults;
import com.qualara.ac.stp.mr.results.StpMapResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

/**
 * Map result of the regression refit: emits each record of a valid location once for every time
 * block it belongs to, keyed by the block, then time and location, with the values of the
 * predictors followed by the target. A missing value is replaced by the mean (or mode) of its
 * field at that location. The result holds the records of the last mapped record only.
 */
public class RefitRegressionModelMapResult extends StpMapResult {

	protected RefitRegressionMapShareData shareData;

	@Override
	public void init(Parameters parameters, VarList varList, DataInput sharedData) {
		super.init(parameters, varList, sharedData);
		setShareData();
	}

	protected void setShareData() {
		shareData = STPUtils.readObject(RefitRegressionMapShareData.class, sharedData);
	}

	protected STLocations getStLocations() {
		return shareData.getStLocations();
	}

	protected LocationMeanModeResults getLocationMeans() {
		return shareData.getLocationMeans();
	}

	/**
	 * @return the time blocks of the record's time
	 */
	protected List<Integer> getBlocks(int time) {
		return shareData.getTimeBlocks().getBlockList(time, settings.getArLag());
	}

	@Override
	public void clearResult() {
		result.clear();
	}

	@Override
	public void updateResult(double[] record, STPoint pt, double time) {
		int locationIndex = getStLocations().searchLocationIndex(pt);
		if (locationIndex < 0) {
			return;
		}
		List<DataVal> listSort2 = new ArrayList<DataVal>();
		listSort2.add(new RealVal(time));
		listSort2.add(new IntVal(locationIndex));
		List<RealVal> realValueList = new ArrayList<RealVal>();
		for (int i = 0; i < indexesOfTargetAndPredictors.length; i++) {
			double value = record[indexesOfTargetAndPredictors[i]];
			if (MissingValue.isMissing(value)) {
				value = getLocationMeans().getMeanOrModeValue(locationIndex, i);
			}
			realValueList.add(new RealVal(value));
		}
		for (int block : getBlocks((int) time)) {
			List<DataVal> listSort1 = new ArrayList<DataVal>();
			listSort1.add(new IntVal(block));
			result.add(new MultiSortRecord(listSort1, listSort2, realValueList, null));
		}
	}

	@Override
	public List<MultiSortRecord> getResult() {
		return result;
	}
}
