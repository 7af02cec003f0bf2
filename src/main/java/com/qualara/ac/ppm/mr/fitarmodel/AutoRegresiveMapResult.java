package com.qualara.ac.ppm.mr.fitarmodel;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.STCompUtils;
import com.qualara.ac.ppm.base.PPMLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

/**
 * Map Result for STModeling Node FitAutoregressive Time Series model. Computes the residual z of every record, sorted
 * by location index and time.
 *
 */

public class AutoRegresiveMapResult extends PPMMapResult {

	protected AutoRegresiveShareData autoRegShareData;

	private int[] designIndices;
	private double[] designNonZeroValues;

	/**
	 * setShareData reads the inherited sharedData rather than the parameter, so it must run after
	 * super.init.
	 */
	@Override
	public void init(Parameters params, VarList dictionary, DataInput sharedData) {
		super.init(params, dictionary, sharedData);
		setShareData();
		if (autoRegShareData != null) {
			// The buffers are sized to the number of design effects and are reused by generateZ
			// for every record. If no share data was read, they stay null.
			LiteDesignMatrix dm = autoRegShareData.getDesignMatrix();
			designIndices = new int[dm.getNEffects()];
			designNonZeroValues = new double[dm.getNEffects()];
		}
	}

	/**
	 * Subclasses override this to read their own shared object, but they must still set
	 * autoRegShareData.
	 */
	protected void setShareData() {
		autoRegShareData = PPMUtils.readObject(AutoRegresiveShareData.class, sharedData);
	}

	protected PPMLocations getStLocations() {
		return autoRegShareData.getStLocations();
	}

	/**
	 * update the result with the new record
	 * 
	 * @param record
	 *            new record
	 * @param pt
	 *            ST point of the record
	 * @param time
	 *            time of the record
	 */
	@Override
	public void updateResult(double[] record, STPoint pt, double time) {

		// A record whose point matches no known location produces no output.
		int locationIndex = getStLocations().searchLocationIndex(pt);
		if (locationIndex < 0) {
			return;
		}

		// Output is sorted by location index first and then by time, so each location's residuals
		// reach the reducer in time order.
		List<DataVal> listSort1 = new ArrayList<>();
		listSort1.add(new IntVal(locationIndex));

		List<DataVal> listSort2 = new ArrayList<>();
		listSort2.add(new RealVal(time));

		List<RealVal> realValueList = new ArrayList<>();

		// Check the missing of the record, if it is missing, put the result as missing
		if (PPMUtils.hasMissingValue(record, indexesOfTargetAndPredictors)) {
			realValueList.add(RealVal.makeNull());
			result.add(new MultiSortRecord(listSort1, listSort2, realValueList, null));
		} else {
			double z = generateZ(record);
			realValueList.add(new RealVal(z));
			result.add(new MultiSortRecord(listSort1, listSort2, realValueList, null));
		}
	}

	/**
	 * This computes the residual of the target against the design row, expanded into the shared
	 * buffers, and beta. Because the buffers are shared, calls must not overlap.
	 */
	protected double generateZ(double[] record) {
		LiteDesignMatrix m = autoRegShareData.getDesignMatrix();
		m.expandRowX(record, designIndices, designNonZeroValues);
		double y = record[settings.getTargetField()];
		return STCompUtils.computeResid(y, designIndices, designNonZeroValues, autoRegShareData.getBeta());
	}

	/**
	 * Produce the Map result
	 * 
	 * @return list of the mapped records
	 */
	@Override
	public List<MultiSortRecord> getResult() {
		return result;
	}

	protected RealVal generateMissingValue() {
		return RealVal.makeNull();
	}

	public AutoRegresiveShareData getAutoRegShareData() {
		return autoRegShareData;
	}
}
