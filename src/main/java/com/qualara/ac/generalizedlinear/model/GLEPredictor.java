package com.qualara.ac.generalizedlinear.model;

import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.ac.generalizedlinear.settings.GLESettings;

/**
 * Predicts with a generalized linear model at given estimates (regression parameters first; the
 * thresholds first for an ordinal target): the mean of a record, or the probabilities of the
 * categories of a nominal or ordinal target.
 */
public class GLEPredictor {

	private final GLESettings settings;
	private final DesignMatrix designMatrix;
	private final double[] params;
	private final LinkFunction link;
	private final YAdapter yAdapter;
	private final boolean nominal;
	private final boolean ordinal;
	private final int nCats;
	private final int nFixed;
	private final int[] inds;
	private final double[] vals;

	public GLEPredictor(GLESettings settings, DesignMatrix designMatrix, double[] params) {
		this.settings = settings;
		this.designMatrix = designMatrix;
		this.params = params;
		this.nominal = settings.getDistributionType() == DistributionType.NOMINAL;
		this.ordinal = settings.getDistributionType() == DistributionType.ORDINAL;
		this.nCats = designMatrix.getDepVarsCategories()[0];
		this.nFixed = designMatrix.getNFixedParameters();
		this.link = nominal ? null : LinkFunctionFactory.createLinkFunction(settings.getLinkFunctionType(), settings.getLinkParam());
		this.yAdapter = new YAdapter(settings, designMatrix, params);
		this.inds = new int[designMatrix.getNFixedEffects()];
		this.vals = new double[designMatrix.getNFixedEffects()];
	}

	/**
	 * @return whether the target is nominal or ordinal, so that predict gives probabilities
	 */
	public boolean isMultinomial() {
		return nominal || ordinal;
	}

	/**
	 * @return the number of values predict gives: the number of categories of a multinomial
	 *         target, else 1
	 */
	public int size() {
		return isMultinomial() ? nCats : 1;
	}

	public YAdapter getYAdapter() {
		return yAdapter;
	}

	/**
	 * Puts the mean of the record into out[0], or the probabilities of the categories into out.
	 *
	 * @return false if the record has no design row or the prediction is not finite
	 */
	public boolean predict(double[] record, double[] out) {
		if (!designMatrix.expandRowX(record, inds, vals, settings.isTransformEffects())) {
			return false;
		}
		int n = designMatrix.getNFixedEffects();
		if (nominal) {
			double sum = 1.0;
			for (int c = 0; c < nCats - 1; c++) {
				double eta = yAdapter.getOffset(record);
				for (int i = 0; i < n; i++) {
					if (inds[i] >= 0) {
						eta += vals[i] * params[c * nFixed + inds[i]];
					}
				}
				out[c] = Math.exp(eta);
				sum += out[c];
			}
			out[nCats - 1] = 1.0;
			for (int c = 0; c < nCats; c++) {
				out[c] /= sum;
			}
		} else if (ordinal) {
			double eta = yAdapter.getOffset(record);
			for (int i = 0; i < n; i++) {
				if (inds[i] >= 0) {
					eta += vals[i] * params[nCats - 1 + inds[i]];
				}
			}
			double prev = 0.0;
			for (int c = 0; c < nCats - 1; c++) {
				double cum = link.getInverseValue(params[c] + eta);
				out[c] = cum - prev;
				prev = cum;
			}
			out[nCats - 1] = 1.0 - prev;
		} else {
			out[0] = link.getInverseValue(yAdapter.getLinearPredictor(record, inds, vals, n, params));
		}
		for (int c = 0; c < size(); c++) {
			if (Double.isNaN(out[c]) || Double.isInfinite(out[c])) {
				return false;
			}
		}
		return true;
	}
}
