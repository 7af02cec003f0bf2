package com.qualara.ac.acpmml.model.regression;

public abstract class Normalization implements RegressionNormalization {

    /**
     * Stays -1 until a subclass assigns it; the getter returns it unchanged.
     */
    protected double categoryWithMaxProbability = -1;

	@Override
	public double getCategoryWithMaxProbability() {
		return categoryWithMaxProbability;
	}

}
