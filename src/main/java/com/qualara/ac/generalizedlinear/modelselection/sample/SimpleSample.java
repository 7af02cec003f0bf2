package com.qualara.ac.generalizedlinear.modelselection.sample;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.base.GLEPlan;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.stream.ExecutionStream;

/**
 * Samples the records at random: the mappers keep each record with probability sampleSize /
 * caseCount (the settings' simple sample size) and send the records kept. There is no reduce
 * stream.
 */
public class SimpleSample extends GLEPlan {

	/** the seed of the draws, fixed so that repeated runs draw the same sample */
	private static final long SEED = 12345L;

	public SimpleSample(GLESettings settings, VarList varList, double caseCount) {
		super(StratifiedSample.sampleParameters(varList.getVar(settings.getDependent()).getName(),
				settings.getFrequencyWeightVar() >= 0 ? varList.getVar(settings.getFrequencyWeightVar()).getName() : null),
				varList, new SampleSharedData(new double[] {
						Math.min(1.0, settings.getVarSelectSettings().getSimpleSampleSize() / Math.max(caseCount, 1.0)) }, SEED));
	}

	@Override
	public ExecutionStream getReduceStream() {
		return null;
	}
}
