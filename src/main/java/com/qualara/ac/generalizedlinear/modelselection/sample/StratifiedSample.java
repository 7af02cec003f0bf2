package com.qualara.ac.generalizedlinear.modelselection.sample;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.base.GLEPlan;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.datarecord.DataVal;

/**
 * Samples the records of a categorical target by its categories, so that every category keeps
 * about the same number of records (all of a category smaller than its share): the mappers keep
 * each record of category c with probability min(1, (sampleSize / categories) / count of c) and
 * send the records kept. There is no reduce stream.
 */
public class StratifiedSample extends GLEPlan {

	public StratifiedSample(GLESettings settings, VarList varList, String targetName, String freqName,
			DataVal[] tgtCatValues, double[] distCounts, long randomSeed, boolean withReplacement, int sampleSize,
			double caseCount) {
		super(sampleParameters(targetName, freqName), varList, new SampleSharedData(rates(distCounts, sampleSize), randomSeed));
	}

	/**
	 * @return the parameters the mappers need: the target (and frequency weight) and the job
	 */
	static MutableParameters sampleParameters(String targetName, String freqName) {
		MutableParameters params = new MutableParameters();
		params.setParameter(Parameter.makeStringParam("targetField", targetName));
		if (freqName != null && !freqName.isEmpty()) {
			params.setParameter(Parameter.makeStringParam("frequencyWeightField", freqName));
		}
		params.setParameter(Parameter.makeStringParam("jobType", MapReduceJob.MODELSELECTION_SAMPLE.name()));
		return params;
	}

	private static double[] rates(double[] distCounts, int sampleSize) {
		int n = distCounts == null ? 0 : distCounts.length;
		double[] rates = new double[Math.max(2, n)];
		double perCategory = n == 0 ? 0.0 : sampleSize / (double) n;
		for (int c = 0; c < rates.length; c++) {
			double count = c < n ? distCounts[c] : 0.0;
			rates[c] = count > 0 ? Math.min(1.0, perCategory / count) : 1.0;
		}
		return rates;
	}

	@Override
	public ExecutionStream getReduceStream() {
		return null;
	}
}
