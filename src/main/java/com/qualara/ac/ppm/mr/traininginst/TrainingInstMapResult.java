package com.qualara.ac.ppm.mr.traininginst;

import com.qualara.ac.ppm.base.PPMLocations;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.stp.mr.detectmissing.LocationMeanModeResults;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionModelMapResult;

import java.util.Collections;
import java.util.List;

/**
 * Map result of the training instances: the records of the last arLag + 1 times, all under one
 * key, laid out as for the regression refit.
 */
public class TrainingInstMapResult extends RefitRegressionModelMapResult {

	private TrainingInstMapShareData trainingShareData;

	@Override
	protected void setShareData() {
		trainingShareData = PPMUtils.readObject(TrainingInstMapShareData.class, sharedData);
	}

	@Override
	protected PPMLocations getStLocations() {
		return trainingShareData.getStLocations();
	}

	@Override
	protected LocationMeanModeResults getLocationMeans() {
		return trainingShareData.getLocationMeans();
	}

	@Override
	protected List<Integer> getBlocks(int time) {
		if (time < trainingShareData.getMaxTimeIndex() - settings.getArLag()) {
			return Collections.emptyList();
		}
		return Collections.singletonList(0);
	}

}
