package com.qualara.ac.generalizedlinear.modelselection.variableselection.statistics;

import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.model.GLEPredictor;
import com.qualara.ac.generalizedlinear.model.YAdapter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;

/**
 * The average squared error of a model's predictions over records: the frequency weighted mean
 * of (y - mu)^2, or for a nominal or ordinal target of the sum over the categories of the
 * squared differences between the category indicators and the predicted probabilities. The
 * estimates are in the order an ADMM run gives them (for a nominal target the parameters of one
 * predictor for all categories together).
 */
public class ASEStats {

	private final GLEPredictor predictor;
	private double sumSqError = 0.0;
	private double sumFreq = 0.0;

	/**
	 * @param designMatrix the design matrix
	 * @param effectIndex the effects of the model
	 * @param beta the estimates (a scale or ancillary parameter at the end as itself)
	 * @param linkParam the parameter of a negative binomial link
	 * @param depFreqCount the counts of the target's categories
	 * @param settings the settings
	 */
	public ASEStats(DesignMatrix designMatrix, int[] effectIndex, double[] beta, double linkParam, double[] depFreqCount,
			GLESettings settings) {
		double[] params = beta;
		if (settings.getDistributionType() == DistributionType.NOMINAL) {
			int nCats = designMatrix.getDepVarsCategories()[0];
			int p = designMatrix.getNFixedParameters();
			params = new double[p * (nCats - 1)];
			for (int i = 0; i < p; i++) {
				for (int c = 0; c < nCats - 1; c++) {
					params[c * p + i] = beta[i * (nCats - 1) + c];
				}
			}
		}
		this.predictor = new GLEPredictor(settings, designMatrix, params);
	}

	public void updateForIterator(Traversable<double[]> iter) {
		YAdapter y = predictor.getYAdapter();
		double[] out = new double[predictor.size()];
		while (iter.hasNext()) {
			double[] record = iter.next();
			if (!predictor.predict(record, out)) {
				continue;
			}
			double freq = y.getFrequencyWeight(record);
			double response = y.getResponse(record);
			if (predictor.isMultinomial()) {
				int cat = (int) Math.round(response);
				for (int c = 0; c < out.length; c++) {
					double ind = c == cat ? 1.0 : 0.0;
					sumSqError += freq * (ind - out[c]) * (ind - out[c]);
				}
			} else {
				sumSqError += freq * (response - out[0]) * (response - out[0]);
			}
			sumFreq += freq;
		}
	}

	/**
	 * @return the average squared error, missing when no record could be predicted
	 */
	public double getASEStats() {
		return sumFreq > 0 ? sumSqError / sumFreq : Double.NaN;
	}
}
