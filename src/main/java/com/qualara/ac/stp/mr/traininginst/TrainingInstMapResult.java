package com.qualara.ac.stp.mr.traininginst;

import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.stp.base.STPUtils;
import com.qualara.ac.stp.mr.detectmissing.LocationMeanModeResults;
import com.qualara.ac.stp.mr.refitregressionmodel.RefitRegressionModelMapResult;

import java.util.Collections;
import java.util.List;

/**
 * Map result of the training instances: the records of the last arLag + 1 times, all under one
 * key, laid out as for the regression refit. The records of all mapped records are kept.
 */
public class TrainingInstMapResult extends RefitRegressionModelMapResult {

	private TrainingInstMapShareData trainingShareData;

	@Override
	protected void setShareData() {
		trainingShareData = STPUtils.readObject(TrainingInstMapShareData.class, sharedData);
	}

	@Override
	protected STLocations getStLocations() {
		return trainingShareData.getStLocations();
	}

	@Override
	protected LocationMeanModeResults getLocationMeans() {
		return trainingShareData.getLocationMeans();
	}

	@Override
	protected List<Integer> getBlocks(int time) {
		if (time < trainingShareData.getMaxTimeIndex() - trainingShareData.getArLag()) {
			return Collections.emptyList();
		}
		return Collections.singletonList(0);
	}

	@Override
	public void clearResult() {
	}
}
